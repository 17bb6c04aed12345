package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cestreet.Activator;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.FrozenAttributes;
import com.talmetra.cestreet.GraphOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.LogARRAContainer;
import org.corebounce.collections.SortedFloatMap;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.Vector3Df;

/**
 * Street developer grows a street network by adding nodes and segments. The
 * layout is driven by an exchangeable street pattern.
 * 
 */
public class StreetDeveloper {

	private StreetCreatorAttributes.BasicGroup BASIC; // basic params
	private StreetCreatorAttributes.EnvironmentGroup ELEVATION; // environment
																// parameters
	private StreetCreatorAttributes.AdvancedGroup ADVANCED; // advanced
															// parameters
	protected StreetCreatorAttributes.StreetGroup STREET;
	private float MIN_ANGLE_RAD;

	private CEAttributeLayer<?> heightMap;

	private CEAttributeLayer<?> obstacleMap;

	private float MIN_NODE_DIST;
	private float MIN_NODE_SEGMENT_DIST;
	private float SNAP_DISTANCE_SEG;
	private float ISECT_EXT;

	public static final int MAX_NUM_DEV_TRIES = 2;

	private CEObjectAttributeMap attributeMap;

	private GraphCleanupState.ICenterCubicFactory ccf;
	private CEModel model;
	private Set<CEStreetSegment> segments;
	protected Map<CEStreetNode, List<CEStreetSegment>> node2seg;
	private Map<CEStreetNode, NodeDevInfo> mapNodeDevInfo = new HashMap<CEStreetNode, NodeDevInfo>();

	private StreetPattern pattern;

	// development seeds
	private ArrayList<float[]> vecDevCenters = new ArrayList<float[]>();
	private float[] devCenter;

	// quarter subdivision
	protected QuarterSubdivision<CEStreetSegment, CEStreetNode> quarterSubdiv = null;

	// node 1-2-3 containers
	private LogARRAContainer<CEStreetNode>[] devNodeContainer = allocDevNodeContainers();
	private int[] mainNodeCount = new int[10];

	// creation counter (used to track down creation order of street segments)
	private int creationStep = 0;

	// octree
	private C3DObjectSet octree = new C3DObjectSet();

	protected static final SortedFloatMap<CEStreetSegment> tmpIntSegments = new SortedFloatMap<CEStreetSegment>();
	protected static final SortedFloatMap<StreetGeometryUtilities.TwoPoints> tmpIntPoints = new SortedFloatMap<StreetGeometryUtilities.TwoPoints>();
	private static final float[][] tmpLine = new float[2][];
	private static final C3DBoundingBox tmpBB = new C3DBoundingBox();
	private static final float[][] tmpPolyline = new float[2][];

	private static LogARRAContainer<CEStreetNode>[] allocDevNodeContainers() {
		@SuppressWarnings("unchecked")
		LogARRAContainer<CEStreetNode>[] con = (LogARRAContainer<CEStreetNode>[]) new LogARRAContainer<?>[3];
		for (int i = 0; i < 3; i++) {
			con[i] = new LogARRAContainer<CEStreetNode>();
		}
		return con;
	}

	Set<CEStreetSegment> getSegments() {
		return segments;
	}

	void setSegments(Set<CEStreetSegment> segments) {
		this.segments = segments;
	}

	CEObjectAttributeMap getAttributeMap() {
		return attributeMap;
	}

	public void prepare(CEStreetLayer layer, Set<CEStreetSegment> segments,
			Map<CEStreetNode, List<CEStreetSegment>> node2seg, CEModel model,
			Set<CEStreetNode> devtNodes, StreetCreatorAttributes attributes,
			boolean isNewStreetNetwork) {

		// get attributes
		BASIC = attributes.basicGroup;
		ELEVATION = attributes.environmentGroup;
		ADVANCED = attributes.advancedGroup;
		STREET = attributes.streetGroup;
		MIN_ANGLE_RAD = (float) Math.toRadians(ADVANCED.MIN_ANGLE);

		// set street segments
		this.segments = segments;

		// remember model
		this.model = model;

		// get maps
		this.heightMap = attributes.environmentGroup
				.getHeightmap();
		this.obstacleMap = attributes.environmentGroup
				.getObstaclemap();

		// get min node distance
		this.MIN_NODE_DIST = ADVANCED.SNAP_DISTANCE * 0.5f;
		this.MIN_NODE_SEGMENT_DIST = MIN_NODE_DIST;
		this.SNAP_DISTANCE_SEG = ADVANCED.SNAP_DISTANCE * 0.666f;
		this.ISECT_EXT = MIN_NODE_SEGMENT_DIST * 2.f;

		// fit octree around current streets
		octree.removeAll();

		octree.addAll(segments);

		octree.fit();

		// copy existing attributes
		this.attributeMap = new CEObjectAttributeMap();

		CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(segments,
				model.getAttributeMap(), attributeMap);

		CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(devtNodes,
				model.getAttributeMap(), attributeMap);

		// For an existing network only the maps, octree and attributes are refreshed; dev info,
		// containers, counts and centers keep their state.
		if (isNewStreetNetwork == false)
			return;

		// set up center cubics
		this.ccf = GraphCleanupState
				.createCenterCubicFactory(layer, node2seg,
						new FrozenAttributes(attributeMap, model.getLayers()));
		this.ccf.setUpdateContextOnly();

		// initialize main/side encoding
		this.node2seg = node2seg;
		mapNodeDevInfo.clear();
		for (CEStreetSegment seg : segments) {
			for (CEStreetNode node : seg.getNodes()) {
				if (!mapNodeDevInfo.containsKey(node)) {
					NodeDevInfo devInfo = new NodeDevInfo();
					// A node counts as main if any of its segments is MAJOR, so the first segment
					// decides only until a major one is seen.
					devInfo.mainNode = seg.getRoadType(attributeMap) == CEStreetSegment.RoadType.MAJOR;
					devInfo.numDevTries = 0;
					mapNodeDevInfo.put(node, devInfo);
				} else if (seg.getRoadType(attributeMap) == CEStreetSegment.RoadType.MAJOR) {
					// if any segment is major -> main node
					mapNodeDevInfo.get(node).mainNode = true;
				}
			}
		}

		// set up initial dev seeds
		float[] devCen = new float[2];

		// clear dev nodes
		for (int i = 0; i < 3; i++)
			devNodeContainer[i].clear();

		// street seg
		if (!devtNodes.isEmpty()) {
			// has seeds: add each dev node with 1 to 3 segments to its
			// container
			for (CEStreetNode node : devtNodes) {
				int nodeOrder = node2seg.get(node).size();
				int numDevTries = mapNodeDevInfo.get(node).numDevTries;
				// Only nodes of degree 1 to 3 that have not used up their tries are developed;
				// container i holds nodes of degree i+1.
				if (nodeOrder > 0 && nodeOrder < 4
						&& numDevTries < MAX_NUM_DEV_TRIES) {
					devNodeContainer[nodeOrder - 1].add(node);
				}
			}
			// set initial development center
			devCen[1] = 0;
			devCen[0] = 0;
			for (CEStreetNode node : devtNodes) {
				// sum up positions
				devCen[0] += node.getPosition()[0];
				devCen[1] += node.getPosition()[2];
			}
			// Mean x/z of the seed nodes; devCen[1] holds the z coordinate.
			devCen[0] *= 1.f / devtNodes.size();
			devCen[1] *= 1.f / devtNodes.size();
		} else {
			// no seeds: initial development center is center of city AABB
			C3DBoundingBox bb = model.getBoundingBox();
			// Falls back to the render position of world origin when the model has no valid
			// bounding box.
			Vector3Df cen = bb != null && bb.isValid() ? bb.getCenter() : model
					.getOrigin().wc2render(0, 0, 0);
			devCen[0] = cen.x();
			devCen[1] = cen.z();
		}
		vecDevCenters.clear();
		vecDevCenters.add(devCen);
		devCenter = devCen;

		// reset node degree counts
		for (int i = 0; i < mainNodeCount.length; i++)
			mainNodeCount[i] = 0;

	}

