package com.talmetra.cestreet.algos;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cestreet.Activator;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.GraphOperations;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.StreetGlobals;
import com.talmetra.ceui.tools.handles.CurveHandleOperations;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.SortedFloatMap;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.math.Cubic3D;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.Vector3Df;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Every method here shares the static scratch fields below, so none of them may run concurrently
 * or re-enter another method of this class.
 */
@SuppressWarnings("unchecked")
public final class GraphAlgorithms {
	
	/**
	 * Additional tolerance when receiving results from the octree for cutting the bounding box
	 */
	private static final float BOUNDING_BOX_MARGIN = 0.001f;

	/**
	 * Stores intermediate bounding box
	 */
	private static final C3DBoundingBox bbI = new C3DBoundingBox();
	
	/**
	 * Stores temporary polyline
	 */
	private static final float[][] tmpPolyline2 = new float[TransitionUtilities.MAX_NUM_POINTS][3];
	
	/**
	 * Stores temporary 2d result from polyline intersections
	 */
	private static final StreetGeometryUtilities.PolylinePolyline2DResult tmpResult = new StreetGeometryUtilities.PolylinePolyline2DResult();
	
	/**
	 * Warn if more intersections exist
	 */
	public static final String BUSY_OCTREE_WARNING = " streets contain too many crossings, run cleanup tool manually or in importer";

	/**
	 * Temporary vector used for extending polylines
	 */
	private static final Vector3Df tmpV = new Vector3Df();

	/**
	 * Stores temporary polyline of the segment being cut
	 */
	private static final float[][] tmpPolyline = new float[TransitionUtilities.MAX_NUM_POINTS][3];

	/**
	 * Temporary position used for snapping onto cubics
	 */
	private static final Vector3Df tmpPos = new Vector3Df();

	/**
	 * Stores temporary bounding box for node queries
	 */
	private static final C3DBoundingBox tmpBB = new C3DBoundingBox();

	/**
	 * Cut segment against the others
	 * @param segment		source cut segemnt
	 * @param polyline		polyline
	 * @param polylineSize	size of the polyline
	 * @param extension		amount of extension to add at end points
	 * @param verticalTolerance maximum height difference between two segments for them to be considered at the same height
	 * @param octree		octree
	 * @param nodeSegments	map nodes to segments
	 * @param segmentHits 	result from intersection with segments
	 * @param pointHits		result from intersection with points
	 * @param useVariant	if true, only segments with a mergeable variant are tested
	 * @throws TooManySegmentsCrossingException if the octree returns too many candidates
	 * @param cubicType 	cubic used to sample the other segments
	 */
	public static void intersect(CEStreetSegment segment, float[][] polyline, int polylineSize, float extension, float verticalTolerance,
			C3DObjectSet octree, Map<CEStreetNode, List<CEStreetSegment>> nodeSegments, SortedFloatMap<CEStreetSegment> segmentHits,
			SortedFloatMap<StreetGeometryUtilities.TwoPoints> pointHits, boolean useVariant, CubicType cubicType) throws TooManySegmentsCrossingException {

		//find bounding box for the polyline
		bbI.reset();
		for (int s = 0; s < polylineSize; s++)
			bbI.add(polyline[s]);
		
		//find potential intersections in octree
		bbI.ext[0] -= extension + BOUNDING_BOX_MARGIN;
		bbI.ext[1] -= verticalTolerance + BOUNDING_BOX_MARGIN;
		bbI.ext[2] -= extension + BOUNDING_BOX_MARGIN;
		bbI.ext[3] += extension + BOUNDING_BOX_MARGIN;
		bbI.ext[4] += verticalTolerance + BOUNDING_BOX_MARGIN;
		bbI.ext[5] += extension + BOUNDING_BOX_MARGIN;
		Collection<IC3DObject> res = octree.getPotentialIntersection(bbI);
		
		// Past 400 candidates the pairwise test is considered too costly. The caller counts the
		// failure and leaves this segment uncut.
		if (res.size() > 400)
			throw new TooManySegmentsCrossingException();
		
		//find the variant of the source segment to compare the newly generated ones with
		long variant = 0;
		if (useVariant && segment != null)
			variant = segment.getVariant();

		//test all segments that might be intersected
		for (IC3DObject object : res) {
			if (object instanceof CEStreetSegment && segment != object) {
				CEStreetSegment other = (CEStreetSegment) object;

				//test variants
				if (useVariant && !shouldMerge(variant, other.getVariant()))
					continue;

				//find segments overlapping xz range
				CEStreetNode node0 = other.getNode0();
				CEStreetNode node1 = other.getNode1();
				// Only candidates whose two nodes both appear in nodeSegments are tested, which
				// keeps segments outside the processed set out.
				if (nodeSegments.containsKey(node0) && nodeSegments.containsKey(node1)) {
					// Only dead-end nodes, those with exactly one segment, are extended, so
					// dangling ends can reach a nearby street.
					float node0Ext = nodeSegments.get(node0).size() == 1 ? extension : 0;
					float node1Ext = nodeSegments.get(node1).size() == 1 ? extension : 0;

					//extract polyline but extend, if needed
					int polylineSize2 = segment2Polyline(other, node0Ext, node1Ext, tmpPolyline2, cubicType);
					if (polylineSize2 == -1)
						continue;
					
					//test for intersections
					StreetGeometryUtilities.polylinePolyline2D(polyline, polylineSize, tmpPolyline2, polylineSize2, 2, tmpResult);
					// Keys are fractional positions along the source polyline. A later candidate
					// that hits at the same key replaces the earlier entry.
					for (float f : tmpResult.points.keySet()) {
						//check if height difference is low enough
						StreetGeometryUtilities.TwoPoints points = tmpResult.points.get(f);
						// The intersection is computed in 2D, so hits whose heights differ by
						// verticalTolerance or more are dropped. This keeps bridges and
						// underpasses apart.
						if (Math.abs(points.pointA[1] - points.pointB[1]) < verticalTolerance) {
							segmentHits.put(f, other);
							pointHits.put(f, tmpResult.points.get(f));
						}
					}
					// tmpResult is shared scratch space, so it has to be emptied before the next
					// candidate.
					tmpResult.points.clear();
				}
			}
		}
	}

