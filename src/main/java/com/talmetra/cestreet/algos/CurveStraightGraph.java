/*
 * Splits each ordered run of street segments into stretches and replaces each stretch with one new
 * Bezier segment between the stretch's end nodes. process walks consecutive segment pairs and ends
 * a stretch either hard (sharp bend, reversing bend, width change) or smoothly (long stretch,
 * uneven lengths at a bend, too much total turning). curve builds the replacement segment, fits
 * its handles and records the merged originals as removed. gcNewSegs collects the segments created
 * during a run so later stretches can detect duplicates, and postProcess clears it for the next
 * run.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.StreetUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.corebounce.math.Vector3Df;

/**
 * Algorithm that fits a Bezier curve over a series of neighboring edges
 *
 */
public final class CurveStraightGraph extends ContiguousStreetAlgo<CurveStraightGraphAttributes> {

	/**
	 * Bend limit in radians, converted from the attribute's degrees in loadParams.
	 */
	private float maxAngle;
	/**
	 * Graph of the segments created in this run, checked by segmentExists alongside the layer's
	 * own graph.
	 */
	private GraphUtilities.GraphContext<CEStreetSegment, CEStreetNode> gcNewSegs = new GraphUtilities.GraphContext<CEStreetSegment, CEStreetNode>();

	

	@Override
	public void loadParams(Collection<?> filteredSources, CurveStraightGraphAttributes attr) {
		// For example, a 45 degree threshold becomes about 0.785 radians.
		maxAngle = (float) Math.toRadians(attr.getThresholdAngle());
		this.selection = filteredSources; //TODO:, this needed?
	}

	@Override
	void process(List<AbstractDerivableSource> seq, Collection<CEStreetSegment> objectsToSelect) {
		// The sequence alternates segments (even indices) and nodes (odd indices), so a size of 1
		// is a lone segment and is kept as it is.
		if (seq.size() == 1) {
			objectsToSelect.add((CEStreetSegment) seq.get(0));

			return; // single node segment
		}

		// The layer modification is created on first use and stored in the state, so later
		// sequences on the same layer add to the same record.
		CEGraphLayer layer = (CEGraphLayer) seq.get(0).getLayer();
		AlgorithmOperations.AlgorithmState.LayerModification mod = state.getLayerModifications().get(layer);
		if (mod == null) {
			state.getLayerModifications().put(layer, mod = new AlgorithmOperations.AlgorithmState.LayerModification(false));
		}

		int stretchBegin = 0;
		Float prevAngle = null;
		float currentStretchLen = 0;
		float sumAngle = 0;
		boolean beginsInHandle = false;
		// Each step compares the segment pair that meets at node i-1. For S0 N1 S2 N3 S4, the
		// pairs are (S0,S2) at i=2 and (S2,S4) at i=4.
		for (int i = 2; i < seq.size(); i += 2) {
			CEStreetSegment segPrev = (CEStreetSegment) seq.get(i - 2);
			CEStreetSegment segThis = (CEStreetSegment) seq.get(i);

			float thisAngle = angleBetween(segPrev, segThis);
			float lenThis = segThis.length();
			float lenPrev = segPrev.length();
			sumAngle += thisAngle;

			// This sum holds the stretch's segments up to segPrev, so the 500 limit is checked
			// before segThis is counted.
			currentStretchLen += lenPrev; //TODO: only used in following statement; should we include the current segment?
			// a sharp or reversing bend or a width change ends the curve without a shared handle
			boolean bTerminate =
					Math.abs(thisAngle) > maxAngle || (prevAngle != null && Math.abs(thisAngle) * lenThis > 1 && Math.abs(prevAngle) * lenPrev > 1
							&& Math.signum(thisAngle) != Math.signum(prevAngle) || differentWidths(segPrev, segThis));
			// long stretches, uneven segment lengths at a bend or too much total turning split the curve smoothly
			boolean bSplit = currentStretchLen > 500 || Math.abs(thisAngle) > 0.05 && Math.abs(lenThis - lenPrev) / (lenThis + lenPrev) > 0.7f
							|| Math.abs(sumAngle) > 1.5707963267948966;
					
			// A split at i=4 in the S0..S4 example emits a curve over 0..2 that ends in a handle,
			// then starts a new stretch at 4 that begins in one.
			boolean bSegment = bTerminate || bSplit;
			
			if (!bSegment) {
				prevAngle = thisAngle;
			}
			else {
				// The sixth argument is true only for a split, so only a smooth split gives the
				// curve's end a shared tangent.
				curve(mod, seq, stretchBegin, beginsInHandle, i - 2, !bTerminate, objectsToSelect);


				stretchBegin = i;

				// After a split the reversal test continues across the shared handle, while after
				// a termination the next pair has no previous angle to compare against.
				prevAngle = bTerminate ? null : thisAngle;
				currentStretchLen = 0;
				sumAngle = 0;
				beginsInHandle = !bTerminate;
			}
		}

		// The last stretch always runs to the final index and ends without a tangent.
		curve(mod, seq, stretchBegin, beginsInHandle, seq.size() - 1, false, objectsToSelect);
	}