	public void setPattern(StreetPattern pat) {
		// set new pattern
		pattern = pat;

		// associate developer
		pattern.developer = this;

	}

	public DeveloperResult develop() {

		final boolean quarterMode = quarterSubdiv != null;

		final CEStreetNode parentNode;

		if ((parentNode = sampleNode()) == null) {

			// quarterMode was captured before sampleNode, which clears quarterSubdiv when the
			// subdivision runs out of nodes; this pair detects exactly that transition.
			if (quarterMode && quarterSubdiv == null) {
				// signal end of quarter subdiv
				return DeveloperResult.QUARTER_SUBDIV_END;
			}

			if (parentNode == null) {
				// seems that initialization failed
				if (segments.isEmpty()) {
					init();
					return DeveloperResult.STREET_ADDED;
				} else {
					System.out.println("no more development nodes!");
					return DeveloperResult.FAILED;
				}
			}
		}

		// get street segments originating from parent node
		final List<CEStreetSegment> tmpParentStreetSegs = node2seg
				.get(parentNode);

		// parent node info
		final NodeDevInfo parentDevInfo = mapNodeDevInfo.get(parentNode);

		assert (parentDevInfo.numDevTries < MAX_NUM_DEV_TRIES && tmpParentStreetSegs
				.size() <= 3);

		// get parent position
		final float[] parentPos = parentNode.getPosition();

		// child position
		float[] childPos;

		// get quarter centers if necessary
		float[] quarterCenter = null;
		if (quarterMode && parentDevInfo.mainNode) {
			quarterCenter = quarterSubdiv.quarterCenter;
		}

		switch (tmpParentStreetSegs.size()) {
		case 1:
			childPos = pattern.expand1(parentNode);
			break;
		case 2:
			childPos = pattern.expand2(parentNode, quarterCenter);
			break;
		case 3:
			childPos = pattern.expand3(parentNode);
			break;
		default:
			// development fault -> this must never happen, signal to
			// environment
			return DeveloperResult.FAILED;
		}

		adapt(parentPos, childPos);

		CEStreetNode snappedNode = null;

		// find out if we shall snap to a street segment
		snappedNode = GraphAlgorithms.snapSegment(parentPos, childPos,
				SNAP_DISTANCE_SEG, octree);

		if (snappedNode != null) {
			// snap to node
			childPos = snappedNode.getPosition();
		}

		tmpIntSegments.clear();
		tmpIntPoints.clear();
		// The direction from parent to child, scaled to ISECT_EXT and appended past the child,
		// lengthens the test line so that segments just beyond the child position are also found
		// as crossings.
		Vector3Df childPoint = new Vector3Df(childPos[0] - parentPos[0],
				childPos[1] - parentPos[1], childPos[2] - parentPos[2]);
		childPoint.normalize();
		childPoint.mul(ISECT_EXT, childPoint);
		Vector3Df childPointExt = new Vector3Df(childPos);
		childPointExt.add(childPoint, childPointExt);

		tmpLine[0] = parentPos;
		tmpLine[1] = childPointExt.c;
		try {
			GraphAlgorithms.intersect(null, tmpLine, 2, 0.0f, Float.MAX_VALUE,
					octree, node2seg, tmpIntSegments, tmpIntPoints, false,
					GraphAlgorithms.CubicType.OFFSET);
		} catch (GraphAlgorithms.TooManySegmentsCrossingException e) {
			Activator
					.getDefault()
					.log
					.severe(
							"1  streets contain too many crossings, run cleanup tool manually or in importer");
			tmpIntSegments.clear();
			tmpIntPoints.clear();
		}

		// test for intersection
		CEStreetSegment intSeg = null;

		if (!tmpIntSegments.isEmpty()) {
			// SortedFloatMap keeps entries ordered by key, so firstValue is taken as the nearest
			// crossing along the line and the child is moved onto it.
			intSeg = tmpIntSegments.firstValue();
			// store new intersection position
			childPos = tmpIntPoints.firstValue().pointA;
		}

		// snap distances
		float minSnapDist = parentDevInfo.mainNode ? ADVANCED.SNAP_DISTANCE
				: MIN_NODE_DIST;
		float minSnapDistSrc = ADVANCED.SNAP_DISTANCE;

		if (intSeg != null) {

			// check if node has to be snapped to closest seg point
			float dist0 = dist2ofFloat3(intSeg.getNode0().getPosition(),
					childPos);
			float dist1 = dist2ofFloat3(intSeg.getNode1().getPosition(),
					childPos);
			float minDist = Math.min(dist0, dist1);
			CEStreetNode closestNode = dist0 < dist1 ? intSeg.getNode0()
					: intSeg.getNode1();
			// Squared distances are compared against a squared threshold. Main nodes use
			// minSnapDist, which is the full SNAP_DISTANCE only when the parent is main and half
			// of it otherwise; other nodes always use SNAP_DISTANCE.
			if (minDist < (mapNodeDevInfo.get(closestNode).mainNode ? minSnapDist
					* minSnapDist
					: minSnapDistSrc * minSnapDistSrc)) {
				// snap to closest node
				snappedNode = closestNode;
			} else {
				// don't snap to a node
				snappedNode = null;
			}
		} else if (snappedNode == null) {
			// no edge intersection yet -> test for node intersection
			snappedNode = GraphAlgorithms
					.snapNode(childPos, minSnapDist, octree);
			// A side-street parent may reach a main node found by snapNode only when it lies
			// within minSnapDist in the x/z plane.
			if (snappedNode != null
					&& !parentDevInfo.mainNode
					&& mapNodeDevInfo.get(snappedNode).mainNode
					&& (float) Math.pow(childPos[0]
							- snappedNode.getPosition()[0], 2)
							+ (float) Math.pow(childPos[2]
									- snappedNode.getPosition()[2], 2) > minSnapDist
							* minSnapDist) {
				// don't snap to main street
				snappedNode = null;
			}
		}

		// remember connected node
		boolean connectedNode = snappedNode != null;

		// if not connected, create a new node
		if (!connectedNode) {

			// create end node
			snappedNode = createStreetNode(childPos[0], childPos[2]);

			// value node
			createDevInfo(snappedNode, quarterSubdiv == null
					|| (intSeg != null && mapNodeDevInfo.get(intSeg.getNode0())
							.mainNode
							&& mapNodeDevInfo.get(intSeg.getNode1()).mainNode),
					intSeg != null);

			// test if node is legal
			if (!legalNode(snappedNode, intSeg)) {
				// node not legal, development fault
				nodeDevFault(parentNode);

				// end development
				end(null);

				// couldn't add node
				return DeveloperResult.COULDNT_ADD;
			}
		}

		// create segment
		final CEStreetSegment newSeg = createStreetSegment(parentNode,
				snappedNode, tmpParentStreetSegs);

		// test street segment for legality
		if (!legalSegment(newSeg, parentNode, snappedNode, connectedNode, intSeg)) {
			// segment not legal, development fault
			nodeDevFault(parentNode);

			// end development
			end(null);

			// couldn't add node
			return DeveloperResult.COULDNT_ADD;
		}

		// fix dangling edge
		if (intSeg != null && !connectedNode) {
			// split intSeg.
			replaceIntSegment(intSeg, snappedNode);
		}

		// add new segment
		segments.add(newSeg);
		segmentAdded(newSeg);

		// if no quarter subdivision is running yet: try to start one around
		// the new segment
		if ((connectedNode || intSeg != null) && quarterSubdiv == null) {
			quarterSubdiv = startQuarterSubdiv(newSeg);
		}

		// end with added node
		end(snappedNode);

		// street added!
		return DeveloperResult.STREET_ADDED;
	}