	/**
	 * Sample the segment into a polyline, extended at the end points if needed
	 * @param segment
	 * @param node0Ext 	extension at the start node
	 * @param node1Ext 	extension at the end node
	 * @param polyline	receives the points
	 * @param cubicType 
	 * @return number of points written, or -1 if the cubic could not be computed
	 */
	public static int segment2Polyline(CEStreetSegment segment, float node0Ext, float node1Ext, float[][] polyline, CubicType cubicType) {
		// The fast path applies only when the shapes are valid, both handles are straight and both
		// nodes are at the same height. In that case two node positions describe the segment
		// exactly, and no cubic sampling is needed.
		if (!(segment.hasInvalidShapes() || (segment.getCurveHandleState(true) == CEGraphEdge.CurveHandleState.STRAIGHT && segment.getCurveHandleState(false) == CEGraphEdge.CurveHandleState.STRAIGHT
				&& segment.getNode0().getPosition()[1] == segment.getNode1().getPosition()[1]))) {
				int ct = cubicType == CubicType.CENTER ? StreetGlobals.compCenterCubicFull(segment, tmpCubic) : StreetGlobals.compOffsetCubicFull(segment, tmpCubic);
				if (ct == -1) {
					return -1;
				}
				// At least two samples are needed, because the end extension reads tmpCubic[ct-2].
				assert ct >= 2;
				
				int out = 0;
				
				//extend at the beginning, if needed
				if (node0Ext > 0) {
					// The start is extended backwards along the direction from sample 1 to sample
					// 0, by node0Ext world units. Each extension adds one point, so the result is
					// at most ct+2 points.
					tmpCubic[0].sub(tmpCubic[1], tmpV);
					tmpV.normalize();
					tmpV.mulEq(node0Ext);
					tmpV.add(tmpCubic[0], tmpV);
					tmpV.toArray(polyline[out++], 0);
				}
				
				//sample cubic
				for (int i = 0; i < ct; i++)
					tmpCubic[i].toArray(polyline[out++], 0);
				
				//extend at the end, if needed
				if (node1Ext > 0) {
					tmpCubic[ct - 1].sub(tmpCubic[ct - 2], tmpV);
					tmpV.normalize();
					tmpV.mulEq(node1Ext);
					tmpV.add(tmpCubic[ct - 1], tmpV);
					tmpV.toArray(polyline[out++], 0);
				}
				return out;
		}
		else {	// straight curve is simplified into a line
			Vector3Df v0;
			Vector3Df v1;
			if (cubicType == CubicType.CENTER) {
				v0 = new Vector3Df(segment.getNode0().getPosition());
				v1 = new Vector3Df(segment.getNode1().getPosition());
			}
			else{
				// The offset center can be absent. In that case the node position is used instead,
				// copied so the node's array is not aliased.
				v0 = segment.getNode0().getOffsetCenter();
				if (v0 == null)
					v0 = new Vector3Df(segment.getNode0().getPosition());
				v1 = segment.getNode1().getOffsetCenter();
				if (v1 == null)
					v1 = new Vector3Df(segment.getNode1().getPosition());
			}
			v0.toArray(polyline[0], 0);
			v1.toArray(polyline[1], 0);
			return 2;
		}
	}
	
	/**
	 * Temporary cubic used for various calculation
	 */
	private static final Vector3Df[] tmpCubic = TransitionUtilities.allocateVec256();

