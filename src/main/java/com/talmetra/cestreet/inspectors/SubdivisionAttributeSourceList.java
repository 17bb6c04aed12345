/*
 * Builds and caches one inspector list of block subdivision attributes per SubdivisionType, and
 * copies a block's values for those attributes into a SubdivisionAttributes object. getDefault
 * creates a list the first time a type is requested and keeps it in a static map. The type
 * constructor adds rows in a fixed order with separators between groups, then builds a second
 * instance, exposed as filtered, from a filtered copy of those rows. The static initializer
 * registers value ranges for several attribute names when the class loads, before any rows exist.
 * fillSubdivisionAttributes walks the adapter's rows and dispatches on each row's full name.
 */
package com.talmetra.cestreet.inspectors;

import com.talmetra.ceshape.algos.Subdivision.ELotElevation;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.ceshape.algos.SubdivisionAttributes.CornerAlignment;
import com.talmetra.ceshape.algos.SubdivisionAttributes.SubdivisionType;
import com.talmetra.cestreet.CEStreetBlock;
import com.talmetra.cestreet.I18N;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.rcp.ISingleton;
import org.corebounce.util.EnumUtilities;

public class SubdivisionAttributeSourceList extends ListAdapter<AttributeSourceRow> implements ISingleton
{
	/**
	 * Backing list for getFromModel. The type constructor fills it once; for the filtered instance
	 * it holds the output of copyAndFilter.
	 */
	private final List<AttributeSourceRow> rows = new ArrayList<AttributeSourceRow>();

	/**
	 * For a list built from a type, this is a separate instance holding the filtered copy of its
	 * rows. For that filtered instance it points back to itself.
	 */
	public final SubdivisionAttributeSourceList filtered;

	/**
	 * Registers ranges by full attribute name, so it has to use the same strings as the rows
	 * below. For example, lotWidthMin has a floor of 3.0, and simplify, irregularity and
	 * forceStreetAccess are bounded to 0..1. Names such as lotAreaMax, seed and cornerAngleMax get
	 * no range here.
	 */
	static
	{
		final String[] types = EnumUtilities.toStringArray(SubdivisionType.class);
		AttributeSourceRow.setEnumRange("/ce/block/type", types, types);
		AttributeSourceRow.setFloatRange("/ce/block/lotAreaMin", 0d, Double.MAX_VALUE);
		AttributeSourceRow.setFloatRange("/ce/block/lotWidthMin", 3.0d, Double.MAX_VALUE);
		final String[] aligns = EnumUtilities.toStringArray(ELotElevation.class);
		AttributeSourceRow.setEnumRange("/ce/block/alignment", aligns, aligns);
		AttributeSourceRow.setFloatRange("/ce/block/simplify", 0d, 1.0d);
		AttributeSourceRow.setFloatRange("/ce/block/shallowLotFrac", 0d, Double.MAX_VALUE);
		final String[] corners = EnumUtilities.toStringArray(CornerAlignment.class);
		AttributeSourceRow.setEnumRange("/ce/block/cornerAlignment", corners, corners);
		AttributeSourceRow.setFloatRange("/ce/block/irregularity", 0d, 1.0d);
		AttributeSourceRow.setFloatRange("/ce/block/forceStreetAccess", 0d, 1.0d);
	}

	/**
	 * Used only by the type constructor. Setting filtered to this ends the chain, so building the
	 * filtered copy never creates a further instance.
	 */
	private SubdivisionAttributeSourceList(final SubdivisionAttributeSourceList unfiltered)
	{
		AbstractGraphSourceRow.copyAndFilter(unfiltered.rows, rows);
		this.filtered = this;
	}