	protected final static float dist2ofFloat3(float[] p1, float[] p2) {
		return (float) (Math.pow(p1[0] - p2[0], 2) + Math.pow(p1[2] - p2[2], 2));
	}

	protected final void init() {

		// place one street building block on either side of the current origin
		float startPtsDxDz = BASIC.LENGTH_LONG / 2.f;
		CEStreetNode n1 = createStreetNode(devCenter[0] - startPtsDxDz,
				devCenter[1]);
		CEStreetNode n2 = createStreetNode(devCenter[0] + startPtsDxDz,
				devCenter[1]);
		createDevInfo(n1, true, false);
		createDevInfo(n2, true, false);

		// create segment
		CEStreetSegment seg = createStreetSegment(n1, n2, null);

		segments.add(seg);
		segmentAdded(seg);
	}

	protected final CEStreetNode sampleNode() {
		// sample node container
		if (quarterSubdiv != null) {
			// sample from quarter subdiv node
			CEStreetNode q = quarterSubdiv.getNode(node2seg, mapNodeDevInfo);
			if (q != null)
				return q;
			// dev end!
			quarterSubdiv = null;
			return null;
		}

		if (devNodeContainer[0].isEmpty() && devNodeContainer[1].isEmpty()
				&& devNodeContainer[2].isEmpty())
			return null;

		// randomly select node container
		// sample weights
		int mainStreets = mainNodeCount[2];
		int sideStreets = 0;
		for (int i = 3; i < mainNodeCount.length; i++) {
			sideStreets += (i - 2) * mainNodeCount[i];
		}

		// select dev node list
		int list;
		// When there are no side branches yet and no degree-2 nodes, 0 >= 0 holds, so a fresh
		// network always develops from degree-1 ends first.
		if (ADVANCED.STREET_TO_CROSSING_RATIO * sideStreets >= mainStreets) {
			// major streets dominant or small initial seed
			list = 0;
		} else if ((float) mainNodeCount[2]
				/ (float) (mainNodeCount[2] + mainNodeCount[3]) > Math
				.random()) {
			// 1-2 rate dominant
			list = 1;
		} else {
			// 1-3 rate dominant
			list = 2;
		}

		// select any non-empty container
		for (int i = 0; i < 3 & devNodeContainer[list].isEmpty(); i++) {
			list = (list + 1) % 3;
		}

		if (devNodeContainer[list].isEmpty())
			return null;

		// set new development center
		devCenter = vecDevCenters.get((int) (Math.random() * vecDevCenters
				.size()));

		// sample node
		CEStreetNode n;
		float minCenDist = Float.MAX_VALUE;
		CEStreetNode closestNode = null;
		// Best of DEV_CENTER_PREFERENCE random samples by squared distance to the development
		// center; larger values bias growth toward the center. If the preference is 0 no node is
		// sampled and closestNode stays null.
		for (int i = 0; i < ADVANCED.DEV_CENTER_PREFERENCE; i++) {
			n = devNodeContainer[list].sample();

			float centerDist = (float) (Math.pow(
					n.getPosition()[0] - devCenter[0], 2) + Math.pow(
					n.getPosition()[2] - devCenter[1], 2));
			if (centerDist < minCenDist) {
				minCenDist = centerDist;
				closestNode = n;
			}

		}
		n = closestNode;

		assert (n != null);

		// sanity check: node must be in the list matching its degree
		if (node2seg.get(n).size() != list + 1) {
			System.out.println("WARNING: street node in incorrect dev node list!");
			n = null;
		}

		return n;
	}