	private void curve(AlgorithmOperations.AlgorithmState.LayerModification mod, List<AbstractDerivableSource> seq, int stretchBegin, boolean beginsInHandle, int i, boolean bTerminate,
			Collection<CEStreetSegment> objectsToSelect) {
		// A single segment with no shared tangent at either end keeps its own node0/node1
		// orientation, while every other stretch takes its end nodes from the sequence order.
		boolean bSingleSeg = stretchBegin == i && !beginsInHandle && !bTerminate;
		CEStreetNode stretchBeginNode = getFromNode(seq, stretchBegin, bSingleSeg);
		CEStreetNode stretchEndNode = getToNode(seq, i, bSingleSeg);

		// The merged segments are at indices stretchBegin..i step 2 and the nodes between them at
		// odd indices. For begin 2 and i 6 these are segments 2, 4, 6 and nodes 3, 5.
		Collection<CEStreetSegment> mergedSegments =getMergedSegments(seq, stretchBegin, i);

		List<CEStreetNode> mergedNodes = getMergedNodes(seq, stretchBegin, i);

		// The duplicate check runs only when the stretch spans more than one segment. The merged
		// segments are removed below even when no new segment is created.
		if (stretchBegin != i && segmentExists(stretchBeginNode, stretchEndNode)) {
			// do not create a segment that looks exactly like another
		} else {
			// create new segment
			Vector3Df beginTangent = beginsInHandle ? getAverageTangent((CEStreetSegment) seq.get(stretchBegin - 2), (CEStreetSegment) seq.get(stretchBegin))
					: null;
			// The arguments are in reverse order, so this tangent runs from the following segment
			// back into the stretch's end node.
			Vector3Df terminalTangent = bTerminate ? getAverageTangent((CEStreetSegment) seq.get(i + 2), (CEStreetSegment) seq.get(i)) : null;
			CEStreetSegment newSegment = new CEStreetSegment(model, stretchBeginNode, stretchEndNode);

			setHandles(newSegment, mergedNodes, beginTangent, terminalTangent);

			// The new segment takes attributes merged from all the segments it replaces, and the
			// result is recorded in added.
			StreetUtilities.mergeStreetAttr(newSegment, mergedSegments, attr, model, added);

			gcNewSegs.add(newSegment);

			mod.addAddedObject(newSegment); //TODO: move to the end?
			objectsToSelect.add(newSegment);
		}

		// Attributes of the merged segments and interior nodes are kept in removed, but only the
		// segments are registered as removed objects.
		CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(mergedSegments, model.getAttributeMap(), removed);
		CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(mergedNodes, model.getAttributeMap(), removed);

		mod.addRemovedObjects(mergedSegments);
	}

	private boolean segmentExists(CEStreetNode stretchBeginNode, CEStreetNode stretchEndNode) {
		CEStreetLayer layer = stretchBeginNode.getLayer();
		// Segments created earlier in this run are checked first. The layer's graph is consulted
		// only when the begin node has a layer.
		if (segmentExistsInGraphContext(gcNewSegs._getNode2Seg(), stretchBeginNode, stretchEndNode) || layer != null
				&& segmentExistsInGraphContext(layer.getGraphContext()._getNode2Seg(), stretchBeginNode, stretchEndNode)) {
			return true;
		}
		return false;
	}

	private static boolean segmentExistsInGraphContext(Map<CEStreetNode, List<CEStreetSegment>> node2Segs, CEStreetNode s1, CEStreetNode s2) {
		// A node with no entry has no neighbours, so the result is false.
		List<CEStreetSegment> neighbors = node2Segs.getOrDefault(s1, Collections.emptyList());
		return neighbors.stream().anyMatch(seg -> seg.containsNode(s2));
	}

	private static Collection<CEStreetSegment> getMergedSegments(List<AbstractDerivableSource> seq, int stretchBegin, int i) {
		Collection<CEStreetSegment> mergedSegments = new ArrayList<>((i - stretchBegin) / 2 + 1);
		for (int j = stretchBegin; j <= i; j += 2) {
			mergedSegments.add((CEStreetSegment) seq.get(j));
		}
		return mergedSegments;
	}

	private static List<CEStreetNode> getMergedNodes(List<AbstractDerivableSource> seq, int stretchBegin, int i) {
		List<CEStreetNode> mergedNodes = new ArrayList<>((i - stretchBegin) / 2);
		for (int j = stretchBegin + 1; j <= i; j += 2) {
			mergedNodes.add((CEStreetNode) seq.get(j));
		}
		return mergedNodes;
	}