	/**
	 * Cut all segments in the list
	 * @param segments
	 * @param nodeSegments
	 * @param result
	 * @param extension 	amount of extension to add at dead-end nodes
	 * @param verticalTolerance 	maximum height difference for an intersection
	 * @param useVariants 	if true, segments are only trimmed to the outermost hits instead of being split
	 * @param priorities	priorities of the segments, copied to the new segments
	 * @param entireSegsToParent 	receives the source of each new node and segment
	 * @param ccFactory		creates the geometry of segments without an offset cubic
	 */
	public static void intersectSegments(CEStreetSegment[] segments, Map<CEStreetNode, List<CEStreetSegment>> nodeSegments, 
			GraphAlgoResult result, float extension, float verticalTolerance, boolean useVariants, 
			Map<CEStreetSegment, Float> priorities, Map<IAttributeObject,IAttributeObject> entireSegsToParent,
			GraphCleanupState.CenterCubicFactory ccFactory, IProgressMonitor monitor) {
		
		// Offset cubics must exist before the octree is built and before any splitting, because
		// createSegmentsForNodes reads getOffsetCubic.
		for (CEStreetSegment cs : segments) {
			if (cs.getOffsetCubic() == null) {
				cs.setOffsetCubic(ccFactory.create(cs).offsetCubic);
			}
		}
		
		//create octree
		C3DObjectSet octree = new C3DObjectSet();
		// The octree keeps the original segments throughout, so segments created by earlier splits
		// are never tested as cutters.
		octree.addAll(Arrays.asList(segments));
		
		//prepare intersection functions
		SortedFloatMap<CEStreetSegment> segmentHits = new SortedFloatMap<CEStreetSegment>();
		SortedFloatMap<StreetGeometryUtilities.TwoPoints> pointHits = new SortedFloatMap<StreetGeometryUtilities.TwoPoints>();
		
		//cut all segments and find intersection with the rest of the intersected segments
		int numBusyOctreeErrors = 0;
		for (CEStreetSegment segment : segments) {
			//determine node extensions
			float node0Ext = nodeSegments.get(segment.getNode0()).size() == 1 ? extension : 0;
			float node1Ext = nodeSegments.get(segment.getNode1()).size() == 1 ? extension : 0;
			
			//extract polyline
			int polylineSize = segment2Polyline(segment, node0Ext, node1Ext, tmpPolyline, CubicType.CENTER);
			
			//cut segments
			try {
				intersect(segment, tmpPolyline, polylineSize, extension, verticalTolerance, octree, nodeSegments, segmentHits, pointHits, true, CubicType.CENTER);
			} catch (TooManySegmentsCrossingException e) {
				numBusyOctreeErrors++;
				continue;	//skip the intersection test for this segment
			}
			
			//split the segment at the intersections found
			if (!pointHits.isEmpty()) {
				if (!useVariants) {
					// The node chain is node 0, then every hit in ascending order, then node 1, so
					// k hits produce k+1 segments.
					CEStreetNode[] nodes = new CEStreetNode[pointHits.size() + 2];
					
					nodes[0] = segment.getNode0();
					int nodeIdx = 1;
					// Hit keys are fractional polyline indices. Hits in the first half of the
					// polyline copy attributes from node 0, the rest from node 1. For example,
					// with 8 points, a hit at 2.5 copies from node 0 and a hit at 5.1 copies from
					// node 1.
					int splitIdx = polylineSize / 2;
					for (float f : pointHits.keySet()) {
						CEStreetNode split = createNode(pointHits.get(f).pointA, f < splitIdx ? segment.getNode0() : segment.getNode1(), entireSegsToParent);
						nodes[nodeIdx++] = split;
						result.add(split);
					}
					nodes[nodeIdx++] = segment.getNode1();
					
					CEStreetSegment[] nsegs = new CEStreetSegment[nodes.length - 1];
					createSegmentsForNodes(nsegs, nodes, segment);
					
					for (int i = 0; i < nsegs.length; i++) {
						copyAttributes(segment, nsegs[i], priorities, entireSegsToParent);
						result.add(nsegs[i]);
					}
					// The original segment is removed only after all of its replacements have been
					// added.
					result.remove(segment);
				}
				else {	//trim the segment to the outermost hits, no split
					// With a start extension, polyline index 1 is the original node 0, since index
					// 0 is the extended point.
					pointHits.put(node0Ext > 0 ? 1 : 0, new StreetGeometryUtilities.TwoPoints(segment.getNode0().getPosition().clone()));
					// With an end extension, the original node 1 sits at size-2 and the extended
					// point at size-1.
					pointHits.put(node1Ext > 0 ? polylineSize - 2 : polylineSize - 1, new StreetGeometryUtilities.TwoPoints(segment.getNode1().getPosition().clone()));
					
					// The key set comes as a float array, so the keys are read in
					// ascending polyline order.
					float[] hitIndices = pointHits.keySet();
					// The two endpoint hits were just added at index 1 or 0 and size-2 or size-1.
					// A first key below 1 or a last key above size-2 means a real hit lies on an
					// extension, beyond the original node, so the segment is rebuilt between the
					// outermost hits.
					if (node0Ext > 0 && hitIndices[0] < 1 || node1Ext > 0 && hitIndices[hitIndices.length - 1] > polylineSize - 2) {	//no hit exactly at nodes
						CEStreetNode n0 = createNode(pointHits.get(hitIndices[0]).pointA, segment.getNode0(), entireSegsToParent);
						CEStreetNode n1 = createNode(pointHits.get(hitIndices[hitIndices.length - 1]).pointA, segment.getNode1(), entireSegsToParent);
						CEStreetSegment s = GraphOperations.createSegment(segment.getModel(), n0, n1, segment.getLabel());
						copyAttributes(segment, s, priorities, entireSegsToParent);
						
						result.add(n0);
						result.add(n1);
						result.add(s);
						result.remove(segment);
					}
				}
			}
			
			// The hit maps are reused across segments and must be empty before the next intersect
			// call.
			segmentHits.clear();
			pointHits.clear();

			monitor.worked(1);
		}
		
		// Skipped segments are reported once, as a single count, instead of once per segment.
		if (numBusyOctreeErrors > 0)
			Activator.getDefault().log.severe(numBusyOctreeErrors + BUSY_OCTREE_WARNING);
	}
	
