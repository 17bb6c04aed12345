/*
 * Builds the attribute rows an inspector shows for street segment tessellation settings, with one
 * shared list per SegmentAttrs kind. getDefault creates each list on first request and caches it
 * by ordinal. The constructor adds rows in display order, then builds a second list, filtered,
 * from them through AbstractGraphSourceRow.copyAndFilter. The static block registers numeric
 * ranges for the float attributes by path when the class loads, before any row exists.
 */
package com.talmetra.cestreet.inspectors;

import com.talmetra.cestreet.GraphOperations;
import com.talmetra.cestreet.I18N;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.adapters.ListAdapter;

public final class SegmentTessellationAttributeSourceList extends ListAdapter<AttributeSourceRow> {

    static {
        // These keys match the paths the rows use below; streetOffset is the only one that allows
        // negatives, and laneWidth starts at 0.1 rather than 0.
        AttributeSourceRow.setFloatRange("/ce/street/streetWidth", 0, 100);
        AttributeSourceRow.setFloatRange("/ce/street/streetOffset", -50, 50);
        AttributeSourceRow.setFloatRange("/ce/street/sidewalkWidthLeft", 0, 100);
        AttributeSourceRow.setFloatRange("/ce/street/sidewalkWidthRight", 0, 100);
        AttributeSourceRow.setFloatRange("/ce/street/precision", 0, 1);
        AttributeSourceRow.setFloatRange("/ce/street/laneWidth", 0.1f, 10);
    }

    public static enum SegmentAttrs {
        ALL, STREET, LEFT_SIDEWALK, RIGHT_SIDEWALK, BOTH_SIDEWALKS;

        /**
         * Cached because values() returns a new array on each call; its length sizes the instance
         * cache.
         */
        public static final SegmentAttrs[] values = values();
    }

    private final List<AttributeSourceRow> rows = new ArrayList<AttributeSourceRow>();
    /**
     * On the filtered copy itself this points back to the same object, so the chain stops after
     * one level.
     */
    public final SegmentTessellationAttributeSourceList filtered;

    private SegmentTessellationAttributeSourceList(final SegmentTessellationAttributeSourceList segmentAttributes) {
        AbstractGraphSourceRow.copyAndFilter(segmentAttributes.rows, rows);
        filtered = this;
    }

    @SuppressWarnings("incomplete-switch")
    private SegmentTessellationAttributeSourceList(SegmentAttrs segattr) {
        // ALL falls through to STREET, so both give the full list; the sidewalk cases add only
        // their width rows, with the same default.
        switch(segattr)  {
            case ALL:
            case STREET:
                addAttribute("/ce/street/streetWidth", GraphOperations.DEFAULT_STREET_WIDTH, I18N.SEGMENT_WIDTH, I18N.SEGMENT_WIDTH_DESC);
                addAttribute("/ce/street/streetOffset", GraphOperations.DEFAULT_STREET_OFFSET, I18N.SEGMENT_CENTER_OFFSET, I18N.SEGMENT_CENTER_OFFSET_DESC);
                addAttribute("/ce/street/laneWidth", GraphOperations.DEFAULT_STREET_LANE_WIDTH, I18N.LANE_WIDTH, I18N.LANE_WIDTH_DESC);
                // The separators split the rows into three groups: street and lane widths,
                // sidewalk widths, then precision and shape creation.
                AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_0);
                addAttribute("/ce/street/sidewalkWidthLeft", GraphOperations.DEFAULT_SIDEWALK_WIDTH, I18N.LEFT_SIDEWALK_WIDTH, I18N.LEFT_SIDEWALK_WIDTH_DESC);
                addAttribute("/ce/street/sidewalkWidthRight", GraphOperations.DEFAULT_SIDEWALK_WIDTH, I18N.RIGHT_SIDEWALK_WIDTH,I18N.RIGHT_SIDEWALK_WIDTH_DESC);
                AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_LAST);
                addAttribute("/ce/street/precision", GraphOperations.DEFAULT_SEGMENT_PRECISION, I18N.SUBDIVISION_PRECISION, I18N.SUBDIVISION_PRECISION_DESC);
                addAttribute("/ce/street/shapeCreation", true, I18N.CREATE_SHAPES, I18N.CREATE_SHAPES_DESC);
                break;
            case LEFT_SIDEWALK:
                addAttribute("/ce/street/sidewalkWidthLeft", GraphOperations.DEFAULT_SIDEWALK_WIDTH, I18N.LEFT_SIDEWALK_WIDTH, I18N.LEFT_SIDEWALK_WIDTH_DESC);
                break;
            case RIGHT_SIDEWALK:
                addAttribute("/ce/street/sidewalkWidthRight", GraphOperations.DEFAULT_SIDEWALK_WIDTH, I18N.RIGHT_SIDEWALK_WIDTH, I18N.RIGHT_SIDEWALK_WIDTH_DESC);
                break;
            case BOTH_SIDEWALKS:
                addAttribute("/ce/street/sidewalkWidthLeft", GraphOperations.DEFAULT_SIDEWALK_WIDTH, I18N.LEFT_SIDEWALK_WIDTH, I18N.LEFT_SIDEWALK_WIDTH_DESC);
                addAttribute("/ce/street/sidewalkWidthRight", GraphOperations.DEFAULT_SIDEWALK_WIDTH, I18N.RIGHT_SIDEWALK_WIDTH,I18N.RIGHT_SIDEWALK_WIDTH_DESC);
                break;
        }
        // Built last so the copy sees every row added above.
        filtered = new SegmentTessellationAttributeSourceList(this);
    }

    /**
     * One slot per enum constant, indexed by ordinal; each slot is null until first requested.
     */
    private static SegmentTessellationAttributeSourceList[] instances = new SegmentTessellationAttributeSourceList[SegmentAttrs.values.length];

    /**
     * Example: LEFT_SIDEWALK has ordinal 2, so the first call fills instances[2] with a one-row
     * list, and later calls return that same object.
     */
    public static SegmentTessellationAttributeSourceList getDefault(SegmentAttrs segattr) {
        if (instances[segattr.ordinal()] == null) {
            instances[segattr.ordinal()] = new SegmentTessellationAttributeSourceList(segattr);
        }
        return instances[segattr.ordinal()];
    }

    public static SegmentTessellationAttributeSourceList getDefault() {
        return getDefault(SegmentAttrs.ALL);
    }

    @Override
    protected AttributeSourceRow createRow(AttributeSourceRow selected) {
        // Rows come only from the constructor, so the adapter cannot create new ones.
        throw new UnsupportedOperationException();
    }

    @Override
    protected List<AttributeSourceRow> getFromModel() {
        return rows;
    }

    /**
     * The overloads differ only in the value type passed to SegmentSourceRow: boolean for toggles,
     * double for measures.
     */
    private void  addAttribute(String name, boolean value, I18N title, I18N descr) {
        rows.add(new SegmentSourceRow(name, value, title, descr));
    }

    private void  addAttribute(String name, double value, I18N title, I18N descr) {
        rows.add(new SegmentSourceRow(name, value, title, descr));
    }
}