	private static void setHandles(CEStreetSegment newSegment, List<CEStreetNode> mergedNodes, Vector3Df beginTangent, Vector3Df terminalTangent) {
		// fit handles
		List<Vector3Df> nodePositions = assembleNodePositions(newSegment, mergedNodes);
		// The fitted curve passes through the begin node, each interior node and the end node in
		// order. The fitter returns the four Bezier control points.
		Vector3Df[] fittedPoints = CurveFitter.fit(nodePositions, beginTangent, terminalTangent);
		convertPointsToTangents(fittedPoints);
		// Control point 1 becomes the handle set with the true flag, and control point 2 the
		// handle set with false.
		newSegment.setCurveHandleFree(fittedPoints[1], true);
		newSegment.setCurveHandleFree(fittedPoints[2], false);
	}

	private static List<Vector3Df> assembleNodePositions(CEStreetSegment newSegment, List<CEStreetNode> mergedNodes) {
		List<Vector3Df> nodePositions = new ArrayList<>(mergedNodes.size() + 2);
		nodePositions.add(new Vector3Df(newSegment.getNode0().getPosition()));
		for (CEStreetNode mn : mergedNodes) {
			nodePositions.add(new Vector3Df(mn.getPosition()));
		}
		nodePositions.add(new Vector3Df(newSegment.getNode1().getPosition()));
		return nodePositions;
	}

	/**
	 * Converts points to tangents, normalized to chord length. That way linear tangents are invariant for translation and per axis-scaling
	 */
	private static void convertPointsToTangents(Vector3Df[] fittedPoints) {
		assert fittedPoints.length == 4;
		// The chord between the two curve endpoints scales both handles, so a handle offset of 4
		// over a chord of 20 becomes 0.2.
		float fLen = 1 / fittedPoints[0].distance(fittedPoints[3]);
		fittedPoints[1].sub(fittedPoints[0], fittedPoints[1]);
		fittedPoints[1].mulEq(fLen);

		fittedPoints[2].sub(fittedPoints[3], fittedPoints[2]);
		fittedPoints[2].mulEq(fLen);
	}

	private static CEStreetNode getFromNode(List<AbstractDerivableSource> seq, int stretchBegin, boolean bSingleSeg) {
		return bSingleSeg ? ((CEStreetSegment) seq.get(stretchBegin)).getNode0() : getPrevNode(seq, stretchBegin);
	}

	private static CEStreetNode getToNode(List<AbstractDerivableSource> seq, int i, boolean bSingleSeg) {
		return bSingleSeg ? ((CEStreetSegment) seq.get(i)).getNode1() : getNextNode(seq, i);
	}

	private static CEStreetNode getPrevNode(List<AbstractDerivableSource> seq, int i) {
		// When the stretch begins at the last element, there is no following node, so the node
		// before it is the start node.
		if (i == seq.size() - 1) {
			return (CEStreetNode) seq.get(i - 1);
		} else {
			CEStreetNode nextNode = (CEStreetNode) seq.get(i + 1);
			return ((CEStreetSegment) seq.get(i)).getOtherNode(nextNode);
		}
	}

	private static CEStreetNode getNextNode(List<AbstractDerivableSource> seq, int i) {
		// When the stretch ends at the first element, there is no preceding node, so the node
		// after it is the end node.
		if (i == 0) {
			return (CEStreetNode) seq.get(1);
		} else {
			CEStreetNode prevNode = (CEStreetNode) seq.get(i - 1);
			return ((CEStreetSegment) seq.get(i)).getOtherNode(prevNode);
		}
	}

	/**
	 * Get the tangents as pointing towards the middle node (creates smooth curve)
	 */
	private static Vector3Df getAverageTangent(CEStreetSegment segment1, CEStreetSegment segment2) {
		CEStreetNode midNode = segment1.getCommonNode(segment2);
		Vector3Df midPos = new Vector3Df(midNode.getPosition());
		Vector3Df tangent1 = midPos.sub(new Vector3Df(segment1.getOtherNode(midNode).getPosition()));
		// Each direction is scaled by the other segment's length. When length() equals the node
		// distance, both terms have magnitude len1*len2 and weigh equally: lengths 3 and 5 give 15
		// each.
		tangent1.mulEq(segment2.length());
		Vector3Df tangent2 = new Vector3Df(segment2.getOtherNode(midNode).getPosition()).sub(midPos);
		tangent2.mulEq(segment1.length());
		tangent1.add(tangent2, tangent1);
		tangent1.normalize();
		return tangent1;
	}

	@Override
	protected void postProcess() {
		// A fresh context keeps segments from one run from counting as duplicates in the next.
		gcNewSegs = new GraphUtilities.GraphContext<>();

	}

	@Override
	protected String getMonitorTaskPrefix() {
		return I18N.STREETS_TO_CURVE_REMAINING.value();
	}

	@Override
	public String getName() {
		return I18N.FIT_CURVES_TO_STREETS.value();
	}

	public void dispose() {
	}

	/**
	 * Adds this operation to created or removed objects as needed
	 */
	public Collection<CEStreetSegment> finishNonModelEdges() {
		// The inherited selection collection is returned even when no state exists.
		if (state != null) {
			state.dodoAttributes();
		}
		return objectsToSelect;
	}

}