	/** stores pos3d offset cubic results from (force)snapping */
	private static final Vector3Df[] tmpPolyline3 = TransitionUtilities.allocateVec256();
	private static final Vector3Df tmpPos3 = new Vector3Df();

	
	/**
	 * Nodes are processed from the highest priority entry down. Each node absorbs nearby nodes and
	 * splits nearby segments at the closest projection, then everything is merged into the best
	 * entry's node.
	 */
	public static void snapNodesToSegments_toms_version(IdentityHashSet<CEStreetNode> nodes, IdentityHashSet<CEStreetSegment> segments,
			GraphUtilities.GraphContext<CEStreetSegment, CEStreetNode> gc, final GraphAlgoResult result, 
			float maxSnapDist, float verticalTolerance, Map<CEStreetSegment,Float> priorities, Map<IAttributeObject,IAttributeObject> tmpOrig2New, GraphCleanupState.CenterCubicFactory ccFactory, IProgressMonitor monitor) {
				
		for (CEStreetSegment cs : segments) {
			if (cs.getOffsetCubic() == null) {
				cs.setOffsetCubic(ccFactory.create(cs).offsetCubic);
			}
		}
		
		//create octree
		final C3DObjectSet octree = new C3DObjectSet();
		octree.addAll(segments);
		octree.addAll(nodes);

		// A LinkedHashSet keeps the priority order while allowing absorbed nodes to be removed in
		// constant time.
		LinkedHashSet<CEStreetNode> openSet = new LinkedHashSet<CEStreetNode>();
		
		Node2SegEntry[] segsByNode = createSortedEntries(nodes, gc._getNode2Seg(), priorities); 
		for(int i=segsByNode.length-1;i>=0;i--){
			final CEStreetNode node = segsByNode[i].node;
			openSet.add(node);
		}
		
		// interface to update graph data structures
		GraphAlgoResult myresult = new GraphAlgoResult(){

			@Override
			public void add(CEStreetSegment segment) {
				result.add(segment);
				if (segment.getOffsetCubic() == null) {
					segment.setOffsetCubic(ccFactory.create(segment).offsetCubic);
				}
				octree.addAll(Collections.singleton(segment));
			}

			@Override
			public void remove(CEStreetSegment segment) {
				result.remove(segment);
				octree.removeAll(Collections.singleton(segment));
			}

			@Override
			public void add(CEStreetNode node) {
				result.add(node);
			}

			@Override
			public void remove(CEStreetNode node) {
				result.remove(node);
			}};

		while(!openSet.isEmpty()){
			final CEStreetNode node = openSet.iterator().next();
			openSet.remove(node);
		
			final long variant = node.getVariant();

			tmpBB.reset();
			tmpBB.add(node.getPosition());
			tmpBB.ext[0] -= maxSnapDist;
			tmpBB.ext[1] -= verticalTolerance;
			tmpBB.ext[2] -= maxSnapDist;
			tmpBB.ext[3] += maxSnapDist;
			tmpBB.ext[4] += verticalTolerance;
			tmpBB.ext[5] += maxSnapDist;
			
			IdentityHashSet<CEStreetNode> nodesForCurrMerge = new IdentityHashSet<CEStreetNode>();
			nodesForCurrMerge.add(node);

			Node2SegEntry node2segs = new Node2SegEntry(node, gc._getNode2Seg().get(node), priorities);
	
			for(IC3DIntersectableObject o : octree.getPotentialIntersection(tmpBB)){
				
				// Every octree object is cast to AbstractDerivableSource here, so only nodes and
				// segments may be stored in this octree.
				if(o == node || !GraphAlgorithms.shouldMerge(variant, ((AbstractDerivableSource) o).getVariant()))
					continue;
			
				if(o instanceof CEStreetNode){
					CEStreetNode nodeB = (CEStreetNode) o;
			
					float[] posA = nodeB.getPosition();
					float[] posB = node.getPosition();

					float distance2D = GeometryUtilities.distance2D(posA[0], posA[2], posB[0], posB[2]);
					float vertDist = Math.abs(posA[1] - posB[1]);
					
					if(distance2D < maxSnapDist && vertDist < verticalTolerance){
						nodesForCurrMerge.add(nodeB);
						// An absorbed node is taken out of the open set so it is not processed
						// later as a merge center of its own.
						openSet.remove(nodeB);
					}
					
				}else if(o instanceof CEStreetSegment){
					CEStreetSegment seg = (CEStreetSegment) o;
					// Segments already attached to this node are skipped, so a node never splits
					// its own street.
					if(gc._getNode2Seg().get(node).contains(seg))
						continue;
					
					float[] pos = node.getPosition();
					int l = StreetGlobals.compOffsetCubicFull(seg, tmpPolyline3);
					
					// find nearest point on pnt-seg layer 
					float minDistance = Float.MAX_VALUE;
					float[] nearPos = null;
					// Only the closest projection that lies inside a piece and is within both
					// tolerances is kept.
					for(int i=0; i<l-1; i++){
						
						StreetGeometryUtilities.projectOnto3D(new Vector3Df(pos), tmpPolyline3[i], tmpPolyline3[i+1], 0.01f, tmpProjResult);
						
						float distance2D = GeometryUtilities.distance2D(pos[0], pos[2], tmpProjResult.x, tmpProjResult.z);
						float vertDist = Math.abs(pos[1] - tmpProjResult.y);
						
						if(tmpProjResult.distance < minDistance && distance2D < maxSnapDist && vertDist < verticalTolerance && tmpProjResult.isInside()){
							minDistance = tmpProjResult.distance;
							nearPos = new float[] {tmpProjResult.x, tmpProjResult.y, tmpProjResult.z};
						}
						
					}
					
					if (nearPos != null){ 
						
						CEStreetSegment seg1 = seg;
						
						CEStreetNode newNode = createNode(nearPos, seg1.getNode0(), tmpOrig2New);
						CEModel model = newNode.getModel();
						
						// The old segment is removed from the result and the graph context before
						// its replacements are created.
						result.remove(seg1);	
						gc.remove(seg1);
						CEStreetSegment newSeg1 = GraphOperations.createSegment(model, seg1.getNode0(), newNode, seg1.getLabel());
						CEStreetSegment newSeg2 = GraphOperations.createSegment(model, newNode, seg1.getNode1(), seg1.getLabel());

						// split splines
						Cubic3D oldOffsetCubic = seg1.getOffsetCubic().cubic;
						tmpPos3.set(newNode.getPosition());
						// The split parameter on the old offset cubic sets the handles of the two
						// halves, and it is found by snapping with 100 steps.
						float tpos = oldOffsetCubic.snap(tmpPos3, 100);
						
						nodesForCurrMerge.add(newNode);
						
						CurveHandleOperations.setSplitCurveHandles(oldOffsetCubic, tpos, seg1, newSeg1, newSeg2);
					
						result.add(newSeg1);
						result.add(newSeg2);
						result.add(newNode);
						
						tmpOrig2New.put(newSeg1, seg1);
						tmpOrig2New.put(newSeg2, seg1);

						gc.add(newSeg1);
						gc.add(newSeg2);
						
						Node2SegEntry n2s = new Node2SegEntry(newNode, gc._getNode2Seg().get(newNode), priorities, tmpOrig2New);
						// If the new split node ranks higher, it becomes the merge target in place
						// of the current node.
						if(n2s.compareTo(node2segs) > 0){
							node2segs = n2s;
						}

						newSeg1.setOffsetCubic(ccFactory.create(newSeg1).offsetCubic);
	
						newSeg2.setOffsetCubic(ccFactory.create(newSeg2).offsetCubic);
						
						octree.addAll(Collections.singleton(newSeg1));
						octree.addAll(Collections.singleton(newSeg2));
						// The halves replace the original in the octree, so later queries in this
						// same loop can find them.
						octree.removeAll(Collections.singleton(seg1));
						
					}
					
				}
			
			}
			
			IdentityHashSet<CEStreetSegment> segsForCurrentMerge = new IdentityHashSet<CEStreetSegment>();
			
			// The target node is removed so that only the absorbed nodes are rewired and their
			// segments collected.
			nodesForCurrMerge.remove(node2segs.node);
			for(CEStreetNode nod : nodesForCurrMerge)
				segsForCurrentMerge.addAll(gc._getNode2Seg().get(nod));
			

			// Merged elements leave the octree before mergeToPoint, and the wrapper then adds back
			// the rewired segments.
			octree.removeAll(nodesForCurrMerge);
			octree.removeAll(segsForCurrentMerge);
			
			GraphAlgorithms.mergeToPoint(node2segs.node, nodesForCurrMerge, segsForCurrentMerge, gc, myresult, tmpOrig2New);
	
			monitor.worked(1);

		}

	}
	
