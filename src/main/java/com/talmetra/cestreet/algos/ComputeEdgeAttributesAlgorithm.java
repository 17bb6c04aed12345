/*
 * Assigns a front, rear, side or inner orientation to each edge of the selected shapes, finds the
 * nearest street or parcel edge beyond each one, and commits both as edge attributes. loadParams
 * builds a GlobalState holding a spatial set of the selected shapes plus every street segment and
 * shape visible in the scene editor. run then visits each shape: a SectorNeighborhood query picks
 * a neighbor per edge, and frontComparator ranks the edges to choose front and rear. finish turns
 * each shape's EdgeState list into new and old attribute maps and applies them in one commit.
 * Calls must come as init, loadParams, run, finish, because each step reads what the previous one
 * stored.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.cemodel.EdgeAttributeUtils;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.StreetGlobals;
import com.talmetra.cestreet.StreetUtilities;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.eclipse.core.runtime.IProgressMonitor;

public final class ComputeEdgeAttributesAlgorithm implements ICEAlgorithm<ComputeEdgeAttributesAttributes> {
	/**
	 * Marks streets whose category is unknown, and all non-street neighbors. Being the largest
	 * int, it sorts after every known category in frontComparator.
	 */
	public static final int UNKNOWN_STREET_CATEGORY_ORDINAL = Integer.MAX_VALUE;
	
	private static final boolean DBG = false;
	
	private CEModel model;
	private ComputeEdgeAttributesAttributes attributes;
	/**
	 * Built by loadParams and shared by run, finish and every SectorNeighborhood, which reads its
	 * rotation matrices.
	 */
	private GlobalState state;
	
	private CEStreetLayer debugLayer;
	
	public ComputeEdgeAttributesAlgorithm() {
	}

	public void init(CEModel model) {
		this.model = model;
	}

	public void dispose() {
		
	}
	
	@Override
	public void loadParams(Collection<? extends Object> objs, ComputeEdgeAttributesAttributes attributes) {
		assert model != null;
		this.attributes = attributes;
		// Needs init to have set the model first. A new GlobalState drops any edge states left
		// from an earlier run.
		state = new GlobalState(model, objs, attributes);
	}

	/**
	 * Runs one unit of work per shape. On cancel it returns early, so later shapes keep an empty
	 * edge list.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask(I18N.PROCESSING_SHAPES.value(state.shapes.size()), state.shapes.size());
		
		// Orientation ranks the neighbors stored by computeNeighbors, so the two calls must stay
		// in this order.
		for (ShapeState shape : state.shapes) {			
			// 1. Find edge neighbors
			computeNeighbors(shape, attributes);
			
			// 2. Compute orientation of edges
			computeOrientation(shape, attributes);
			
			if (monitor.isCanceled())
				return;
			monitor.worked(1);
		}
	}

	public void finish() {
		assert model != null;
		
		// 1. Create the new and old attribute maps from the orientation of edges
		CEObjectAttributeMap attributeMapNew = new CEObjectAttributeMap();
		// Captures each shape's current edge attributes before the commit, which gives the commit
		// its old values.
		CEObjectAttributeMap attributeMapOld = new CEObjectAttributeMap();
		ArrayList<CEGeometry> objs = new ArrayList<CEGeometry>(state.shapes.size());
		
		for (ShapeState shape : state.shapes) {			
			CEGeometry geometry = shape.geometry;
			objs.add(geometry);
			EdgeAttributeUtils.copyEdgeAttributesNoUpdate(geometry, attributeMapOld);

			// The list index matches the geometry edge index because computeNeighbors adds one
			// EdgeState per edge in index order. A shape that run never reached has no edge
			// states, so only its old attributes are recorded.
			for (int e = 0; e < shape.edges.size(); e++) {
				EdgeState edge = shape.edges.get(e);
				if (edge.neighbor.getAdjacency() == Adjacency.STREET) {
					EdgeAttributeUtils.addEdgeAttributesNoUpdate(geometry, e, edge.orientation,
							edge.neighbor.getStreetCategoryName(), edge.neighbor.getStreetWidth(), attributeMapNew);
				}
				else {
					// Parcel neighbors and edges with no neighbor store no street name and a NaN
					// width.
					EdgeAttributeUtils.addEdgeAttributesNoUpdate(geometry, e, edge.orientation,
							null, Double.NaN, attributeMapNew);
				}
			}
		}
		
		// 2. Apply the attribute maps to the model as a commit operation
		AlgorithmOperations.AlgorithmState state = new AlgorithmOperations.AlgorithmState(model);
		state.setAttributeMaps(attributeMapNew, attributeMapOld, true, objs);
		AlgorithmOperations.execute(OperationManager.OP.COMMIT, model, state, getName());
	}
	
	@Override
	public String getName() {
		return I18N.COMPUTE_EDGE_ATTRIBUTES.value();
	}

	/**
	 * Finds the closest neighbor of every edge of the given shape and stores it in the shape's edge states.
	 * @param shape specifies the shape whose edges are looking for a neighbor
	 */
	private void computeNeighbors(ShapeState shape, ComputeEdgeAttributesAttributes params) {
		// Reads RANGE and the other settings from the attributes field set by loadParams, not from
		// params.
		CEGeometry anchorGeom = shape.geometry;

		// A. Set up neighborhood query
		// 1. Compute a query box based on the impact area
		C3DBoundingBox box = new C3DBoundingBox(anchorGeom.getBoundingBox());
		// Grows the box by at least the shape's own largest extent. A 10 m building with RANGE 5
		// is therefore searched 10 m around.
		box.enlarge(Math.max(attributes.RANGE, box.getExtentMax()));	// ToDo: is enlarging enough?
		// Opening Y fully makes the query purely horizontal, so objects at any height are
		// candidates.
		box.setMinMaxY(-Float.MAX_VALUE, +Float.MAX_VALUE);	// infinity

		// 2. Run the query against the quad tree, TODO: filter objects by category and distance
		boolean considerReachable = CEVariants.DEFAULT_VARIANT.getVisibilityType(anchorGeom) == CEVariant.VisibilityType.DEFAULT;
		Collection<IC3DIntersectableObject> objects = state.quadTree.getPotentialIntersection(box);

		IC3DGeometryContainerUtils.HoleHelper holeHelper = anchorGeom.getGeometry().getHoleHelper();
		int edgeCount = anchorGeom.getEdgeCount();
		
		// B. Run the query for all edges of the anchorShape
		for (int a = 0; a < edgeCount; a++) {
			C3DBufferGeometry.Edge anchorEdge = anchorGeom.getEdge(a);
			// Edges of holes are inner. They keep the INNER orientation, and their sector is
			// flipped to face into the hole.
			boolean outerBounds = !holeHelper.isInner(anchorEdge.getFaceIndex());
			// This local shadows the GlobalState field, which is why the street branch below
			// reaches it as this.state.
			INeighborhood state = new SectorNeighborhood(anchorGeom, anchorEdge, outerBounds, attributes);
			
			// 1. find the closest neighbor
			for (IC3DIntersectableObject object : objects) {
				if (considerReachable && object instanceof AbstractDerivableSource && CEVariants.DEFAULT_VARIANT.getVisibilityType((AbstractDerivableSource) object) == CEVariant.VisibilityType.NOT_VISIBLE)
					continue;

				if (object instanceof CEGeometry) {
					CEGeometry geom = (CEGeometry) object;
					for (int b = 0; b < geom.getEdgeCount(); b++) {
						// Only the anchor edge itself is skipped. The anchor's other edges can
						// become its neighbor.
						if (object == anchorGeom && b == a)
							continue;	// skip anchor edge
						C3DBufferGeometry.Edge edge = geom.getEdge(b);
						Vector3Df e1 = edge.getVertex(0).getPosition(null);
						Vector3Df e2 = edge.getVertex(1).getPosition(null);
						state.setIfClosestNeighbor(object, e1, e2);
					}
				}
				else if (object instanceof CEStreetSegment) {
					CEStreetSegment street = (CEStreetSegment) object;
					// Fills the shared curve buffer with the street's centerline and returns how
					// many points it wrote. Consecutive points form the segments tested below.
					int vertexCount = StreetGlobals.compCenterCubicFull(street, this.state.curve);
					for (int p = 0; p < vertexCount - 1; p++) {
						state.setIfClosestNeighbor(street, this.state.curve[p], this.state.curve[p + 1]);
					}
				}
			}
			
			// Store the closest neighbor for this edge
			INeighbor neighbor = state.getClosestNeighbor();
			shape.edges.add(new EdgeState(anchorEdge, outerBounds, neighbor));
		}
	}

	private void computeOrientation(ShapeState shape, ComputeEdgeAttributesAttributes params) {
		// 1. Find the preferred front edge according to the front comparator
		EdgeState front = shape.edges.stream().min(frontComparator).get();
		front.orientation = EdgeAttributeUtils.Orientation.FRONT;
		
		// 2. Flag multiple front edges
		int frontCount = 1;
		// Extra fronts come only from a street with a known category. Since non-street neighbors
		// carry the unknown ordinal, the loop matches only edges on streets of the same category.
		if (attributes.MULTIPLE && front.neighbor.isStreet() && front.neighbor.getStreetCategoryOrdinal() != UNKNOWN_STREET_CATEGORY_ORDINAL) {
			for (EdgeState e : shape.edges) {
				if (e != front && e.neighbor.getStreetCategoryOrdinal() == front.neighbor.getStreetCategoryOrdinal()) {
					e.orientation = EdgeAttributeUtils.Orientation.FRONT;
					frontCount++;
				}
			}
		}
		
		// 3. Find rear edge among edges that are neither front edges nor adjacent to one
		if (shape.edges.size() < 3 + frontCount)
			return;
		
		// Track the largest angle to the front edge and the largest distance from the front edge's midpoint
		float maxL = 0;
		float maxD = 0;
		EdgeState rear = null;

		// Midpoint of the front edge, the reference for every distance below.
		Vector3Df refPoint = LinearInterpolation.interpolate(front.edge.getVertex(0).getPosition(null), front.edge.getVertex(1).getPosition(null), 0.5f, null);

		// Picks the non-excluded edge whose midpoint lies furthest from the front midpoint. Strict
		// comparison keeps the first edge on ties.
		if (attributes.getRearPrecedence() == ComputeEdgeAttributesAttributes.RearPrecedence.FURTHEST_FROM_FRONT) {
			int edgeCount = shape.edges.size();
			for (int e = 0; e < edgeCount; e++) {
				EdgeState edge = shape.edges.get(e);
				if (edge.orientation == EdgeAttributeUtils.Orientation.FRONT)
					continue;
				// Neighbors are found cyclically by list index, so the last and first edges count
				// as adjacent.
				if (shape.edges.get((e + 1) % edgeCount).orientation == EdgeAttributeUtils.Orientation.FRONT)
					continue;
				if (shape.edges.get((e + edgeCount - 1) % edgeCount).orientation == EdgeAttributeUtils.Orientation.FRONT)
					continue;
				
				// neither the edge nor its neighbors are front edges
				
				Vector3Df pos = LinearInterpolation.interpolate(edge.edge.getVertex(0).getPosition(null), edge.edge.getVertex(1).getPosition(null), 0.5f, null);
				float d = refPoint.distance(pos);
				if (d > maxD) {
					maxD = d;
					rear = edge;
				}
			}
		} else {
			int edgeCount = shape.edges.size();
			for (int e = 0; e < edgeCount; e++) {
				EdgeState edge = shape.edges.get(e);
				if (edge.orientation == EdgeAttributeUtils.Orientation.FRONT)
					continue;
				if (shape.edges.get((e + 1) % edgeCount).orientation == EdgeAttributeUtils.Orientation.FRONT)
					continue;
				if (shape.edges.get((e + edgeCount - 1) % edgeCount).orientation == EdgeAttributeUtils.Orientation.FRONT)
					continue;
				
				// neither the edge nor its neighbors are front edges
				
				float angle = front.edge.getDirection(null).angle(edge.edge.getDirection(null));
				// Edges whose angle falls more than 1e-3 below the best so far are dropped before
				// any distance is measured. Angles within that band still compete on distance.
				if (angle < maxL - 1e-3f)
					continue;
				
				Vector3Df pos = LinearInterpolation.interpolate(edge.edge.getVertex(0).getPosition(null), edge.edge.getVertex(1).getPosition(null), 0.5f, null);
				float d = refPoint.distance(pos);
				
				// maxL changes only together with maxD. A more angled edge wins even if it is
				// closer, and its angle and distance are the ones to beat.
				if (d > maxD || angle > maxL + 1e-3f) {
					maxL = angle;
					maxD = d;
					rear = edge;
				}
			}
		}
		
		// 4. Flag rear edge
		if (rear != null) {
			rear.orientation = EdgeAttributeUtils.Orientation.REAR;
		}
	}

	/**
	 * Sorts preferred front edges first. Non-inner beats inner, street-adjacent beats non-street,
	 * a lower category ordinal beats a higher one, and edge length breaks ties. It is an instance
	 * field because it reads the attributes chosen in loadParams.
	 */
	private final Comparator<EdgeState> frontComparator = new Comparator<EdgeState>() {
		@Override
		public int compare(EdgeState a, EdgeState b) {
			INeighbor n1 = a.neighbor;
			INeighbor n2 = b.neighbor;

			if (a.orientation != EdgeAttributeUtils.Orientation.INNER && b.orientation == EdgeAttributeUtils.Orientation.INNER)
				return -1;
			if (a.orientation == EdgeAttributeUtils.Orientation.INNER && b.orientation != EdgeAttributeUtils.Orientation.INNER)
				return +1;

			// 1. if one of the edges is adjacent to a street -> check that first
			if (n1.isStreet() && !n2.isStreet())
				return -1;
			if (!n1.isStreet() && n2.isStreet())
				return +1;
			if (!n1.isStreet() && !n2.isStreet()) {
				if (attributes.getFrontPrecedence() == ComputeEdgeAttributesAttributes.FrontPrecedence.LONG_EDGE)
					return Float.compare(b.length, a.length);
				return Float.compare(a.length, b.length);
			}

			// both edges are adjacent to streets -> check street preferences first and
			// then check the length
			if (n1.getStreetCategoryOrdinal() < n2.getStreetCategoryOrdinal())
				return -1;
			if (n1.getStreetCategoryOrdinal() > n2.getStreetCategoryOrdinal())
				return +1;

			// Both ordinals are equal at this point, so this only runs when both streets are
			// uncategorized. The wider street wins, for example 12.0 beats 8.0.
			if (n1.getStreetCategoryOrdinal() == UNKNOWN_STREET_CATEGORY_ORDINAL) {
				int c = Double.compare(n2.getStreetWidth(), n1.getStreetWidth());
				if (c != 0) return c;
			}

			if (attributes.getFrontPrecedence() == ComputeEdgeAttributesAttributes.FrontPrecedence.LONG_EDGE)
				return Float.compare(b.length, a.length);
			return Float.compare(a.length, b.length);
		}
	};
	

	/**
	 * Per-shape working data. Edges are filled by computeNeighbors and their orientations are set
	 * by computeOrientation.
	 */
	private static final class ShapeState {
		final CEGeometry geometry;
		final List<EdgeState> edges;
		
		ShapeState(CEGeometry geometry) {
			this.geometry = geometry;
			// Sized for one EdgeState per geometry edge.
			this.edges = new ArrayList<EdgeState>(geometry.getEdgeCount());
		}
	}

	
	private static final class GlobalState {
		final Collection<ShapeState> shapes;
		/**
		 * Spatial set that computeNeighbors queries with each shape's enlarged box.
		 */
		final C3DObjectSet quadTree;
		final Matrix4x4f rotP0;
		final Matrix4x4f rotP1;
		/**
		 * Point buffer allocated once and reused for every street centerline, so its contents
		 * change with each street.
		 */
		final Vector3Df[] curve;
		final Collection<CEStreetSegment> debugSegments;
		
		GlobalState(CEModel model, Collection<? extends Object> objs, ComputeEdgeAttributesAttributes attributes) {
			quadTree = new C3DObjectSet();
			rotP0 = new Matrix4x4f();
			rotP1 = new Matrix4x4f();
			curve = TransitionUtilities.allocateVec256();
			debugSegments = new ArrayList<CEStreetSegment>();

			// 1.1 Collect all selected geometries that are visible in the scene editor
			Collection<CESingleDerivableSource> derivables = new ArrayList<CESingleDerivableSource>();
			// Only selected objects that are visible in the scene editor become shapes to process.
			CEModelUtilities.filterObjectsVisibleInSceneEditor(objs, CESingleDerivableSource.class, derivables, model);

			// 1.2 Collect all street segments and geometries that are visible in the scene editor
			Set<IC3DIntersectableObject> sceneObjs = new IdentityHashSet<IC3DIntersectableObject>();
			
			sceneObjs.addAll(derivables);
			sceneObjs.addAll(CEModelUtilities.getObjectsVisibleInSceneEditor(CEStreetSegment.class, new ArrayList<CEStreetSegment>(), model));
			sceneObjs.addAll(CEModelUtilities.getObjectsVisibleInSceneEditor(CESingleDerivableSource.class, new ArrayList<CESingleDerivableSource>(), model));	// ToDo: check with point clouds?

			// 1.3 Add all geometries to the quad tree
			quadTree.addAll(sceneObjs);

			// B. Edge plane caps helpers
			rotP0.setRotate(Math.toRadians(-attributes.ANGLE), 0.0f, 1.0f, 0.0f);
			rotP1.setRotate(Math.toRadians(180.0f + attributes.ANGLE), 0.0f, 1.0f, 0.0f);


			// C. Create states for each shape
			shapes = new ArrayList<ShapeState>(derivables.size());
			for (CESingleDerivableSource source : derivables) {
				shapes.add(new ShapeState(source));
			}
		}
	}
	
	private enum Adjacency {
		STREET,
		PARCEL
	}
	
	/**
	 * Stores the length of the full edge, before any indent. That is the length the front
	 * comparator ranks.
	 */
	private static final class EdgeState {
		final C3DBufferGeometry.Edge edge;
		final float length;
		final INeighbor neighbor;
		EdgeAttributeUtils.Orientation orientation;
		
		EdgeState(C3DBufferGeometry.Edge edge, boolean outerBounds, INeighbor neighbor) {
			this.edge = edge;
			this.length = edge.getLength();
			this.neighbor = neighbor;
			// Every outer edge starts as SIDE, and computeOrientation later changes it to FRONT or
			// REAR.
			this.orientation = outerBounds ? EdgeAttributeUtils.Orientation.SIDE : EdgeAttributeUtils.Orientation.INNER;
		}
	}

	private interface INeighbor {
		String UNKNOWN_STREET_CATEGORY_NAME = "Uncategorized";
		
		/**
		 * Shared sentinel with a null object. It reports PARCEL adjacency, isStreet false, the
		 * maximum distance and the unknown category.
		 */
		INeighbor NO_NEIGHBOR = new DefaultNeighbor();
		
		IC3DIntersectableObject getObject();
		Vector3Df getPosition();
		float getDistance();
		
		Adjacency getAdjacency();
		boolean isStreet();
		int getStreetCategoryOrdinal();
		String getStreetCategoryName();
		double getStreetWidth();
	}

	private static final class DefaultNeighbor implements INeighbor {
		final IC3DIntersectableObject object;
		final Vector3Df position;
		final float distance;
		final int streetCategoryOrdinal;
		final String streetCategoryName;
		final double streetWidth;
		
		/**
		 * Works out the street category and width once. Objects that are not streets keep the
		 * unknown ordinal, a width of 0 and an empty name.
		 */
		DefaultNeighbor(CEModel model, ComputeEdgeAttributesAttributes params, IC3DIntersectableObject object, Vector3Df position, float distance) {
			this.object = object;
			this.position = position;
			this.distance = distance;
			
			int category = UNKNOWN_STREET_CATEGORY_ORDINAL;
			double width = 0.0;
			String name = "";

			if (object instanceof CEStreetSegment) {
				CEObjectAttributeMap attributes = model.getAttributeMap();
				CEStreetSegment street = (CEStreetSegment) object;
				// Without a configured category attribute, the road type supplies both the ordinal
				// and the label.
				if (params.STREET_CATEGORY_ATTRIBUTE == null || params.STREET_CATEGORY_ATTRIBUTE.isEmpty()) {
					category = street.getRoadType().ordinal();
					name = street.getRoadType().getLabel();
				} else {
					name = attributes.getString(street, params.STREET_CATEGORY_ATTRIBUTE);

					if (name == null) {
						category = UNKNOWN_STREET_CATEGORY_ORDINAL;
						name = UNKNOWN_STREET_CATEGORY_NAME;
					} else {
						// The attributes map the category name read from the street to an ordinal.
						category = params.getStreetCategoryOrdinal(name);
					}
				}

				if (params.WIDTH_ATTRIBUTE == null || params.WIDTH_ATTRIBUTE.isEmpty()) {
					width = StreetUtilities.getTotalWidth(street);
				} else {
					Double dbl = attributes.getFloat(street, params.WIDTH_ATTRIBUTE);
					// A missing width attribute gives a width of 0.
					width = (dbl == null) ? 0.0 : dbl.doubleValue();
				}
			}

			streetCategoryOrdinal = category;
			streetCategoryName = name;
			streetWidth = width;
		}
		
		DefaultNeighbor() {
			object = null;
			position = null;
			distance = Float.MAX_VALUE;
			streetCategoryOrdinal = UNKNOWN_STREET_CATEGORY_ORDINAL;
			streetWidth = 0.0;
			streetCategoryName = UNKNOWN_STREET_CATEGORY_NAME;
		}
		
		@Override
		public IC3DIntersectableObject getObject() {
			return object;
		}

		@Override
		public Vector3Df getPosition() {
			return position;
		}

		@Override
		public float getDistance() {
			return distance;
		}

		@Override
		public Adjacency getAdjacency() {
			return object instanceof CEStreetSegment ? Adjacency.STREET : Adjacency.PARCEL;
		}

		@Override
		public boolean isStreet() {
			return object instanceof CEStreetSegment;
		}
		
		@Override
		public int getStreetCategoryOrdinal() {
			return streetCategoryOrdinal;
		}

		@Override
		public String getStreetCategoryName() {
			return streetCategoryName;
		}

		@Override
		public double getStreetWidth() {
			return streetWidth;
		}

	}
	
	/**
	 * A non-static inner class, because it reads the outer algorithm's attributes and model, and
	 * state.rotP0 and rotP1. One instance per anchor edge tracks the nearest clipped candidate
	 * segment.
	 */
	private final class SectorNeighborhood implements INeighborhood {
		final static float EPS = 1e-6f;
		
		final Vector3Df edgeP0 = new Vector3Df();
		final Vector3Df edgeP1 = new Vector3Df();
		final Vector3Df edgeN = new Vector3Df();
		final Vector3Df edgeM = new Vector3Df();
		final float edgeL;
		final boolean degenerate;
		final Vector3Df planeP0N = new Vector3Df();
		final Vector3Df planeP1N = new Vector3Df();
		
		float range;
		float tolerance;

		IC3DIntersectableObject currentObject;
		Vector3Df currentPosition;
		float currentDistance = Float.MAX_VALUE;
		
		/**
		 * Fills edgeP0 and edgeP1 so that edgeN, the cross product of the edge direction with Y,
		 * faces away from the shape. For hole edges the vertices are swapped to keep this
		 * orientation.
		 */
		SectorNeighborhood(CEGeometry shape, C3DBufferGeometry.Edge edge, boolean outerBounds, ComputeEdgeAttributesAttributes params) {
			// 1. Compute private variables from input parameters
			Vector3Df edgeD = new Vector3Df();
			if (outerBounds) {
				edge.getVertex(0).getPosition(edgeP0);
				edge.getVertex(1).getPosition(edgeP1);				
			} else {
				edge.getVertex(0).getPosition(edgeP1);
				edge.getVertex(1).getPosition(edgeP0);
			}
			edgeP1.sub(edgeP0, edgeD);
			edgeL = edgeD.length();
			// Only X and Z count, so a vertical edge is also degenerate. Its sector is never
			// built, and every candidate is rejected.
			degenerate = GeometryUtilities.distance2D(edgeP0.c[0], edgeP0.c[2], edgeP1.c[0], edgeP1.c[2]) < EPS;

			if (degenerate)	// return, some values cannot be computed for degenerate edges
				return;
			
			edgeD.normalize();
			edgeD.cross(Vector3Df.Y, edgeN).normalize();
			
			// Removes EDGE_INDENT / 200 of the length at each end, so EDGE_INDENT is a total
			// percentage. A 20 m edge with EDGE_INDENT 10 loses 1 m at each end and keeps 18 m.
			float shorten = edgeL * attributes.EDGE_INDENT / 200f;
			edgeP0.addEq(edgeD.c[0] * shorten, edgeD.c[1] * shorten, edgeD.c[2] * shorten);
			edgeP1.addEq(-edgeD.c[0] * shorten, -edgeD.c[1] * shorten, -edgeD.c[2] * shorten);

			// 2. Recompute the edge properties after shortening
			LinearInterpolation.interpolate(edgeP0, edgeP1, 0.5f, edgeM);
			// The search radius is at least RANGE but grows with the edge. With a 9 m half-length,
			// RANGE 10 and RANGE_MULTIPLIER 2, the radius is 18.
			range = Math.max(attributes.RANGE, edgeM.distance(edgeP0) * attributes.RANGE_MULTIPLIER);
			tolerance = attributes.EDGE_TOLERANCE;

			// 3. Compute support halfplanes parameters
			// Note: n0 and n1 point outside of the shape
			state.rotP0.multiply3v(edgeD, planeP0N);
			state.rotP1.multiply3v(edgeD, planeP1N);
		}
		
		@Override
		public boolean setIfClosestNeighbor(IC3DIntersectableObject object, Vector3Df p0, Vector3Df p1) {
			if (degenerate)
				return false;
			
			// Copies are needed because the clip helpers move their endpoints in place, and p0 and
			// p1 may be points in the shared curve buffer.
			Vector3Df clipP0 = new Vector3Df(p0);
			Vector3Df clipP1 = new Vector3Df(p1);
			
			// Clip 1
			if (!intersectSegmentWithPlane(edgeM, edgeN, clipP0, clipP1, tolerance)) {
				return false;
			}
			
			// Clip 2
			if (!intersectSegmentWithPlane(edgeP0, planeP0N, clipP0, clipP1, 0)) {
				return false;
			}
			
			// Clip 3
			if (!intersectSegmentWithPlane(edgeP1, planeP1N, clipP0, clipP1, 0)) {
				return false;
			}

			// Clip 4
			if (!intersectSegmentWithDisk(clipP0, clipP1, edgeM, range, clipP0, clipP1)) {
				return false;
			}

			GeometryUtilities.closestPointOnSegment(clipP0, clipP1, edgeM, clipP0);

			float d = edgeM.distance(clipP0);
			// Strict comparison keeps the earlier candidate on equal distances.
			if (d < currentDistance) {
				currentObject = object;
				currentPosition = clipP0;
				currentDistance = d;
				return true;
			} else {
				return false;
			}
		}		
		
		@Override
		public INeighbor getClosestNeighbor() {
			// A DefaultNeighbor is created only for the final winner, which resolves its street
			// category and width once per edge.
			return currentObject != null ? new DefaultNeighbor(model, attributes, currentObject, currentPosition, currentDistance) : INeighbor.NO_NEIGHBOR;
		}
		
		@Override
		public Vector3Df getP0() {
			return edgeP0;
		}

		@Override
		public Vector3Df getP1() {
			return edgeP1;
		}
	}
	
	private interface INeighborhood {
		boolean setIfClosestNeighbor(IC3DIntersectableObject object, Vector3Df p0, Vector3Df p1);
		INeighbor getClosestNeighbor();
		Vector3Df getP0();
		Vector3Df getP1();
	}

	private void addDebugLayerObjects(C3DBufferGeometry.Edge edge, INeighborhood state, INeighbor neighbor) {
	}
	
	private void dumpShapeState(ShapeState shape) {
		System.out.println("Shape: " + shape.geometry);
		for (EdgeState edge : shape.edges)
			System.out.println("Edge " + edge.edge.getIndex() + ": " + edge.orientation);
		System.out.println('\n');
	}

	/**
	 * Clips segment ab in place to the side of the plane through p that pN points to. A point
	 * counts as behind when its offset along pN is below -eps. The method returns false when both
	 * ends are behind or no crossing is reported. With one end behind, that end moves onto the
	 * plane; otherwise both ends stay as they are.
	 */
	private static boolean intersectSegmentWithPlane(Vector3Df p, Vector3Df pN, Vector3Df a, Vector3Df b, float eps) {
		Vector3Df tmp = new Vector3Df();
		boolean a_side = a.sub(p, tmp).dot(pN) < -eps;
		boolean b_side = b.sub(p, tmp).dot(pN) < -eps;
		IntersectionUtilities.SegmentPlane3DResult r;

		if (a_side && b_side)
			return false;

		if (a_side) {
			// a lies behind the plane: move it onto the plane
			r = IntersectionUtilities.segmentPlane3D(a, b, pN, p, null);
			if (r.type != IntersectionUtilities.SegmentPlane3DResult.Type.INTERSECTING)
				return false;
			a.set(r.point);
		} else if (b_side) {
			// b lies behind the plane: move it onto the plane
			r = IntersectionUtilities.segmentPlane3D(a, b, pN, p, null);
			if (r.type != IntersectionUtilities.SegmentPlane3DResult.Type.INTERSECTING)
				return false;
			b.set(r.point);
		}

		return true;
	}
	
	/**
	 * Clips ab to the circle of radius r around c in the XZ plane. lineCircle2D gives the line
	 * parameters where the circle is crossed, and anything other than INTERSECTING rejects the
	 * segment.
	 */
	private static boolean intersectSegmentWithDisk(Vector3Df a, Vector3Df b, Vector3Df c, float r, Vector3Df a_out, Vector3Df b_out) {
		StreetGeometryUtilities.LineCircle2DResult r2 = StreetGeometryUtilities.lineCircle2D(a.c[0], a.c[2], b.c[0], b.c[2], c.c[0], c.c[2], r, null);
		if (r2.type != StreetGeometryUtilities.LineCircle2DResult.Type.INTERSECTING)
			return false;
		
		// Outside
		float l_min = Math.min(r2.points[0], r2.points[1]);
		float l_max = Math.max(r2.points[0], r2.points[1]);
		// Both crossings lying on the same side beyond the segment means the disk misses it.
		if ((l_min < 0 && l_max < 0) || (l_min > 1 && l_max > 1))
			return false;
		
		// Partially outside
		float a_x, a_y, b_x, b_y;
		// A crossing inside the segment becomes the new endpoint, otherwise the original end is
		// kept. With parameters -0.5 and 0.4, a stays where it is and b moves 40% of the way from
		// a.
		if (l_min >= 0 && l_min <= 1) {
			a_x = a.c[0] + l_min * (b.c[0] - a.c[0]);
			a_y = a.c[2] + l_min * (b.c[2] - a.c[2]);
		} else {
			a_x = a.c[0];
			a_y = a.c[2];
		}
		if(l_max >= 0 && l_max <= 1) {
			b_x = a.c[0] + l_max * (b.c[0] - a.c[0]);
			b_y = a.c[2] + l_max * (b.c[2] - a.c[2]);
		} else {
			b_x = b.c[0];
			b_y = b.c[2];
		}

		// Store the result
		a_out.set(a_x, 0, a_y);
		b_out.set(b_x, 0, b_y);

		return true;
	}
}
