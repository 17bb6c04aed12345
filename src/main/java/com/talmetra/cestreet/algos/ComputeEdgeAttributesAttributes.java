/*
 * Holds the settings of the edge attribute algorithm: search range and angle, edge indent and
 * tolerance, front and rear edge precedence, and the names of the street category and width
 * attributes. Public fields and getter/setter pairs carry AdaptableField annotations that give
 * each setting a label, tooltip, prefix and, where set, a range. The street categories are kept as
 * one comma-separated string; getStreetCategoryOrdinal turns it on first use into a cached map
 * from name to list position. An updater registered in the constructor clears that map whenever
 * the categories field's adapter redraws, so the next lookup rebuilds it from the new string.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.IUpdater;
import org.corebounce.util.TextUtilities;

/**
 * Compute Edge Attributes algorithm attributes.
 */
public final class ComputeEdgeAttributesAttributes extends
		CEAbstractAlgoAttributes {

	private static final float DEFAULT_ADJACENCY_RANGE = 100f;
	private static final float DEFAULT_ADJACENCY_ANGLE = 15f;
	private static final float DEFAULT_EDGE_INDENT = 10f;
	private static final float DEFAULT_EDGE_TOLERANCE = 0.1f;
	private static final boolean DEFAULT_MULTIPLE_FRONT_EDGES = true;
	private static final FrontPrecedence DEFAULT_FRONT_PRECEDENCE = FrontPrecedence.LONG_EDGE;
	private static final RearPrecedence DEFAULT_REAR_PRECEDENCE = RearPrecedence.FURTHEST_FROM_FRONT;
	private static final String DEFAULT_STREET_CATEGORY_ATTR = "";
	private static final String DEFAULT_STREET_CATEGORIES = "";
	private static final String DEFAULT_STREET_WIDTH_ATTR = "";
	
	// constants for fields
	private static final String F_RANGE = "Adjacency Search Range (Absolute)";
	private static final String F_ANGLE = "Adjacency Search Angle (Absolute)";
	private static final String F_EDGE_INDENT = "Edge Indent (Percentage of Edge Length)";
	private static final String F_EDGE_TOLERANCE = "Edge Tolerance (Absolute)";
	private static final String F_MULTIPLE = "Allow Multiple Front Edges";
	private static final String F_FRONT_PRECEDENCE = "Precedence for Front Edges";
	private static final String F_REAR_PRECEDENCE = "Precedence for Rear Edges";
	private static final String F_CATEGORY_ATTRIBUTE = "Street Category Attribute";
	/**
	 * F_CATEGORIES also serves as the key for finding the field's adapter in
	 * registerCategoriesUpdater, so it must stay equal to the name in the STREET_CATEGORIES
	 * annotation.
	 */
	private static final String F_CATEGORIES = "Comma-separated List of Street Categories";
	private static final String F_WIDTH_ATTRIBUTE = "Street Width Attribute";

	/**
	 * Precedence settings for front edges.
	 */
	public enum FrontPrecedence {
		/**
		 * toString returns the label, so printing a constant shows "Long Edge", while Enum.valueOf
		 * still expects the constant name, such as LONG_EDGE.
		 */
		LONG_EDGE("Long Edge"), 
		SHORT_EDGE("Short Edge");

		private final String label;

		FrontPrecedence(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Precedence settings for rear edges.
	 */
	public enum RearPrecedence {
		/**
		 * Uses the same label scheme as FrontPrecedence: toString gives the label, not the
		 * constant name.
		 */
		FURTHEST_FROM_FRONT("Furthest from Front Edge"), 
		PARALLEL_TO_FRONT("Parallel to Front Edge");

		private final String label;

		RearPrecedence(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	// adaptable fields
	@AdaptableField(name = F_RANGE, prefix = "b0", tooltip = "Absolute range for searching adjacent objects.", min = 0)
	public float RANGE = DEFAULT_ADJACENCY_RANGE;

	@AdaptableField(name = F_ANGLE, prefix = "b1", tooltip = "Angle for searching adjacent objects (0: perpendicular to edge, >0: towards outside from corners, <0: towards inside from corners).", min = -90, max = 90)
	public float ANGLE = DEFAULT_ADJACENCY_ANGLE;

	/**
	 * At 100 each corner is moved in by half the edge length, so both corners meet at the edge
	 * mid-point.
	 */
	@AdaptableField(name = F_EDGE_INDENT, tooltip = "Relative indent of both corners along edge (percentage, 100% equals edge mid-point).", prefix = "b2", min = 0, max = 100)
	public float EDGE_INDENT = DEFAULT_EDGE_INDENT;
    
	@AdaptableField(name = F_EDGE_TOLERANCE, tooltip = "Absolute offset towards inside of edge for increased tolerance of overlapping adjacent shapes.", prefix = "b3")
	public float EDGE_TOLERANCE = DEFAULT_EDGE_TOLERANCE;

	/** Search range multiplier. */
	public final float RANGE_MULTIPLIER = 1.25f;

	@AdaptableField(name = F_MULTIPLE, tooltip = "Allow multiple edges with same adjacent street category to become front edges.", prefix = "c0")
	public boolean MULTIPLE = DEFAULT_MULTIPLE_FRONT_EDGES;

	/** Precedence for front edges. */
	public FrontPrecedence frontPrecedence = DEFAULT_FRONT_PRECEDENCE;

	/** Precedence for rear edges. */
	public RearPrecedence rearPrecedence = DEFAULT_REAR_PRECEDENCE;

	@AdaptableField(name = F_CATEGORY_ATTRIBUTE, tooltip = "Street edge attribute to fetch the street category from. Leave empty to use built-in major/minor street categories.", prefix = "d0")
	public String STREET_CATEGORY_ATTRIBUTE = DEFAULT_STREET_CATEGORY_ATTR;

	@AdaptableField(name = F_CATEGORIES, tooltip = "Comma-separated ordered list of street categories. Leave empty to use built-in major/minor street categories.", prefix = "d1")
	public String STREET_CATEGORIES = DEFAULT_STREET_CATEGORIES;

	@AdaptableField(name = F_WIDTH_ATTRIBUTE, tooltip = "Street edge attribute to fetch the street width from. Leave empty to use built-in street width.", prefix = "d2")
	public String WIDTH_ATTRIBUTE = DEFAULT_STREET_WIDTH_ATTR;

	// cached street categories
	private Map<String, Integer> categories;
	/**
	 * Held in a field so that the instance registered with the adapter stays reachable from this
	 * object.
	 */
	private IUpdater categoriesUpdater;

	/**
	 * Constructor
	 */
	public ComputeEdgeAttributesAttributes() {
		// Registration runs once per instance, so each instance clears its own category cache when
		// its categories field changes.
		registerCategoriesUpdater();
	}

	/**
	 * Get precedence attribute for front edges.
	 * 
	 * @return Precedence attribute for front edges
	 */
	@AdaptableField(name = F_FRONT_PRECEDENCE, tooltip = "Precedence for Front Edges", prefix = "c1")
	public FrontPrecedence getFrontPrecedence() {
		// Getter and setter carry the same name F_FRONT_PRECEDENCE; only the getter gives the
		// tooltip and the prefix c1.
		return frontPrecedence;
	}

	/**
	 * Set precedence attribute for front edges.
	 * 
	 * @param frontPrecedence
	 *            Precedence attribute for front edges
	 */
	@AdaptableField(name = F_FRONT_PRECEDENCE)
	public void setFrontPrecedence(FrontPrecedence frontPrecedence) {
		this.frontPrecedence = frontPrecedence;
	}

	/**
	 * Get precedence attribute for rear edges.
	 * 
	 * @return Precedence attribute for rear edges
	 */
	@AdaptableField(name = F_REAR_PRECEDENCE, tooltip = "Precedence for Rear Edges", prefix = "c2")
	public RearPrecedence getRearPrecedence() {
		// Same pairing as the front precedence, with prefix c2 on the getter only.
		return rearPrecedence;
	}

	/**
	 * Set precedence attribute for rear edges.
	 * 
	 * @param rearPrecedence
	 *            Precedence attribute for rear edges
	 */
	@AdaptableField(name = F_REAR_PRECEDENCE)
	public void setRearPrecedence(RearPrecedence rearPrecedence) {
		this.rearPrecedence = rearPrecedence;
	}

	/**
	 * Find street category ordinal.
	 * 
	 * @param category
	 *            Street category
	 * @return Street category index in list or Integer.MAX_VALUE
	 */
	public int getStreetCategoryOrdinal(final String category) {

		// no categories
		if (STREET_CATEGORIES.isEmpty()) {
			// With no list, every category gets the same ordinal Integer.MAX_VALUE, so none ranks
			// above another.
			return Integer.MAX_VALUE;
		}

		// update categories list
		if (categories == null) {
			// Built lazily and kept until the updater sets it to null, so later edits to
			// STREET_CATEGORIES take effect only through that updater.
			categories = new HashMap<String, Integer>();
			final String[] split = TextUtilities.split(STREET_CATEGORIES, ',');
			for (int i = 0, n = split.length; i < n; i++) {
				// Names are trimmed and mapped to their list position: "major, minor" gives major
				// -> 0 and minor -> 1. A repeated name keeps its later position, because put
				// overwrites the earlier one.
				categories.put(split[i].trim(), i);
			}
		}

		// find category
		final Integer ord = categories.get(category);
		// The argument is looked up as given, without trimming; names missing from the list rank
		// last with Integer.MAX_VALUE.
		return ord != null ? ord : Integer.MAX_VALUE;
	}

	/**
	 * Register list-of-categories updater.
	 */
	private void registerCategoriesUpdater() {
		categoriesUpdater = new IUpdater() {

			@Override
			public void redraw(AbstractAdapter<?> adapter) {
				// rebuild lookup table
				categories = null;
			}
		};
		// Looks up the adapter by the field label F_CATEGORIES and attaches the updater; redraw
		// only clears the map, and the rebuild happens on the next getStreetCategoryOrdinal call.
		getFieldInfo(F_CATEGORIES).getAdapter().register(categoriesUpdater);
	}
}