	/**
	 * Nodes are visited from highest priority down. Each one either snaps to the closest
	 * already-kept node within tolerance or becomes a kept node itself. Segments are then rebuilt
	 * against these replacements, and duplicates and degenerate segments are dropped.
	 */
	public static void mergeSegments(Collection<CEStreetNode> nodes, Iterable<CEStreetSegment> segments, 
			Map<CEStreetNode, List<CEStreetSegment>> nodeSegments, GraphAlgoResult result, float horizontalTolerance,
			Map<CEStreetSegment, Float> priorities,	Map<IAttributeObject, IAttributeObject> entireSegsToParent,
			IProgressMonitor monitor, float verticalTolerance) {
		//define node-segments map sorted by priority
		Node2SegEntry[] node2Segs = createSortedEntries(nodes, nodeSegments, priorities);
		
		//determine tolerance and put node replacement dictionary together
		IdentityHashMap<CEStreetNode, CEStreetNode> replacements = new IdentityHashMap<CEStreetNode, CEStreetNode>();
		C3DObjectSet mergeOctree = new C3DObjectSet();
		for (int iNode2seg = node2Segs.length - 1; iNode2seg >= 0; iNode2seg--) {
			final CEStreetNode node = node2Segs[iNode2seg].node;
			final long variant = node.getVariant();
			
			//find node near enough
			//-----------------------------------------------------
			tmpBB.reset();
			tmpBB.add(node.getPosition());
			tmpBB.ext[0] -= horizontalTolerance;
			tmpBB.ext[1] -= verticalTolerance;
			tmpBB.ext[2] -= horizontalTolerance;
			tmpBB.ext[3] += horizontalTolerance;
			tmpBB.ext[4] += verticalTolerance;
			tmpBB.ext[5] += horizontalTolerance;
			Collection<CEStreetNode> oct = mergeOctree.getPotentialIntersection(tmpBB);
			CEStreetNode closestNode = null;
			// Starting at the tolerance means only nodes strictly closer than horizontalTolerance
			// can be chosen.
			float minDistance = horizontalTolerance;
			for (CEStreetNode n : oct) {
				if (!GraphAlgorithms.shouldMerge(variant, n.getVariant()))
					continue;
				float distance2D = n.distance2D(node);
				float vertDist = Math.abs(n.getPosition()[1] - node.getPosition()[1]);
				if (distance2D < minDistance && vertDist < verticalTolerance) {
					closestNode = n;
					minDistance = distance2D;
				}
			}
			
			if (closestNode != null) {
				replacements.put(node, closestNode);
				result.remove(node);
			}
			else {
				replacements.put(node, node);
				mergeOctree.addAll(Collections.singleton(node));
			}
			
			monitor.worked(1);
		}
		
		//merge segments that are left
		//-----------------------------------------------------
		class MySeg implements Comparable<MySeg> {
			CEStreetNode n0;
			CEStreetNode n1;
			CEStreetSegment seg;
			
			MySeg(CEStreetNode n0, CEStreetNode n1, CEStreetSegment seg) {
				this.n0 = n0;
				this.n1 = n1;
				this.seg = seg;
			}
			
			/**
			 * True when a node was replaced, meaning the segment must be recreated between the new
			 * nodes.
			 */
			boolean hasChanged() {
				return n0 != seg.getNode0() || n1 != seg.getNode1();
			}
			
			@Override
			public int compareTo(MySeg o) {
				if (n0 == o.n0 && n1 == o.n1)
					return 0;
				else if (n0 == o.n1 && n1 == o.n0)
					return 0;
				
				CEStreetNode n0nice = n0.compareTo(n1) == -1 ? n0 : n1;
				CEStreetNode n1nice = o.n0.compareTo(o.n1) == -1 ? o.n0 : o.n1;
				int res = n0nice.compareTo(n1nice);
				if (res != 0)
					return res;
					
				n0nice = n0nice == n0 ? n1 : n0;
				n1nice = n1nice == o.n0 ? o.n1 : o.n0;
				return n0nice.compareTo(n1nice);
			}
			
			@Override
			public boolean equals(Object obj) {
				if (!(obj instanceof MySeg) || compareTo((MySeg) obj) != 0)
					return false;
				else
					return true;
			}
			
			@Override
			public int hashCode() {
				//this hash code is a bit lazy (violates contract of hashCode)
				//but working well enough
				return n0.hashCode();
			}
		}
		TreeSet<MySeg> mySegs = new TreeSet<MySeg>();
		for (CEStreetSegment seg : segments) {
			CEStreetNode n0 = replacements.get(seg.getNode0());
			CEStreetNode n1 = replacements.get(seg.getNode1());
			if (n0 == null)
				n0 = seg.getNode0();
			if (n1 == null)
				n1 = seg.getNode1();
			
			// Segments that collapse to a single node, or that duplicate a pair already kept, are
			// removed.
			if (n0 != n1 && mySegs.add(new MySeg(n0, n1, seg)))
				continue;
			
			result.remove(seg);	//this is duplicate or self-stabbing segment
		}
		
		//commit changes
		for (MySeg seg : mySegs) {
			if (seg.hasChanged()) {
				CEStreetSegment cc = GraphOperations.createSegment(seg.seg.getModel(), seg.n0, seg.n1, seg.seg.getLabel());
				copyCurveHandleState(seg.seg, cc, true);
				copyCurveHandleState(seg.seg, cc, false);
				
				copyAttributes(seg.seg, cc, priorities, entireSegsToParent);	//TODO attributes for 'duplicate' or 'self-stabbing' segments might be changed if their weight is higher
				result.remove(seg.seg);
				result.add(cc);
			}
		}
	}

	/**
	 * copyStart selects which handle is read and copyEnd which handle is written. A straight
	 * handle is not copied.
	 */
	private static void copyCurveHandleState(CEStreetSegment segment, CEStreetSegment cc,
			boolean copyStart, boolean copyEnd) {
		if (segment.getCurveHandleState(copyStart) != CEGraphEdge.CurveHandleState.STRAIGHT)
			cc.setCurveHandleFree(segment.getCurveHandle(null, copyStart), copyEnd);
	}
	
