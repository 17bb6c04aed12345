/*
 * Holds the cleanup options edited through adaptable fields: intersecting segments, snapping nodes
 * to segments, merging nodes and collapsing conflicting shapes. The snap and merge setters also
 * enable or disable their horizontal and vertical distance fields. The prefixes "c0"/"c1" and
 * "d0"/"d1" group each toggle with its distances.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;

/**
 * Parameters of the algorithm that cleans up a graph
 */
public class GraphCleanupAttributes extends CEAbstractAlgoAttributes {


	// Section labels
	private static final String F_INTERSECT = "Intersect Segments";
	/**
	 * Each label is both the annotation name and the key passed to setEnabled, so a field and its
	 * toggle must use identical strings.
	 */
	private static final String F_SNAP_NODES_TO_SEGS = "Snap Nodes to Segments";
	private static final String F_SNAPPING_DISTANCE = "Horizontal Snapping Distance";
	private static final String F_SNAPPING_HEIGHT = "Vertical Snapping Distance";
	private static final String F_MERGE = "Merge Nodes";
	private static final String F_MERGE_DISTANCE = "Horizontal Merge Distance";
	private static final String F_MERGING_HEIGHT = "Vertical Merge Distance";
	

	private static final String F_RESOLVE_CONFLICT_SHAPES = "Resolve Conflicting Shapes";

	// Default values
	public static float DEFAULT_SNAPPING_H_DIST = 5;
	/**
	 * These defaults are static and not final. Field initialisers read them at construction, so a
	 * change affects only instances created afterwards.
	 */
	public static float DEFAULT_SNAPPING_V_DIST = 1;
	public static float DEFAULT_MERGING_V_DIST = 5;


	// Intersection criteria
	private boolean INTERSECT;

	// Snap criteria
	private boolean SNAP_NODES_TO_EDGES = false;
	/**
	 * The distance values are annotated directly on public fields rather than through accessors.
	 */
	@AdaptableField(name = F_SNAPPING_DISTANCE, tooltip = "Before intersections are detected, "
			+ "graph sgement are extended by this distance horizontally.", prefix="c1")
	public float SNAPPING_DIST = DEFAULT_SNAPPING_H_DIST;
	@AdaptableField(name = F_SNAPPING_HEIGHT, tooltip = "Before intersections are detected, "
			+ "graph sgement are extended by this distance vertically.", prefix="c1")
			public float SNAPPING_HEIGHT = DEFAULT_SNAPPING_V_DIST;


	// Merge criteria
	private boolean MERGE;
	/**
	 * The default for this field is 0, not one of the static defaults.
	 */
	@AdaptableField(name = F_MERGE_DISTANCE, tooltip = "The minimum horizontal distance between two nodes "
			+ "before they are merged.", prefix="d1")
	public float MERGING_DIST = 0;
	@AdaptableField(name = F_MERGING_HEIGHT, tooltip = "The minimum vertical distance between two nodes "
			+ "before they are merged.", prefix="d1")
	public float MERGING_HEIGHT = 1;


	// Other
	@AdaptableField(name = F_RESOLVE_CONFLICT_SHAPES, tooltip = "If enabled, edges with "
			+ "street shape conflicts are collapsed.", prefix="e0")
	public boolean RESOLVE_CONFLICT_SHAPES = false;

	/**
	 * Creates parameters with the given values
	 */
	public GraphCleanupAttributes(boolean intersect, boolean snapNodesToEdges, float snappingDist, float snappingHeight, boolean merge, float mergingDist,
			float mergingHeight, boolean resolveConflictShapes) {
		// Fields are assigned directly, so setEnabled is not called and the distance fields'
		// enabled state is not updated as the setters would do.
		this.INTERSECT = intersect;
		this.SNAP_NODES_TO_EDGES = snapNodesToEdges;
		this.SNAPPING_DIST = snappingDist;
		this.SNAPPING_HEIGHT = snappingHeight;
		this.MERGE = merge;
		this.MERGING_DIST = mergingDist;
		this.MERGING_HEIGHT = mergingHeight;
		this.RESOLVE_CONFLICT_SHAPES = resolveConflictShapes;
	}

	/**
	 * With this constructor, intersecting, snapping, merging and conflict resolution are all off.
	 */
	public GraphCleanupAttributes() {
	}

	@AdaptableField(name = F_INTERSECT, tooltip = "If enabled, the selected graph segments are intersected with"
			+ " each other. If intersections occur, the corresponding segments are replaced with two smaller ones."
			+ " Distance searched for intersection is specified by snapping parameters, below.", prefix="b0")
	public boolean getIntersectEnabled() {
		return INTERSECT;
	}

	/**
	 * The setter repeats only the name, which pairs it with the getter's annotated description.
	 */
	@AdaptableField(name = F_INTERSECT)
	public void setIntersectEnabled(boolean enabled) {
		INTERSECT = enabled;
	}

	@AdaptableField(name = F_SNAP_NODES_TO_SEGS, tooltip = "If enabled, nodes snap to the nearest edge.", prefix="c0")
	public boolean getSnapNodesToEdgesEnabled() {
		return SNAP_NODES_TO_EDGES;
	}

	@AdaptableField(name = F_SNAP_NODES_TO_SEGS)
	public void setSnapNodesToEdgesEnabled(boolean enabled) {
		SNAP_NODES_TO_EDGES = enabled;
		// Turning snapping off greys out both snapping distances, because they have no effect
		// without it.
		setEnabled(F_SNAPPING_DISTANCE, enabled);
		setEnabled(F_SNAPPING_HEIGHT, enabled);
	}

	@AdaptableField(name = F_MERGE, tooltip = "If enabled, the selected graph nodes are merged with each other.", prefix="d0")
	public boolean getMergeEnabled() {
		return MERGE;
	}

	@AdaptableField(name = F_MERGE)
	public void setMergeEnabled(boolean enabled) {
		MERGE = enabled;
		// The merge distances are enabled or disabled together with merging itself.
		setEnabled(F_MERGE_DISTANCE, enabled);
		setEnabled(F_MERGING_HEIGHT, enabled);
	}

}
