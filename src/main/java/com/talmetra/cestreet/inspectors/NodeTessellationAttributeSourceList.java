/*
 * Builds the inspector's fixed row lists for node attributes: one lazily created shared list per
 * node kind, plus a label-only list for nodes without sidewalk width. A static block first
 * registers value ranges for the "/ce/crossing/" attributes, keyed by full attribute name. Each
 * list fills its rows with NodeSourceRow entries and separators, then builds filtered, a second
 * list holding AbstractGraphSourceRow.copyAndFilter's copy of those rows. getAllRows merges the
 * filtered rows of the crossing, roundabout and freeway lists into one cached set.
 */
package com.talmetra.cestreet.inspectors;

import com.talmetra.cestreet.GraphOperations;
import com.talmetra.cestreet.I18N;
import com.talmetra.geometry.streets.TransitionGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.EnumUtilities;

public final class NodeTessellationAttributeSourceList extends ListAdapter<AttributeSourceRow>
{

	// =======================================================================================

	private static NodeTessellationAttributeSourceList instanceCrossing;
	/**
	 * Each shared list is created by its getter on first call and returned unchanged afterwards.
	 */
	private static NodeTessellationAttributeSourceList instanceRoundabout;
	private static NodeTessellationAttributeSourceList instanceFreeway;
	private static NodeTessellationAttributeSourceList noSidewalkWidth;
	/**
	 * Cached union built by getAllRows on its first call and not rebuilt afterwards.
	 */
	private static Set<AttributeSourceRow>             allRows;

	/**
	 * For a list built from a node type this is its filtered copy; for that copy it is the copy
	 * itself.
	 */
	public final           NodeTessellationAttributeSourceList filtered;
	private final          List<AttributeSourceRow> rows = new ArrayList<>();
	/**
	 * True only for the no-sidewalk list and the filtered copy made from it.
	 */
	private                boolean                  forNodesOnly = false;


	// =======================================================================================

	static
	{
		// The type choices come from NodeType's names with SMART's name passed to removeEquals,
		// and serve as both values and labels of the range.
		String[] t = ArrayUtilities.removeEquals(EnumUtilities.toStringArray(TransitionGenerator.TransitionContext.NodeType.class), TransitionGenerator.TransitionContext.NodeType.SMART.toString());
		AttributeSourceRow.setEnumRange("/ce/crossing/type", t, t);
		AttributeSourceRow.setFloatRange("/ce/crossing/precision", 0, 1);
		AttributeSourceRow.setFloatRange("/ce/crossing/minArcRadius", 0, 10);

		t = EnumUtilities.toStringArray(TransitionGenerator.TransitionContext.CornerStlye .class);
		AttributeSourceRow.setEnumRange("/ce/crossing/cornerStyle", t, t);

		AttributeSourceRow.setFloatRange("/ce/crossing/angleThreshold", 0, 90);
		// Inner radius and street width are bounded only below, at zero.
		AttributeSourceRow.setFloatRange("/ce/crossing/innerRadius", 0, Double.MAX_VALUE);
		AttributeSourceRow.setFloatRange("/ce/crossing/streetWidth", 0, Double.MAX_VALUE);
	}


	// =======================================================================================

	private NodeTessellationAttributeSourceList(NodeTessellationAttributeSourceList parent)
	{
		// Copies forNodesOnly along with the rows so the filtered list reports the same node-only
		// flag as its parent.
		this.forNodesOnly = parent.forNodesOnly;
		AbstractGraphSourceRow.copyAndFilter(parent.rows, rows);
		// A filtered list points to itself, so following filtered more than once stays on the same
		// list.
		filtered = this;
	}