	private static void copyCurveHandleState(CEStreetSegment segment,
			CEStreetSegment cc, boolean copyStart) {
		copyCurveHandleState(segment, cc, copyStart, copyStart);
	}

	private static CEStreetNode createNode(float[] pnt, CEStreetNode acopyFrom,	Map<IAttributeObject, IAttributeObject> entireSegsToParent) {
		CEStreetNode split = GraphOperations.createNode(acopyFrom.getModel(), pnt, I18N.NODE.value());
		entireSegsToParent.put(split, acopyFrom);
		return split;
	}

	private static Node2SegEntry[] createSortedEntries(Collection<CEStreetNode> nodes, Map<CEStreetNode,	List<CEStreetSegment>> nodeSegments, Map<CEStreetSegment, Float> priorities) {
		Node2SegEntry[] node2Segs = new Node2SegEntry[nodes.size()];
		int iNode2Segs = 0;
		for(CEStreetNode node : nodes)
			node2Segs[iNode2Segs++] = new Node2SegEntry(node, nodeSegments.get(node), priorities);
		Arrays.sort(node2Segs);
		return node2Segs;
	}

	/**
	 * Each half of a split segment takes its attributes from whichever has the higher priority:
	 * the split segment, or the segment at node2seg.node leading to the matching end of the split
	 * segment.
	 */
	static void copyAttributes(CEStreetSegment splitSeg, CEStreetSegment ns0, CEStreetSegment ns1, 
			Node2SegEntry node2seg, Map<CEStreetSegment, Float> priorities, Map<IAttributeObject,IAttributeObject> output2Source){
		CEStreetSegment maxSeg0 = null;
		CEStreetSegment maxSeg1 = null;
		for(CEStreetSegment seg : node2seg.segs){
			if(seg.getOtherNode(node2seg.node) == splitSeg.getNode0())
				maxSeg0 = seg;
			if(seg.getOtherNode(node2seg.node) == splitSeg.getNode1())
				maxSeg1 = seg;
		}
		// The split segment must have a priority, because unboxing a missing value throws.
		float p = priorities.get(splitSeg);
		if(maxSeg0 == null || p > priorities.get(maxSeg0))
			maxSeg0 = splitSeg;
		if(maxSeg1 == null || p > priorities.get(maxSeg1))
			maxSeg1 = splitSeg;
		GraphAlgorithms.copyAttributes(maxSeg0, ns0, priorities, output2Source);
		GraphAlgorithms.copyAttributes(maxSeg1, ns1, priorities, output2Source);
	}

	private static void copyAttributes(CEStreetSegment from, CEStreetSegment to, Map<CEStreetSegment, Float> priorities, 
			Map<IAttributeObject,IAttributeObject> entireSegsToParent) {
		// The source priority and the parent link are passed on so that later ranking sees the new
		// segment like its source.
		priorities.put(to, priorities.get(from));
		entireSegsToParent.put(to, from);
	}

	/**
	 * Snap position to a source set of segments
	 * @param position
	 * @param threshold
	 * @param streetsOctree
	 * @return closest node snapped to
	 */
	private static final C3DBoundingBox bbSN = new C3DBoundingBox();
	public static CEStreetNode snapNode(float[] position, float threshold, C3DObjectSet streetsOctree) {
		//prepare
		bbSN.reset();
		bbSN.add(position);
		for (int i = 0; i < 3; i++) {
			bbSN.ext[3 + i] += threshold;
			bbSN.ext[i] -= threshold;
		}
		Collection<IC3DObject> objects = streetsOctree.getPotentialIntersection(bbSN);
		// Distances are compared squared, in x and z only, while the box query also bounds y by
		// the threshold.
		float minDist = threshold * threshold;
		CEStreetNode closestNode = null;
				
		//find closest node of the source segments to position
		for (IC3DObject o : objects) {
			if (o instanceof CEStreetSegment) {
				CEStreetSegment segment = (CEStreetSegment) o;
				
				//find closest node the center
				for (CEStreetNode node : segment.getNodes()) {
					float distSq = (float) (Math.pow(node.getPosition()[0] - position[0], 2) +
							Math.pow(node.getPosition()[2] - position[2], 2));
					if (distSq < minDist) {
						closestNode = node;
						minDist = distSq;
					}
				}
			}
		}
		
		return closestNode;
	}
	
	public static Set<CEStreetNode> nearNodes(CEStreetNode node, float threshold, C3DObjectSet streetsOctree) {
		bbSN.reset();
		bbSN.add(node.getPosition());
		bbSN.ext[0] -= threshold;
		bbSN.ext[1] = -Float.MAX_VALUE;
		bbSN.ext[2] -= threshold;
		bbSN.ext[3] += threshold;
		bbSN.ext[4] = Float.MAX_VALUE;
		bbSN.ext[5] += threshold;
		IdentityHashSet<CEStreetNode> resultSet = new IdentityHashSet<CEStreetNode>();
		Collection<IC3DObject> objects = streetsOctree.getPotentialIntersection(bbSN);
		float minDist = threshold * threshold;
				
		//collect nodes of the source segments near the node
		for (IC3DObject o : objects) {
			// Only segments are examined. Nodes of any segment within the threshold in xz are
			// returned, including the node itself if one of its segments is found.
			if (o != node && o instanceof CEStreetSegment) {
				CEStreetSegment segment = (CEStreetSegment) o;
				
				for (CEStreetNode n : segment.getNodes()) {
					float distSq = (float) (Math.pow(n.getPosition()[0] - node.getPosition()[0], 2) +
							Math.pow(n.getPosition()[2] - node.getPosition()[2], 2));
					if (distSq < minDist) {
						resultSet.add(n);
					}
				}
			}
		}
		
		return resultSet;
	}
	
	/**
	 * Temp proj result
	 */
	private static final StreetGeometryUtilities.Projection3DResult tmpProjResult = new StreetGeometryUtilities.Projection3DResult();
	