	/**
	 * A null type makes the switch throw NullPointerException. A type with no case here leaves
	 * rows empty, which also makes the filtered copy empty.
	 */
	private SubdivisionAttributeSourceList(final SubdivisionType type)
	{
		switch (type)
		{
			case NONE:
				addAttribute("/ce/block/type", SubdivisionType.RECURSIVE.toString(), I18N.SUBDIVISION_TYPE, I18N.SUBDIVISION_TYPE_DESC);
				AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_LAST);
				addAttribute("/ce/block/alignment", ELotElevation.UNEVEN.toString(), I18N.LOT_ALIGNMENT, I18N.LOT_ALIGNMENT_DESC);
				addAttribute("/ce/block/shapeCreation", true, I18N.PERFORM_SHAPE_CREATION, I18N.PERFORM_SHAPE_CREATION_DESC);
				break;
			case RECURSIVE:
				addAttribute("/ce/block/type", SubdivisionType.RECURSIVE.toString(), I18N.SUBDIVISION_TYPE, I18N.SUBDIVISION_TYPE_DESC);
				addAttribute("/ce/block/forceStreetAccess", 0.0d, I18N.FORCE_STREET_ACCESS_FOR_ALL_LOTS, I18N.FORCE_STREET_ACCESS_FOR_ALL_LOTS);
				AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_0);
				addAttribute("/ce/block/lotAreaMin", 500.0d, I18N.MINIMUM_AREA_FOR_LOTS, I18N.MINIMUM_AREA_FOR_LOTS);
				addAttribute("/ce/block/lotAreaMax", 1500.0d, I18N.MAXIMUM_AREA_FOR_LOTS, I18N.MAXIMUM_AREA_FOR_LOTS);
				addAttribute("/ce/block/lotWidthMin", 10.0d, I18N.MINIUM_LOT_EDGE_WIDTH, I18N.MINIUM_LOT_EDGE_WIDTH);
				AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_1);
				addAttribute("/ce/block/irregularity", 0.3d, I18N.IRREGULARITY_FACTOR, I18N.IRREGULARITY_FACTOR);
				addAttribute("/ce/block/seed", 0d, I18N.SUBDIVISION_SEED, I18N.SUBDIVISION_SEED);
				AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_2);
				addAttribute("/ce/block/cornerAngleMax", 120.0d, I18N.MAXIMUM_CORNER_ANGLE, I18N.MAXIMUM_CORNER_ANGLE);
				addAttribute("/ce/block/cornerWidth", 0.0d, I18N.CORNER_WIDTH, I18N.CORNER_WIDTH);
				AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_LAST);
				addAttribute("/ce/block/alignment", ELotElevation.UNEVEN.toString(), I18N.LOT_ALIGNMENT, I18N.LOT_ALIGNMENT_DESC);
				addAttribute("/ce/block/shapeCreation", true, I18N.PERFORM_SHAPE_CREATION, I18N.PERFORM_SHAPE_CREATION_DESC);
				break;
			case OFFSET:
				addAttribute("/ce/block/type", SubdivisionType.RECURSIVE.toString(), I18N.SUBDIVISION_TYPE, I18N.SUBDIVISION_TYPE_DESC);
				addAttribute("/ce/block/offsetWidth", 25.0d, I18N.OFFSET_WIDTH, I18N.OFFSET_WIDTH);
				addAttribute("/ce/block/subdivisionRecursive", true, I18N.SUBDIVIDE_RECURSIVELY, I18N.SUBDIVIDE_RECURSIVELY);
				addAttribute("/ce/block/forceStreetAccess", 0.0d, I18N.FORCE_STREET_ACCESS_FOR_ALL_LOTS, I18N.FORCE_STREET_ACCESS_FOR_ALL_LOTS);
				AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_0);
				addAttribute("/ce/block/lotAreaMin", 500.0d, I18N.MINIMUM_AREA_FOR_LOTS, I18N.MINIMUM_AREA_FOR_LOTS);
				addAttribute("/ce/block/lotAreaMax", 1500.0d, I18N.MAXIMUM_AREA_FOR_LOTS, I18N.MAXIMUM_AREA_FOR_LOTS);
				addAttribute("/ce/block/lotWidthMin", 10.0d, I18N.MINIUM_LOT_EDGE_WIDTH, I18N.MINIUM_LOT_EDGE_WIDTH);
				AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_1);
				addAttribute("/ce/block/irregularity", 0.3d, I18N.IRREGULARITY_FACTOR, I18N.IRREGULARITY_FACTOR);
				addAttribute("/ce/block/seed", 0d, I18N.SUBDIVISION_SEED, I18N.SUBDIVISION_SEED);
				AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_2);
				addAttribute("/ce/block/cornerAngleMax", 120.0d, I18N.MAXIMUM_CORNER_ANGLE, I18N.MAXIMUM_CORNER_ANGLE);
				addAttribute("/ce/block/cornerWidth", 0.0d, I18N.CORNER_WIDTH, I18N.CORNER_WIDTH);
				AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_LAST);
				addAttribute("/ce/block/alignment", ELotElevation.UNEVEN.toString(), I18N.LOT_ALIGNMENT, I18N.LOT_ALIGNMENT_DESC);
				addAttribute("/ce/block/shapeCreation", true, I18N.PERFORM_SHAPE_CREATION, I18N.PERFORM_SHAPE_CREATION_DESC);
				break;
			case SKELETON:
				addAttribute("/ce/block/type", SubdivisionType.RECURSIVE.toString(), I18N.SUBDIVISION_TYPE, I18N.SUBDIVISION_TYPE_DESC);
				addAttribute("/ce/block/shallowLotFrac", 1.5d, I18N.FRACTION_OF_LOT_WIDTH_THAT_DETERMINES_THE_LOT_DEPTH_TO_CONVERT_TO_A_SINGLE_ROW_OF_LOTS,
						I18N.FRACTION_OF_LOT_WIDTH_THAT_DETERMINES_THE_LOT_DEPTH_TO_CONVERT_TO_A_SINGLE_ROW_OF_LOTS);
				addAttribute("/ce/block/cornerAlignment", CornerAlignment.STREET_WIDTH.toString(), I18N.CORNER_ALIGNMENT_PRIORITY,
						I18N.CORNER_ALIGNMENT_PRIORITY);
				addAttribute("/ce/block/simplify", 0.25d, I18N.AMOUNT_OF_SIMPLIFICATION_PERFORMED_ON_OUTPUT_GEOMETRY,
						I18N.AMOUNT_OF_SIMPLIFICATION_PERFORMED_ON_OUTPUT_GEOMETRY);
				AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_0);
				addAttribute("/ce/block/lotAreaMin", 150.0d, I18N.MINIMUM_AREA_FOR_LOTS, I18N.MINIMUM_AREA_FOR_LOTS);
				addAttribute("/ce/block/lotWidthMin", 20.0d, I18N.MINIUM_LOT_EDGE_WIDTH, I18N.MINIUM_LOT_EDGE_WIDTH);
				AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_1);
				addAttribute("/ce/block/irregularity", 0d, I18N.IRREGULARITY_FACTOR, I18N.IRREGULARITY_FACTOR);
				addAttribute("/ce/block/seed", 0d, I18N.SUBDIVISION_SEED, I18N.SUBDIVISION_SEED);
				AbstractGraphSourceRow.addSeparator(rows, AbstractGraphSourceRow.SEPARATOR_LAST);
				addAttribute("/ce/block/alignment", ELotElevation.UNEVEN.toString(), I18N.LOT_ALIGNMENT, I18N.LOT_ALIGNMENT_DESC);
				addAttribute("/ce/block/shapeCreation", true, I18N.PERFORM_SHAPE_CREATION, I18N.PERFORM_SHAPE_CREATION_DESC);
				break;
			default:
				break;
		}
		// Runs after the switch so the copy sees every row added above. Moving it earlier would
		// filter an empty list.
		this.filtered = new SubdivisionAttributeSourceList(this);
	}

	/**
	 * Rows only come from addAttribute, so any adapter call that asks for a copied row throws.
	 */
	@Override
	protected AttributeSourceRow createRow(final AttributeSourceRow copyFrom)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected List<AttributeSourceRow> getFromModel()
	{
		return rows;
	}

	/**
	 * The overload is chosen by the Java type of the default: boolean, double or String.
	 * SubdivisionSourceRow maps these to BOOL, FLOAT or STR.
	 */
	private void addAttribute(final String name, final boolean defaultValue, final I18N title, final I18N tooltip)
	{
		rows.add(new SubdivisionSourceRow(name, defaultValue, title, tooltip));
	}

	private void addAttribute(final String name, final double defaultValue, final I18N title, final I18N tooltip)
	{
		rows.add(new SubdivisionSourceRow(name, defaultValue, title, tooltip));
	}

	private void addAttribute(final String name, final String defaultValue, final I18N title, final I18N tooltip)
	{
		rows.add(new SubdivisionSourceRow(name, defaultValue, title, tooltip));
	}

	/**
	 * Cache of lists keyed by subdivision type, filled lazily by getDefault.
	 */
	private static Map<SubdivisionType, SubdivisionAttributeSourceList> editors = new HashMap<SubdivisionType, SubdivisionAttributeSourceList>();

	/**
	 * The first call for a type builds the list and stores it. Later calls return that same
	 * instance, so getDefault(SKELETON) twice yields one object. A null key misses the map and
	 * then fails in the constructor's switch.
	 */
	public static SubdivisionAttributeSourceList getDefault(final SubdivisionType type)
	{
		SubdivisionAttributeSourceList result = editors.get(type);
		if (result == null)
		{
			editors.put(type, result = new SubdivisionAttributeSourceList(type));
		}
		return result;
	}

	/**
	 * Iterate over model attributes and fill {@link SubdivisionAttributes} from them.
	 * 
	 * @param block
	 * @param attributes
	 */
	public void fillSubdivisionAttributes(final CEStreetBlock block, final SubdivisionAttributes attributes)
	{
		// Rows whose names match no branch, such as shapeCreation and subdivisionRecursive's
		// neighbours without a setter, are skipped. If a name appeared twice, the later row would
		// win.
		for (final AttributeSourceRow row : get())
		{
			final String name = row.getNameWithPrefix();
			final Object value = row.getValue(block);

			if (name.equals("/ce/block/type"))
			{
				// An unrecognised or null type string falls back to NONE instead of leaving the
				// method unset.
				final SubdivisionType sdt = EnumUtilities.valueOfToString(SubdivisionType.class, (String) value);
				attributes.setSubdivisionMethodNoUpdate(fallbackIfNull(sdt, SubdivisionType.NONE));
			}
			else if (name.equals("/ce/block/subdivisionRecursive"))
			{
				// Each cast assumes the row's value has the Java type its branch expects. A value
				// of any other type throws ClassCastException.
				attributes.SUBDIVISION_RECURSIVE = (Boolean) value;
			}
			else if (name.equals("/ce/block/lotAreaMax"))
			{
				// Doubles are narrowed to float. For example, 1500.0 stays 1500.0f, but very large
				// values lose precision.
				attributes.LOT_AREA_MAX = ((Double) value).floatValue();
			}
			else if (name.equals("/ce/block/lotAreaMin"))
			{
				attributes.LOT_AREA_MIN = ((Double) value).floatValue();
			}
			else if (name.equals("/ce/block/forceStreetAccess"))
			{
				attributes.FORCE_STREET_ACCESS = ((Double) value).floatValue();
			}
			else if (name.equals("/ce/block/irregularity"))
			{
				attributes.IRREGULARITY = ((Double) value).floatValue();
			}
			else if (name.equals("/ce/block/lotWidthMin"))
			{
				attributes.LOT_MIN_WIDTH = ((Double) value).floatValue();
			}
			else if (name.equals("/ce/block/alignment"))
			{
				// An unrecognised alignment falls back to UNEVEN, the same default the rows use.
				attributes.LOT_ELEVATION = fallbackIfNull(EnumUtilities.valueOfToString(ELotElevation.class, (String) value), ELotElevation.UNEVEN);
			}
			else if (name.equals("/ce/block/cornerAngleMax"))
			{
				attributes.CORNER_ANGLE_MAX = ((Double) value).floatValue();
			}
			else if (name.equals("/ce/block/cornerWidth"))
			{
				attributes.CORNER_WIDTH = ((Double) value).floatValue();
			}
			else if (name.equals("/ce/block/offsetWidth"))
			{
				attributes.OFFSET_WIDTH = ((Double) value).floatValue();
			}
			else if (name.equals("/ce/block/seed"))
			{
				// intValue truncates toward zero, so a seed of 42.9 becomes 42 and -1.7 becomes
				// -1.
				attributes.SEED = ((Double) value).intValue();
			}
			else if (name.equals("/ce/block/simplify"))
			{
				attributes.SIMPLIFY = ((Double) value).floatValue();
			}
			else if (name.equals("/ce/block/cornerAlignment"))
			{
				// An unrecognised corner alignment falls back to STREET_WIDTH, matching the
				// skeleton row default.
				attributes.CORNER_ALIGNMENT = fallbackIfNull(EnumUtilities.valueOfToString(CornerAlignment.class, (String) value),
						CornerAlignment.STREET_WIDTH);
			}
			else if (name.equals("/ce/block/shallowLotFrac"))
			{
				attributes.SHALLOW_LOT_FRAC = ((Double) value).floatValue();
			}
		}
	}

	/**
	 * Returns fallback only when value is null; otherwise it returns value unchanged, even if that
	 * differs from fallback.
	 */
	public static <E> E fallbackIfNull(E value, E fallback)
	{
		if (value == null)
			return fallback;
		return value;
	}
}