	private NodeTessellationAttributeSourceList(TransitionGenerator.TransitionContext.NodeType type)
	{

		// A null type builds the list for nodes without sidewalk width, which holds a single label
		// row and no editable attribute.
		if (type == null)   // no sidewalk
		{
			addLabel(I18N.NO_SIDEWALK_WIDTH.value());

			forNodesOnly = true;
		}
		else
		{
			switch (type)
			{
				//@formatter:off
				case CROSSING:
				case JUNCTION:
				case SMART   :
					                      // The null default selects the String overload; when the
					                      // inherited default is null,
					                      // NodeSourceRow.getDefaultValue then takes the model's
					                      // default node type.
					                      addAttribute("/ce/crossing/type", null, I18N.STREET_TYPE, I18N.STREET_TYPE_DESC);
					                      addAttribute("/ce/crossing/angleThreshold", GraphOperations.DEFAULT_MIN_ANGLE , I18N.GEOMETRY_ADAPTION_THRESHOLD_ANGLE_BETWEEN_ADJACENT_STREETS, I18N.GEOMETRY_ADAPTION_THRESHOLD_ANGLE_BETWEEN_ADJACENT_STREETS_DESC);
					// Separators split the rows into groups: type-specific settings, arc and
					// corner settings, then precision and shape creation.
					AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_0);
				    addAttribute("/ce/crossing/minArcRadius", GraphOperations.DEFAULT_MIN_ARC_RAD, I18N.MINIMUM_ARC_RADIUS, I18N.MINIMUM_ARC_RADIUS_DESC);
				    addAttribute("/ce/crossing/cornerStyle", GraphOperations.DEFAULT_CORNER_STYLE.toString(), I18N.CORNER_STYLE, I18N.CORNER_STYLE_DESC);
				    AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_LAST);
				    addAttribute("/ce/crossing/precision", GraphOperations.DEFAULT_NODE_PRECISION, I18N.SUBDIVISION_PRECISION, I18N.SUBDIVISION_PRECISION_DESC);
                    addAttribute("/ce/crossing/shapeCreation", true, I18N.CREATE_SHAPES , I18N.CREATE_SHAPES_DESC);
					break;
				case FREEWAY :
					                      // Freeway and roundabout lists preset the type row to
					                      // their own kind instead of leaving it to the model
					                      // default.
					                      addAttribute("/ce/crossing/type", TransitionGenerator.TransitionContext.NodeType.FREEWAY.toString(), I18N.STREET_TYPE, I18N.STREET_TYPE_DESC);
					AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_0);
					addAttribute("/ce/crossing/minArcRadius", GraphOperations.DEFAULT_MIN_ARC_RAD, I18N.MINIMUM_ARC_RADIUS, I18N.MINIMUM_ARC_RADIUS_DESC);
					AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_LAST);
					addAttribute("/ce/crossing/precision", GraphOperations.DEFAULT_NODE_PRECISION, I18N.SUBDIVISION_PRECISION, I18N.SUBDIVISION_PRECISION_DESC);
					addAttribute("/ce/crossing/shapeCreation", true, I18N.CREATE_SHAPES, I18N.CREATE_SHAPES_DESC);
					break;
				case ROUNDABOUT:
					                      addAttribute("/ce/crossing/type", TransitionGenerator.TransitionContext.NodeType.ROUNDABOUT.toString(), I18N.STREET_TYPE, I18N.STREET_TYPE_DESC);
					                      // Only the roundabout list offers inner radius and
					                      // street width, both ranged in the static block.
					                      addAttribute("/ce/crossing/innerRadius", GraphOperations.DEFAULT_RA_RADIUS_INNER     , I18N.INNER_RADIUS_OF_ROUNDABOUT , I18N.INNER_RADIUS_OF_ROUNDABOUT_DESC);
					                      addAttribute("/ce/crossing/streetWidth", GraphOperations.DEFAULT_RA_STREET_WIDTH     , I18N.STREET_WIDTH_OF_ROUNDABOUT , I18N.STREET_WIDTH_OF_ROUNDABOUT_DESC);
					AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_0);
				    addAttribute("/ce/crossing/minArcRadius", GraphOperations.DEFAULT_MIN_ARC_RAD, I18N.MINIMUM_ARC_RADIUS, I18N.MINIMUM_ARC_RADIUS_DESC);
				    AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_LAST);
                    addAttribute("/ce/crossing/precision", GraphOperations.DEFAULT_NODE_PRECISION, I18N.SUBDIVISION_PRECISION, I18N.SUBDIVISION_PRECISION_DESC);
                    addAttribute("/ce/crossing/shapeCreation", true, I18N.CREATE_SHAPES , I18N.CREATE_SHAPES_DESC);
					break;
				//@formatter:on
			}
		}

		// Built last because the copy constructor copies the rows present at that moment.
		filtered = new NodeTessellationAttributeSourceList(this);
	}

	public static NodeTessellationAttributeSourceList getDefaultCrossing()
	{
		// Junction and smart nodes share this list's rows, since their cases fall through to the
		// crossing case in the constructor.
		if (instanceCrossing == null)
		{
			instanceCrossing = new NodeTessellationAttributeSourceList(TransitionGenerator.TransitionContext.NodeType.CROSSING);
		}
		return instanceCrossing;
	}

	public static NodeTessellationAttributeSourceList getDefaultRoundabout()
	{
		if (instanceRoundabout == null)
		{
			instanceRoundabout = new NodeTessellationAttributeSourceList(TransitionGenerator.TransitionContext.NodeType.ROUNDABOUT);
		}
		return instanceRoundabout;
	}

	public static NodeTessellationAttributeSourceList getDefaultFreeway()
	{
		if (instanceFreeway == null)
		{
			instanceFreeway = new NodeTessellationAttributeSourceList(TransitionGenerator.TransitionContext.NodeType.FREEWAY);
		}
		return instanceFreeway;
	}

	public static NodeTessellationAttributeSourceList getNoSidewalkWidth()
	{
		if (noSidewalkWidth == null)
		{
			// The cast picks the NodeType constructor; a bare null would match both private
			// constructors.
			noSidewalkWidth = new NodeTessellationAttributeSourceList((TransitionGenerator.TransitionContext.NodeType) null);
		}
		return noSidewalkWidth;
	}

	public static Set<AttributeSourceRow> getAllRows()
	{
		// Merged from the filtered lists of three kinds; the no-sidewalk list is left out, and a
		// set keeps rows that compare equal only once.
		if (allRows == null)
		{
			allRows = new HashSet<>();
			allRows.addAll(getDefaultCrossing().filtered.get());
			allRows.addAll(getDefaultRoundabout().filtered.get());
			allRows.addAll(getDefaultFreeway().filtered.get());
		}
		return allRows;
	}

	// ---------------------------------------------------------------------------------------

	@Override
	protected AttributeSourceRow createRow(AttributeSourceRow t)
	{
		// Rows come only from the fixed list built in the constructor, so creating rows through
		// the adapter throws.
		throw new UnsupportedOperationException();
	}

	@Override
	protected List<AttributeSourceRow> getFromModel()
	{
		// Returns the live rows list itself.
		return rows;
	}


// ---------------------------------------------------------------------------------------

	private void addAttribute(String name, boolean value, I18N i18nName, I18N i18nTooltip)
	{
		rows.add(new NodeSourceRow(name, value, i18nName, i18nTooltip));
	}

	private void addAttribute(String name, double value, I18N i18nName, I18N i18nTooltip)
	{
		rows.add(new NodeSourceRow(name, value, i18nName, i18nTooltip));
	}

	private void addAttribute(String name, String value, I18N i18nName, I18N i18nTooltip)
	{
		rows.add(new NodeSourceRow(name, value, i18nName, i18nTooltip));
	}

	private void addLabel(String label)
	{
		// A label row carries only text; here it is used by the no-sidewalk list.
		rows.add(new NodeLabelRow(label));
	}


// ---------------------------------------------------------------------------------------

	public boolean forNodesOnly()
	{
		return forNodesOnly;
	}

}