	/**
	 * Snap a line defined by start and end coordinates (in xz-plane) to some streets
	 * @param start
	 * @param end
	 * @param threshold
	 * @param streetsOctree
	 * @return closest node snapped to
	 */
	private static final C3DBoundingBox bbSS = new C3DBoundingBox();
	public static CEStreetNode snapSegment(float[] start, float[] end, float threshold, C3DObjectSet streetsOctree) {
		//prepare
		float[] v = new float[2];
		v[0] = end[0] - start[0];
		v[1] = end[2] - start[2];
		// vlen is zero when start and end coincide in xz, which would make v NaN.
		float vlen = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
		v[0] /= vlen;
		v[1] /= vlen;
		float[] vp = new float[2];
		vp[0] = v[1];
		vp[1] = -v[0];
		
		bbSS.reset();
		bbSS.add(start);
		bbSS.add(end);
		for (int i = 0; i < 3; i++) {
			bbSS.ext[3 + i] += threshold;
			bbSS.ext[i] -= threshold;
		}
		Collection<IC3DObject> objects = streetsOctree.getPotentialIntersection(bbSS);
		float[] vc = new float[2];
		
		float thresholdToVertex = threshold;
		CEStreetNode closestNode = null;
		
		//TODO for testing stabbing just whether there is anything near a line we may use octree.intersect with other than bbox primitive
				
		//find the node of the source segments closest to the line
		for (IC3DObject o : objects) {
			if (o instanceof CEStreetSegment) {
				CEStreetSegment segment = (CEStreetSegment) o;
				
				for (CEStreetNode node : segment.getNodes()) {
					float[] pos2 = node.getPosition();
					// Nodes whose position array is the same object as start or end are skipped,
					// so the line does not snap to its own endpoints.
					if (pos2 == start || pos2 == end)
						continue;
					
					vc[0] = pos2[0] - start[0];
					vc[1] = pos2[2] - start[2];
					
					//first ensure vertex is potentially within the segment with some tolerance (threshold to q)
					float distWrtS = Math.abs(vp[0] * vc[0] + vp[1] * vc[1]);
					if (distWrtS < thresholdToVertex) {
						float sProj = v[0] * vc[0] + v[1] * vc[1];
						// The node must project strictly between start and end. Each accepted node
						// tightens the threshold, so the closest one wins.
						if (sProj > 0 && sProj < vlen) {
							//now just found the closest node
							thresholdToVertex = distWrtS;
							closestNode = node;
						}
					}
				}
			}
		}
		
		return closestNode;
	}

	/**
	 * Slice segment into two parts at given offset t
	 * @param segment
	 * @param result
	 * @param ccFactory
	 * @param t offset on splitting segment at which split will be made 
	 * @param where 
	 * @param tmpOrig2New receives the source of the new node and segments
	 * @return new elements
	 */
	public static AbstractDerivableSource[] sliceSegmentAt(CEStreetSegment segment, GraphAlgoResult result, 
			GraphCleanupState.CenterCubicFactory ccFactory, float t, CEStreetLayer where, Map<IAttributeObject,IAttributeObject> tmpOrig2New) {
		
		if (segment.getOffsetCubic() == null) {
			segment.setOffsetCubic(ccFactory.create(segment).offsetCubic);
		}
		
		// t is a parameter on the offset cubic. The split point is evaluated there.
		float[] splitPos = new float[3];
		segment.getOffsetCubic().cubic.eval(t, splitPos);
		
		CEStreetNode[] nodes = new CEStreetNode[3];
		//the new node copies from the closer end node
		CEStreetNode splitNode0 = createNode(splitPos, (GeometryUtilities.distance3DSq(splitPos, segment.getNode0().getPosition()) < 
				GeometryUtilities.distance3DSq(splitPos, segment.getNode1().getPosition()) ? 
						segment.getNode0() : segment.getNode1()), tmpOrig2New);
		nodes[0] = segment.getNode0();
		nodes[1] = splitNode0;
		nodes[2] = segment.getNode1();
		
		CEStreetSegment[] newSegments = new CEStreetSegment[nodes.length - 1];
		createSegmentsForNodes(newSegments, nodes, segment);
		
		result.add(newSegments[0]);
		result.add(newSegments[1]);
		result.add(splitNode0);
		result.remove(segment);

		//map new segments to the original one
		for (CEStreetSegment seg : newSegments)
			tmpOrig2New.put(seg, segment);

		// The elements are returned in path order: first half, split node, second half.
		return new AbstractDerivableSource[]{newSegments[0], splitNode0, newSegments[1]};
	}

	private static void createSegmentsForNodes(
			CEStreetSegment[] newSegments, CEStreetNode[] nodes,
			CEStreetSegment oldSegment) {
		
		//create new segments
		for (int i = 0; i < newSegments.length; i++) {
			newSegments[i] = GraphOperations.createSegment(oldSegment.getModel(), nodes[i], nodes[i + 1], oldSegment.getLabel());
		}

		//annotate with curve handles if needed
		if (oldSegment.getCurveHandleState(true) != CEGraphEdge.CurveHandleState.STRAIGHT || oldSegment.getCurveHandleState(false) != CEGraphEdge.CurveHandleState.STRAIGHT) {
			//find positions on cubic
			Cubic3D cubic = oldSegment.getOffsetCubic().cubic;
			// Each inner node is snapped onto the old cubic to get its split parameter, and
			// Cubic3D.split returns two handles per resulting piece.
			float[] positions = new float[newSegments.length - 1];
			for (int i = 0; i < newSegments.length - 1; i++) {
				tmpPos.set(nodes[i + 1].getPosition());
				positions[i] = cubic.snap(tmpPos, 100);
			}
			
			//find curve handles for the positions
			Vector3Df[] curveHandles = Cubic3D.split(cubic, positions);
			
			//set curve handles to newly craeted segments
			for (int i = 0; i < newSegments.length; i++) {
				// Handles are scaled by the reciprocal of the new segment length, so a zero-length
				// segment gives an infinite factor.
				float mul = 1f / newSegments[i].length();
				curveHandles[2 * i].mulEq(mul);
				curveHandles[2 * i + 1].mulEq(mul);
				
				// Handles with squared length up to 0.01 are left unset, so those ends stay
				// straight.
				if (curveHandles[2 * i].lengthSquared() > 0.01f)
					newSegments[i].setCurveHandleFree(curveHandles[2 * i], true);
				if (curveHandles[2 * i + 1].lengthSquared() > 0.01f)
					newSegments[i].setCurveHandleFree(curveHandles[2 * i + 1], false);
			}
		}
	}