	protected void adapt(float[] parent, float[] child) {
		if (ELEVATION.ADAPT_TO_ELEVATION) {
			adaptToElevation(parent, child);
		}
		adaptToObstacles(parent, child);

		angleOffset(parent, child);
	}

	private void adaptToElevation(float[] parent, float[] child) {
		// 2d segment length
		float dist = (float) Math.sqrt(Math.pow(parent[0] - child[0], 2)
				+ Math.pow(parent[2] - child[2], 2));

		float height0 = getHeight(parent[0], parent[2]);
		// A zero-length parent-to-child segment divides by zero here; the resulting NaN or
		// infinity fails the <= test and goes to upDownOrAlong.
		float slope = (getHeight(child[0], child[2]) - height0) / dist;

		if (Math.abs(slope) <= ELEVATION.CRITICAL_SLOPE) {
			// streets can be built
			return;
		}

		// just up, down or along
		upDownOrAlong(parent, child, slope);
	}

	protected void adaptToObstacles(float[] parent, float[] child) {
		// compute street orientation
		float dX = child[0] - parent[0];
		float dY = child[2] - parent[2];
		float segLength = (float) Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));
		float dirStreetAngle = (float) Math.atan2(dY, dX);

		// check if street segment hits obstacle map
		float[] temp = new float[2];
		// collisionTest returns true for free positions, so this branch handles a child that lands
		// inside an obstacle. It rotates the segment by up to ±90° in 2° steps, trying both sides
		// at each angle.
		if (!collisionTest(child[0], child[2])) {
			// new node hits obstacle map!

			// search nearest free angle
			float angleStep = (float) (2.0 / 180.0 * Math.PI);
			for (float angle = 0; angle < Math.PI / 2; angle += angleStep) {
				// test both angle directions
				for (int sgn = -1; sgn <= 1; sgn += 2) {
					temp[0] = parent[0]
							+ (float) Math.cos(dirStreetAngle + sgn * angle)
							* segLength;
					temp[1] = parent[2]
							+ (float) Math.sin(dirStreetAngle + sgn * angle)
							* segLength;

					// find angle with preferable direction
					if (collisionTest(temp[0], temp[1])) {
						child[0] = temp[0];
						child[2] = temp[1];
						return;
					}
				}
			}

			// angle can't be corrected, return without position correction,
			// street will most likely crash
			return;
		}

		// look for largest collision free angle
		int minTurn = 0;
		// test angles in 2d clockwise
		temp[0] = parent[0]
				+ (float) Math.cos(dirStreetAngle + (float) (Math.PI / 4.f))
				* segLength;
		temp[1] = parent[2]
				+ (float) Math.sin(dirStreetAngle + (float) (Math.PI / 4.f))
				* segLength;

		// The child is free here. Turning toward the side whose 45° probe is blocked, the loop
		// then searches for the first blocked angle and places the child one step before it,
		// hugging the obstacle. For the first angle this gives -2°.
		if (!collisionTest(temp[0], temp[1])) {
			minTurn = 1;
		} else {
			// test anti-clockwise
			temp[0] = parent[0]
					+ (float) Math.cos(dirStreetAngle - (float) (Math.PI / 4.f))
					* segLength;
			temp[1] = parent[2]
					+ (float) Math.sin(dirStreetAngle - (float) (Math.PI / 4.f))
					* segLength;

			if (!collisionTest(temp[0], temp[1])) {
				minTurn = -1;
			}
		}

		if (minTurn != 0) {
			// check angles every 2 degrees
			float angleStep = (float) (2.f / 180.f * Math.PI);
			for (float angle = 0; angle < Math.PI / 4.f; angle += angleStep) {
				temp[0] = parent[0]
						+ (float) Math.cos(dirStreetAngle + minTurn * angle)
						* segLength;
				temp[1] = parent[2]
						+ (float) Math.sin(dirStreetAngle + minTurn * angle)
						* segLength;
				if (!collisionTest(temp[0], temp[1])) {
					child[0] = parent[0]
							+ (float) Math.cos(dirStreetAngle + minTurn
									* (angle - angleStep))
							* segLength;
					child[2] = parent[2]
							+ (float) Math.sin(dirStreetAngle + minTurn
									* (angle - angleStep))
							* segLength;

					return;
				}
			}
		}
	}

	private void upDownOrAlong(float[] parent, float[] child, float slope) {
		// compute street orientation
		float dX = child[0] - parent[0];
		float dY = child[2] - parent[2];
		float segLength = (float) Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));
		float currentSlope = (getHeight(child[0], child[2]) - getHeight(parent[0], parent[2]))
				/ segLength;

		// determine desired slope
		float desiredSlope;
		// Long segments aim for a flat slope; short ones aim for a steep ±10 in the direction they
		// already climb.
		if (segLength > (BASIC.LENGTH_LONG + BASIC.LENGTH_SHORT) * 0.5f) {
			// minor slope changes for low oscillations
			desiredSlope = 0;
		} else if (currentSlope > 0) {
			// turn up
			desiredSlope = 10.0f;
		} else {
			// turn down
			desiredSlope = -10.0f;
		}

		// build new node at most even street
		float minDeviation = Float.MAX_VALUE;
		float[] bestPos = new float[] { parent[0], parent[2] };
		float dirStreetAngle = (float) Math.atan2(dY, dX);

		// range for street adaptation
		final float angleStep = (float) (2.0 * Math.PI / 180.0);
		float minAngle = dirStreetAngle - (float) Math.toRadians(ELEVATION.MAX_STREET_ADAPTION);
		float maxAngle = dirStreetAngle + (float) Math.toRadians(ELEVATION.MAX_STREET_ADAPTION);
		float[] temp = new float[2];

		// compute slope for different angles
		for (float angle = minAngle; angle < maxAngle; angle += angleStep) {
			// compute slope
			temp[0] = parent[0] + (float) Math.cos(angle) * segLength;
			temp[1] = parent[2] + (float) Math.sin(angle) * segLength;
			float deviation = desiredSlope
					- (getHeight(temp[0], temp[1]) - getHeight(parent[0],
							parent[2])) / segLength;

			// add angle deviation
			deviation = Math.abs(deviation) + Math.abs(dirStreetAngle - angle)
					* 0.1f;

			if (deviation < minDeviation) {
				minDeviation = deviation;
				bestPos = temp.clone();
			}
		}

		child[0] = bestPos[0];
		child[2] = bestPos[1];
	}

	private void angleOffset(float[] parent, float[] child) {

		float angleOffset = (float) Math
				.toRadians(quarterSubdiv == null ? ADVANCED.ANGLE_OFFSET_MAIN
						: ADVANCED.ANGLE_OFFSET_SIDE);
		if (angleOffset == 0.f)
			return;

		// offset angle
		double offsetAngle = Math.atan2(child[2] - parent[2], child[0]
				- parent[0])
				+ angleOffset;
		double segLen = Math.sqrt(Math.pow(child[0] - parent[0], 2)
				+ Math.pow(child[2] - parent[2], 2));

		child[0] = parent[0] + (float) (segLen * Math.cos(offsetAngle));
		child[2] = parent[2] + (float) (segLen * Math.sin(offsetAngle));
	}

	private float getHeight(float x, float z) {
		if (heightMap == null) {
			// no height map available -> full flat
			return model.getOrigin().wc2renderY(0);
		} else {
			Double h = heightMap.getFunctionAttribute()
					.getFloatAttribute("elevation", heightMap, x, z);
			// Missing elevation samples are taken as 0 in render space without origin conversion,
			// unlike the no-map case.
			return h == null ? 0 : model.getOrigin().wc2renderY(h.floatValue());
		}
	}

	protected CEStreetNode createStreetNode(float x, float z) {
		// create new node
		return GraphOperations.createNode(model, x, getHeight(x, z), z, "Node");
	}

	protected void createDevInfo(CEStreetNode node, boolean mainNode,
			boolean finished) {
		// value node
		NodeDevInfo devInfo = new NodeDevInfo();
		devInfo.mainNode = mainNode;
		devInfo.numDevTries = finished ? MAX_NUM_DEV_TRIES : 0;
		mapNodeDevInfo.put(node, devInfo);
	}

	protected CEStreetSegment createStreetSegment(CEStreetNode parent,
			CEStreetNode newNode,
			List<CEStreetSegment> tmpParentStreetSegAppender) {
		CEStreetSegment newSeg;

		if (tmpParentStreetSegAppender != null
				&& tmpParentStreetSegAppender.size() == 1) {
			// continue the parent's street: inherit road type and attributes

			// set road type
			CEStreetSegment.RoadType rt;
			try {
				String strType = attributeMap.getStringVal(
						tmpParentStreetSegAppender.get(0), "type");
				// Inherits the parent segment's type; an absent or unparsable type falls back to
				// MAJOR outside and MINOR inside a subdivision.
				rt = strType == null ? quarterSubdiv == null ? CEStreetSegment.RoadType.MAJOR
						: CEStreetSegment.RoadType.MINOR
						: CEStreetSegment.RoadType.valueOf(strType);
			} catch (Exception e) {
				rt = quarterSubdiv == null ? CEStreetSegment.RoadType.MAJOR
						: CEStreetSegment.RoadType.MINOR;
			}

			// create segment
			newSeg = GraphOperations.createSegment(model, parent, newNode,
					rt.getLabel());

			// set attributes
			attributeMap.copy(tmpParentStreetSegAppender.get(0).getUUID(),
					newSeg.getUUID());

			// increment creation step
			attributeMap.putNoUpdate(newSeg, "creationStep", creationStep++);
		} else {
			// create completely new segment

			// set road type
			CEStreetSegment.RoadType rt = quarterSubdiv == null ? CEStreetSegment.RoadType.MAJOR
					: CEStreetSegment.RoadType.MINOR;

			// create segment
			newSeg = GraphOperations.createSegment(model, parent, newNode,
					rt.getLabel());

			// set attributes

			// set num lanes, street width and sidewalk width for initial street
			// seg
			float streetWidth;
			float leftSidewalkWidth;
			float rightSidewalkWidth;

			float numLanesMinVal = quarterSubdiv == null ? STREET.MAIN_STREET_MIN_LANES
					: STREET.SIDE_STREET_MIN_LANES;
			float numLanesMaxVal = quarterSubdiv == null ? STREET.MAIN_STREET_MAX_LANES
					: STREET.SIDE_STREET_MAX_LANES;
			float sideWalkAvgVal = quarterSubdiv == null ? STREET.MAIN_STREET_SIDEWALK_AVG
					: STREET.SIDE_STREET_SIDEWALK_AVG;
			float sideWalkDevVal = quarterSubdiv == null ? STREET.MAIN_STREET_SIDEWALK_DEV
					: STREET.SIDE_STREET_SIDEWALK_DEV;

			// determine #lanes
			float numLanes = numLanesMinVal
					+ Math.round(Math.random()
							* (numLanesMaxVal - numLanesMinVal));
			// street width default width for each lane (line on street between
			// directions not considered)
			float laneWidth = GraphOperations.DEFAULT_STREET_LANE_WIDTH;
			streetWidth = numLanes * laneWidth;
			// sidewalk width
			leftSidewalkWidth = sideWalkAvgVal - sideWalkDevVal + 2.f
					* (float) Math.random() * sideWalkDevVal;
			rightSidewalkWidth = sideWalkAvgVal - sideWalkDevVal + 2.f
					* (float) Math.random() * sideWalkDevVal;

			// store attributes (not via update facilities of CEModelUtilities)
			attributeMap.putNoUpdate(newSeg, "type", rt.name());
			attributeMap.putNoUpdate(newSeg, "/ce/street/streetWidth",
					streetWidth);
			attributeMap.putNoUpdate(newSeg, "/ce/street/sidewalkWidthLeft",
					leftSidewalkWidth);
			attributeMap.putNoUpdate(newSeg, "/ce/street/sidewalkWidthRight",
					rightSidewalkWidth);

			// initialize source
			attributeMap.putNoUpdate(newSeg, "creationStep", creationStep++);
			CEModelUtilities.setAttributeSourceNoUpdate(newSeg,
					"/ce/street/streetWidth",
					CEObjectAttributeMap.USER_UUID, attributeMap);
			CEModelUtilities.setAttributeSourceNoUpdate(newSeg,
					"/ce/street/sidewalkWidthLeft",
					CEObjectAttributeMap.USER_UUID, attributeMap);
			CEModelUtilities.setAttributeSourceNoUpdate(newSeg,
					"/ce/street/sidewalkWidthRight",
					CEObjectAttributeMap.USER_UUID, attributeMap);
		}

		return newSeg;
	}

	public void replaceIntSegment(CEStreetSegment intSeg, CEStreetNode newNode) {

		// set road type
		CEStreetSegment.RoadType rt = null;
		try {
			String strType = attributeMap.getStringVal(intSeg, "type");
			if (strType == null)
				rt = quarterSubdiv == null ? CEStreetSegment.RoadType.MAJOR
						: CEStreetSegment.RoadType.MINOR;
			else
				rt = Enum.valueOf(CEStreetSegment.RoadType.class, strType);
		} catch (Exception e) {
			rt = quarterSubdiv == null ? CEStreetSegment.RoadType.MAJOR
					: CEStreetSegment.RoadType.MINOR;
		}

		// replace old segment with new segment
		CEStreetSegment seg1 = GraphOperations.createSegment(model, intSeg
				.getNode0(), newNode, rt.getLabel());
		CEStreetSegment seg2 = GraphOperations.createSegment(model, newNode,
				intSeg.getNode1(), rt.getLabel());

		// copy attributes
		attributeMap.copy(intSeg.getUUID(), seg1.getUUID());
		attributeMap.copy(intSeg.getUUID(), seg2.getUUID());

		// remove old
		segments.remove(intSeg);
		segmentRemoved(intSeg);

		// add new
		segments.add(seg1);
		segmentAdded(seg1);
		segments.add(seg2);
		segmentAdded(seg2);

	}

	@SuppressWarnings("unused")
	public void end(CEStreetNode newNode) {
		// hook for subclasses
	}

	protected final boolean legalNode(CEStreetNode node, CEStreetSegment intSeg) {
		float[] pos = node.getPosition();

		// minimum node test
		if (GraphAlgorithms.snapNode(pos, MIN_NODE_DIST, octree) != null)
			return false;

		// check if node is not too close to a street
		tmpBB.reset();
		tmpBB.add(pos);
		for (int i = 0; i < 3; i++) {
			// ext holds min x,y,z then max x,y,z; this grows the box by MIN_NODE_SEGMENT_DIST on
			// every side for the octree query.
			tmpBB.ext[i] -= MIN_NODE_SEGMENT_DIST;
			tmpBB.ext[3 + i] += MIN_NODE_SEGMENT_DIST;
		}
		Collection<IC3DObject> col = octree.getPotentialIntersection(tmpBB);
		boolean[] lotContained = new boolean[1];
		// test precise
		for (IC3DObject o : col) {
			// The segment being split is excluded since the node lies on it by construction.
			if (o instanceof CEStreetSegment && o != intSeg) {
				float dist = ((CEStreetSegment) o).distance2d(pos,
						lotContained);
				if (lotContained[0] && dist < MIN_NODE_SEGMENT_DIST) {
					return false;
				}
			}
		}

		if (!collisionTest(pos[0], pos[2])) {
			return false;
		}

		return true;
	}

	protected boolean collisionTest(float x, float z) {
		// obstacle map test
		if (obstacleMap != null) {
			Boolean obs = obstacleMap.getFunctionAttribute()
					.getBooleanAttribute("obstacle", obstacleMap, x, z);
			// A missing obstacle value is treated as blocked, so positions outside the obstacle
			// map are never free.
			if (obs == null || obs == true) {
				// no obstacle value or obstacle: position is blocked
				return false;
			}
		}

		return true;
	}

	protected final boolean legalSegment(CEStreetSegment segment,
			CEStreetNode parent, CEStreetNode newNode, boolean connectedNode,
			CEStreetSegment intSeg) {
		// no zero-length streets
		if (!nullSegmentTest(segment))
			return false;

		// test for main/side angles
		if (!anglesTest(segment, intSeg)) {
			return false;
		}

		// minimum distance to other segments
		if (!minDistanceTest(segment)) {
			return false;
		}

		// slope test
		if (ELEVATION.ADAPT_TO_ELEVATION && !slopeTest(segment)) {
			return false;
		}

		// intersection test
		if (!intersectionTest(segment, intSeg)) {
			return false;
		}

		if (quarterSubdiv != null) {
			/*-
			 * quarter subdivision mode
			 */
			if (!subDivModeTest(segment, parent, newNode, connectedNode, intSeg)) {
				return false;
			}
		} else {
			/*-
			 * normal (organic) mode
			 */
			if (!normalModeTest(segment, connectedNode, intSeg)) {
				return false;
			}
		}

		return true;
	}

	private boolean nullSegmentTest(CEStreetSegment segment) {
		if (segment.getNode0() == segment.getNode1())
			return false;
		// Rejects a segment duplicating an existing connection between the same two nodes.
		for (CEStreetSegment seg : node2seg.get(segment.getNode0()))
			if (seg.getNode1() == segment.getNode1()
					|| seg.getNode0() == segment.getNode1())
				return false;
		return true;
	}

	private boolean anglesTest(CEStreetSegment segment, CEStreetSegment intSeg) {
		for (CEStreetSegment seg : node2seg.get(segment.getNode0())) {
			if (seg != segment && seg.getNodeAngle2d(segment) < MIN_ANGLE_RAD) {
				return false;
			}
		}
		List<CEStreetSegment> tmpParentStreetSegment1 = node2seg.get(segment
				.getNode1());
		if (tmpParentStreetSegment1 != null) {
			for (CEStreetSegment seg : tmpParentStreetSegment1) {
				if (seg != segment && seg.getNodeAngle2d(segment) < MIN_ANGLE_RAD) {
					return false;
				}
			}
		}
		if (intSeg != null && intSeg.getAngleBetween2d(segment) < MIN_ANGLE_RAD) {
			return false;
		}
		return true;
	}

	private final boolean minDistanceTest(CEStreetSegment segment) {
		// minimum segment distance test
		if (GraphAlgorithms
				.snapSegment(segment.getNode0().getPosition(), segment
						.getNode1().getPosition(), MIN_NODE_SEGMENT_DIST,
						octree) != null) {
			return false;
		}
		return true;
	}

	private final boolean slopeTest(CEStreetSegment segment) {
		// slope test

		float pos0[] = segment.getNode0().getPosition();
		float pos1[] = segment.getNode1().getPosition();
		float dist = (float) Math.sqrt(Math.pow(pos0[0] - pos1[0], 2)
				+ Math.pow(pos0[2] - pos1[2], 2));
		float slope = (getHeight(pos1[0], pos1[2]) - getHeight(pos0[0],
				pos0[2]))
				/ dist;

		if (!(Math.abs(slope) <= ELEVATION.MAX_SLOPE))
			return false;

		return true;
	}

	private final boolean intersectionTest(CEStreetSegment segment,
			CEStreetSegment intSeg) {

		// intersect edge/node
		tmpPolyline[0] = segment.getNode0().getPosition();
		tmpPolyline[1] = segment.getNode1().getPosition();

		tmpIntSegments.clear();
		tmpIntPoints.clear();

		// remove current intersection segment from octree (may cause an intersection due
		// to fp imprecision), add it later again
		if (intSeg != null) {
			// The new segment ends on intSeg, so intSeg must be excluded or it would always be
			// reported as a crossing; the segment is restored afterwards even when the
			// intersection throws.
			octree.removeAll(Collections.singleton(intSeg));
		}

		// no snapping will be activated here
		try {
			GraphAlgorithms.intersect(null, tmpPolyline, 2, 0.0f,
					Float.MAX_VALUE, octree, node2seg, tmpIntSegments,
					tmpIntPoints, false, GraphAlgorithms.CubicType.OFFSET);
		} catch (GraphAlgorithms.TooManySegmentsCrossingException e) {
			Activator
					.getDefault()
					.log
					.severe(
							"1  streets contain too many crossings, run cleanup tool manually or in importer");
			tmpIntSegments.clear();
			tmpIntPoints.clear();
		}

		// re-add to octree as it was temporary removed
		if (intSeg != null) {
			octree.addAll(Collections.singleton(intSeg));
		}

		return tmpIntSegments.isEmpty();
	}

	private final boolean subDivModeTest(CEStreetSegment segment,
			CEStreetNode parent, CEStreetNode newNode, boolean connectedNode,
			CEStreetSegment intSeg) {
		if (quarterSubdiv.isOnBorder(parent)) {
			float[] childPos = new float[2];
			childPos[0] = intSeg == null ? newNode.getPosition()[0] : intSeg
					.getNode0().getPosition()[0];
			childPos[1] = intSeg == null ? newNode.getPosition()[2] : intSeg
					.getNode0().getPosition()[2];
			if (!quarterSubdiv.inside(childPos))
				return false;
		}

		// Main-street growth inside a subdivision must stay on main nodes so the traversal follows
		// main streets only.
		if (mapNodeDevInfo.get(parent).mainNode) {
			// to make DFS work straight-forward, don't connect to
			// side streets
			if (connectedNode
					&& !mapNodeDevInfo.get(newNode).mainNode)
				return false;
			if (intSeg != null
					&& (!mapNodeDevInfo.get(intSeg.getNode0()).mainNode || !mapNodeDevInfo
							.get(intSeg.getNode1()).mainNode))
				return false;
		}
		return true;
	}

	private final boolean normalModeTest(CEStreetSegment segment,
			boolean connectedNode, CEStreetSegment intSeg) {
		// continues growth, prefer major cross sections over minor
		if (quarterSubdiv != null)
			return true;

		if (intSeg != null) {
			if (intSeg.getRoadType(attributeMap) == CEStreetSegment.RoadType.MINOR)
				return false;
		} else if (connectedNode) {
			// street connects to main street?
			boolean isMain = false;
			for (CEStreetSegment seg : node2seg.get(segment.getNode1()))
				if (seg.getRoadType(attributeMap) == CEStreetSegment.RoadType.MAJOR) {
					isMain = true;
					break;
				}
			if (!isMain)
				return false;
		} else {
			// test against existing streets if main seg is near
			float distCheck = BASIC.LENGTH_LONG * BASIC.LENGTH_LONG;
			CEStreetNode nearNode = null;
			float[] pos = segment.getNode1().getPosition();
			C3DBoundingBox bb = new C3DBoundingBox(pos);
			for (int i = 0; i < 3; i++) {
				bb.ext[i] -= BASIC.LENGTH_LONG;
				bb.ext[3 + i] += BASIC.LENGTH_LONG;
			}
			Collection<IC3DIntersectableObject> col = octree
					.getPotentialIntersection(bb);
			for (IC3DIntersectableObject obj : col) {
				if (obj instanceof CEStreetSegment) {
					CEStreetNode[] aNodes = ((CEStreetSegment) obj).getNodes();
					for (CEStreetNode node : aNodes) {
						if (node != segment.getNode0()
								&& node != segment.getNode1()) {
							float dist = dist2ofFloat3(node.getPosition(), pos);
							if (dist < distCheck) {
								distCheck = dist;
								nearNode = node;
							}
						}
					}
				}
			}

			if (nearNode != null) {
				boolean isMain = false;
				for (CEStreetSegment seg : node2seg.get(nearNode))
					if (seg.getRoadType(attributeMap) == CEStreetSegment.RoadType.MAJOR) {
						isMain = true;
						break;
					}
				if (!isMain)
					return false;
			}
		}
		return true;
	}

	protected void nodeDevFault(CEStreetNode node) {
		// get dev info
		NodeDevInfo devInfo = mapNodeDevInfo.get(node);

		// In a subdivision, a failing main or already-retried node advances the subdivision;
		// otherwise tries are counted and the node leaves its container at MAX_NUM_DEV_TRIES.
		if ((quarterSubdiv != null && (devInfo.mainNode || devInfo.numDevTries != 0))) {
			quarterSubdiv.next();
		} else {

			// value failed block
			if (++devInfo.numDevTries >= MAX_NUM_DEV_TRIES) {
				int index = node2seg.get(node).size() - 1;
				// remove from development array
				devNodeContainer[index].remove(node);
			}
		}
	}

	public QuarterSubdivision<CEStreetSegment, CEStreetNode> startQuarterSubdiv(
			CEStreetSegment seg) {
		// try extracting outside loop around entry point
		ArrayList<CEStreetNode> outsideLoop0 = StreetDeveloperLoopExtractor
				.extractLoop(seg, node2seg, null, null, true);
		ArrayList<CEStreetNode> outsideLoop1 = StreetDeveloperLoopExtractor
				.extractLoop(seg, node2seg, null, null, false);

		ArrayList<CEStreetNode> outsideLoop;

		// choose larger outside loop
		if (outsideLoop0 != null && outsideLoop1 != null) {
			// On equal sizes the second loop is chosen.
			outsideLoop = outsideLoop0.size() > outsideLoop1.size() ? outsideLoop0
					: outsideLoop1;
		} else if (outsideLoop0 != null) {
			outsideLoop = outsideLoop0;
		} else if (outsideLoop1 != null) {
			outsideLoop = outsideLoop1;
		} else {
			return null;
		}

		// look for main road in outside loop
		boolean noMainRoad = true;
		for (CEStreetNode node : outsideLoop) {
			if (mapNodeDevInfo.get(node).mainNode) {
				noMainRoad = false;
				break;
			}
		}

		if (noMainRoad) {
			// only minor roads, forbid this
			return null;
		}

		// create quarter subdiv if all signs are positive
		QuarterSubdivision<CEStreetSegment, CEStreetNode> q = new QuarterSubdivision<CEStreetSegment, CEStreetNode>(
				new ArrayList<CEStreetNode>(outsideLoop), false);

		// init with current development center
		q.init(devCenter);

		return q;
	}

	public QuarterSubdivision<CEStreetSegment, CEStreetNode> startOutsideQuarterSubdiv() {
		// try extracting outside loop around entry point
		ArrayList<CEStreetNode> outsideLoop = new ArrayList<CEStreetNode>();

		// collect all outside nodes
		for (int i = 0; i < 3; i++) {
			devNodeContainer[i].getAll(outsideLoop);
		}

		// check if there is at least one main road
		boolean noMainRoad = true;
		for (CEStreetNode outsideNode : outsideLoop) {
			if (mapNodeDevInfo.get(outsideNode).mainNode) {
				noMainRoad = false;
				break;
			}
		}

		// The outside subdivision is allowed only when every remaining development node is a side
		// node.
		if (!noMainRoad) {
			// outside subdivision only when no main road is left
			return null;
		}

		QuarterSubdivision<CEStreetSegment, CEStreetNode> q = new QuarterSubdivision<CEStreetSegment, CEStreetNode>(
				outsideLoop, true);

		// init quarter subdiv
		q.init(devCenter);

		return q;
	}

	public void segmentAdded(CEStreetSegment seg) {
		for (CEStreetNode node : seg.getNodes()) {
			NodeDevInfo devInfo = mapNodeDevInfo.get(node);
			List<CEStreetSegment> strNodeSeg = node2seg.get(node);
			boolean finished = devInfo.numDevTries >= MAX_NUM_DEV_TRIES;
			// While a subdivision runs, nodes are handed to it instead of the degree containers.
			if (strNodeSeg == null) {
				// first segment connected to node: subdiv entry point

				if (quarterSubdiv != null && !finished) {
					quarterSubdiv.insertNode(node);
				}
				strNodeSeg = new ArrayList<CEStreetSegment>();
				node2seg.put(node, strNodeSeg);
				strNodeSeg.add(seg);
			} else {
				// add segment to node
				int index = strNodeSeg.size() - 1;
				if (index != -1 && index < 3
						&& devNodeContainer[index].contains(node)) {
					// remove node from old dev node list
					devNodeContainer[index].remove(node);
				}
				strNodeSeg.add(seg);
			}

			// inc degree
			int degree = strNodeSeg.size();

			// do not add finished nodes to dev containers
			if (quarterSubdiv == null) {
				int index = degree - 1;
				if (index < 3 && !finished) {
					// add to development node list if less than four segments
					// are connected and the node is not finished
					devNodeContainer[index].add(node);
					// remove dev attempts counter
					devInfo.numDevTries = 0;
				}
			}
			// mainNodeCount[d] counts nodes of degree d; moving a node from degree d-1 to d shifts
			// one count up. Index 0 is never decremented, so a node gaining its first segment only
			// adds to slot 1. Degrees of 10 or more are not tracked.
			if (quarterSubdiv == null && degree < 10) {
				// update main/side distribution
				mainNodeCount[degree]++;
				if (degree - 1 != 0)
					mainNodeCount[degree - 1]--;
			}
		}

		// set center cubic
		seg.setOffsetCubic(ccf.create(seg).offsetCubic);

		// add to octree
		octree.addAll(Collections.singleton(seg));
	}

	public void segmentRemoved(CEStreetSegment seg) {
		for (CEStreetNode node : seg.getNodes()) {

			// get associated info
			NodeDevInfo devInfo = mapNodeDevInfo.get(node);

			List<CEStreetSegment> strNodeSeg = node2seg.get(node);

			// get node associated segments count
			int degree = strNodeSeg.size();

			// check if node was finished
			if (devInfo.numDevTries < MAX_NUM_DEV_TRIES) {

				// deassociate from current dev node list
				int oldIndex = degree - 1;
				if (oldIndex < 3 && devNodeContainer[oldIndex].contains(node)) {
					// remove node from old dev node list
					devNodeContainer[oldIndex].remove(node);
				}

				// associate with new dev node list
				int newIndex = oldIndex - 1;

				// move node to the list for one segment less
				if (newIndex != -1 && newIndex < 3) {
					devNodeContainer[newIndex].add(node);
					// reset development tries counter, so that node is counted
					// as unfinished
					devInfo.numDevTries = 0;
				}
			}

			// remove from main count set
			if (quarterSubdiv == null && degree < 10) {
				// Mirror of segmentAdded: the node drops from degree d to d-1. The segment itself
				// is removed from the node's list only afterwards, so degree here is still the
				// count before removal.
				mainNodeCount[degree]--;
				if (degree - 1 != 0)
					mainNodeCount[degree - 1]++;
			}

			// remove node/segment association
			strNodeSeg.remove(seg);
		}

		// remove from octree
		octree.removeAll(Collections.singleton(seg));
	}

	enum DeveloperResult {
		STREET_ADDED, QUARTER_SUBDIV_END, COULDNT_ADD, FAILED
	}
}