	/**
	 * This tracks net changes. Removing something created in the same run cancels it, and it is
	 * then listed in neither set.
	 */
	public static class GraphAlgoResult {
		IdentityHashSet<CEStreetSegment> createdSegments = new IdentityHashSet<CEStreetSegment>();
		IdentityHashSet<CEStreetSegment> removedSegments = new IdentityHashSet<CEStreetSegment>();
		private IdentityHashSet<CEStreetNode> createdNodes = new IdentityHashSet<CEStreetNode>();
		private IdentityHashSet<CEStreetNode> removedNodes = new IdentityHashSet<CEStreetNode>();
		
		public void add(CEStreetSegment segment) {
			createdSegments.add(segment);
		}
		
		public void remove(CEStreetSegment segment) {
			if (!createdSegments.remove(segment))
				removedSegments.add(segment);
		}
		
		public void add(CEStreetNode node) {
			createdNodes.add(node);
		}
		
		public void remove(CEStreetNode node) {
			if (!createdNodes.remove(node))
				removedNodes.add(node);
		}
		
		public IdentityHashSet<CEStreetSegment> getCreatedSegments() {
			return createdSegments;
		}
		
		public IdentityHashSet<CEStreetSegment> getRemovedSegments() {
			return removedSegments;
		}
		
		public IdentityHashSet<CEStreetNode> getCreatedNodes() {
			return createdNodes;
		}
		
		public IdentityHashSet<CEStreetNode> getRemovedNodes() {
			return removedNodes;
		}
	}
	
	/**
	 * Every segment of an absorbed node is rewired to point, keeping the direction it had.
	 * Segments between two absorbed nodes, or between an absorbed node and point, are dropped,
	 * because both ends collapse into point.
	 */
	public static void mergeToPoint(CEStreetNode point, Set<CEStreetNode> nodes, Set<CEStreetSegment> 
			segs, GraphUtilities.GraphContext<CEStreetSegment, CEStreetNode> gc, GraphAlgoResult result, Map<IAttributeObject,IAttributeObject> tmpOrig2New){
		
		for(CEStreetNode off : nodes){
			if(off == point)
				continue;
			if(!gc._getNode2Seg().containsKey(off))
				continue;
			
			result.remove(off);
			// update segs
			Collection<CEStreetSegment> segsCopy = new ArrayList<CEStreetSegment>(gc._getNode2Seg().get(off));
			for(CEStreetSegment seg : segsCopy){
				CEStreetNode other = seg.getOtherNode(off);
				
				result.remove(seg);
				gc.remove(seg);
				segs.remove(seg);
				
				if(other == point || nodes.contains(other))
					continue;
				
				boolean o0 = seg.getNode0() == off;
				CEStreetSegment newSegment = new CEStreetSegment(point.getModel(), 
						o0 ? point : other, o0 ? other : point);

				tmpOrig2New.put(newSegment, seg);
				
				gc.add(newSegment);
				result.add(newSegment);
				segs.add(newSegment);
			}
		}
	}
	
	public static class TooManySegmentsCrossingException extends Exception {
		
		private static final long serialVersionUID = 2367248210458128376L;
		
	}
	
	private static class Node2SegEntry implements Comparable<Node2SegEntry> {

		public CEStreetNode node;
		public List<CEStreetSegment> segs;
		private float maxPriority;
		
		public Node2SegEntry(CEStreetNode node, List<CEStreetSegment> segs, Map<CEStreetSegment, Float> priorities) {
			this(node, segs, priorities, Collections.EMPTY_MAP);
		}

		public Node2SegEntry(CEStreetNode node,	List<CEStreetSegment> segs,
				Map<CEStreetSegment, Float> priorities, Map<IAttributeObject,IAttributeObject> tmpOrig2New) {
			this.node = node;
			this.segs = segs;
			
			// generic null priorities -> priority is not important for the result
			maxPriority = -Float.MAX_VALUE;
			for(CEStreetSegment s : segs) {
				// look up the priority of the original segment
				CEStreetSegment header = (CEStreetSegment) GraphCleanupState.findParent(s, tmpOrig2New);
				Float f = priorities.get(header);
				if(f == null){
					maxPriority = -1;
					break;
				}else
					maxPriority = Math.max(maxPriority, f);
			}

		}

		@Override
		public boolean equals(Object obj) {
			if(obj instanceof Node2SegEntry && ((Node2SegEntry)obj).compareTo(this) == 0)
				return true;
			return false;
		}

		@Override
		public int hashCode() {
			return Float.floatToIntBits(maxPriority);
		}
		
		/**
		 * Entries are ordered by max priority, then by segment count, then by the model's
		 * attribute-object order. Sorted arrays are walked from the end, so the highest ranked
		 * entry comes first.
		 */
		@Override
		public int compareTo(Node2SegEntry o) {
			int cp = Float.compare(maxPriority, o.maxPriority);
			if(cp != 0)
				return cp;
			// Integer.compare would give the same result here.
			int l = segs.size() < o.segs.size() ? -1 : segs.size() > o.segs.size() ? +1 : 0;
			if(l != 0)
				return l;
			return CEModelUtilities.IATTR_OBJ_CMP.compare(node, o.node);
		}
		
	}
	

	/**
	 * Variants with a clear low bit merge with any other such variant. A variant with the low bit
	 * set merges only with exactly the same value, so 2 and 4 merge, 3 and 3 merge, but 3 and 5 do
	 * not.
	 */
	static boolean shouldMerge(long variant, long variant2) {
		return (variant & 1L) == 0 ? 
				(variant2 & 1L) == 0 : variant == variant2;
	}

	/**
	 * Use middle plus offset curve
	 * Use center cubic for splitting
	 */
	public enum CubicType {CENTER, OFFSET};
	
}
