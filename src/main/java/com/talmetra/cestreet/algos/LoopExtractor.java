package com.talmetra.cestreet.algos;

import com.talmetra.cestreet.CEStreetBlock.DirectedSegment;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.FloatList;
import org.corebounce.collections.MultiMapSet;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.Vector3Df;

/**
 * Merging segments into blocks<br>
 * <br>
 * Puts nodes into blocks by following segments. Connected segment chain represents closed loop of a block. This
 * algorithm find all such loops in a given set of segments. Segments are encoded with street node from which they were
 * traversed.
 */
public final class LoopExtractor {

	/**
	 * Loops whose enclosed area is at most this value are rejected as not surrounding anything.
	 */
	static final float EPS = 1.0f; /* 1 m^2 */

	/**
	 * Converts a set of segments into chains by following segments. Each chain is a closed loop into a block
	 * 
	 * @param nodeExcluded
	 *            - segments per node that are skipped when following the chains in the second pass.
	 */
	public static List<List<DirectedSegment>> extract(Set<DirectedSegment> segments, Map<CEStreetNode, List<CEStreetSegment>> nodeSegments, MultiMapSet<CEStreetSegment, CEStreetSegment> intersecting, MultiMapSet<CEStreetNode, CEStreetSegment> nodeExcluded, Set<CEStreetSegment> removedSegments) {
		// Every loop found in either pass goes here; the returned lists start at the node with the
		// smallest UUID.
		List<List<DirectedSegment>> loops = new ArrayList();
		Set<DirectedSegment> selfIntersecting = new HashSet();
		// first pass without excluded segments
		while (!segments.isEmpty())
			extractLoop(nodeSegments, segments, selfIntersecting, new MultiMapSet(), loops, intersecting);
		// Only the first self-intersecting loop found is moved out of loops; its segments go back
		// into the pool for the second pass.
		addSelfIntersecting(selfIntersecting, loops, intersecting); // a self-intersecting loop is put back into segments
																																// to be reused later
		segments.addAll(selfIntersecting); // need to reevaluate them with all segments to make sure they do not
																				// include removed segments
		// remove removed segments
		for (CEStreetSegment seg : removedSegments) {
			// Both directions of a removed segment are dropped so that neither traversal can be
			// picked up again.
			segments.remove(new DirectedSegment(seg, true));
			segments.remove(new DirectedSegment(seg, false));
		}
		// Rejects from the first pass are already back in segments, so the set is reused to
		// collect rejects of the second pass.
		selfIntersecting.clear();
		// second pass with excluded segments
		while (!segments.isEmpty())
			extractLoop(nodeSegments, segments, selfIntersecting, nodeExcluded, loops, intersecting);
		// Segments rejected in the second pass stay in the caller's set after return, so it is not
		// empty afterwards if anything was rejected.
		segments.addAll(selfIntersecting);
		List<List<CEStreetNode>> nodeLoops = new ArrayList();
		for (List<DirectedSegment> loop : loops) {
			List<CEStreetNode> nodeLoop = new ArrayList();
			nodeLoops.add(nodeLoop);
			for (DirectedSegment seg : loop)
				nodeLoop.add(seg.getNode0());
		}
		return loops;
	}

	/**
	 * Finds a loop by following sections
	 */
	private static void extractLoop(Map<CEStreetNode, List<CEStreetSegment>> nodeSegments, Set<DirectedSegment> segments, Set<DirectedSegment> rejected, MultiMapSet<CEStreetNode, CEStreetSegment> nodeExcluded, List<List<DirectedSegment>> loops, MultiMapSet<CEStreetSegment, CEStreetSegment> crossingMap) {
		List<DirectedSegment> loop = new ArrayList();
		// Each call consumes at least one segment from segments, so the outer while loops always
		// terminate.
		DirectedSegment s0 = segments.iterator().next();
		CEStreetNode startNode = s0.getNode0();
		DirectedSegment currSection = s0;
		CEStreetNode currNode = startNode;
		do {
			// The walk is capped at 1000 segments; longer chains are rejected instead of being
			// followed further.
			if (loop.size() >= 1000) {
				rejected.addAll(loop);
				return;
			}
			// Direction is recomputed from the node being left, so the same segment reached from
			// either end maps to the matching set entry.
			DirectedSegment dseg = new DirectedSegment(currSection.seg, currNode == currSection.seg.getNode0());
			loop.add(dseg);
			// A segment already taken by an earlier loop, or revisited in this walk, ends the walk
			// and rejects everything collected so far.
			if (!segments.remove(dseg)) {
				// segment was already used
				rejected.addAll(loop);
				return;
			}
			CEStreetNode nextNode = currSection.seg.getOtherNode(currNode);
			currSection = nextSegment(currSection.seg, nextNode, nodeSegments, nodeExcluded.get(nextNode));
			currNode = nextNode;
			// An open chain is dropped without putting its segments into rejected, so they are
			// gone from both passes.
			if (currSection == null) {
				// happens for open chains
				return;
			}
		} while (!currSection.equals(s0) || currNode != startNode);
		// make sure loop is surrounding something
		FloatList fl = new FloatList();
		for (DirectedSegment dseg : loop)
			fl.addAll(dseg.getNode0().getPosition());
		// A two-segment loop between two distinct segments is judged by its curve shape, since its
		// straight polygon encloses no area.
		if (isLoopOne(loop) || (StreetGeometryUtilities.area3D(fl._getArray(), fl.size()) > EPS && !isSelfIntersecting(loop, crossingMap))) {
			startWithMinUuidNode(loop);
			loops.add(loop);
		} else
			rejected.addAll(loop);
	}

	private static boolean isSelfIntersecting(List<DirectedSegment> loop, MultiMapSet<CEStreetSegment, CEStreetSegment> crossingMap) {
		for (DirectedSegment seg : loop) {
			Set<CEStreetSegment> crossing = crossingMap.get(seg.seg);
			for (DirectedSegment ds : loop)
				if (crossing.contains(ds.seg))
					return true;
		}
		return false;
	}

	private static void addSelfIntersecting(Set<DirectedSegment> selfIntersecting, List<List<DirectedSegment>> loops, MultiMapSet<CEStreetSegment, CEStreetSegment> crossingMap) {
		for (Iterator<List<DirectedSegment>> it = loops.iterator(); it.hasNext();) {
			List<DirectedSegment> loop = it.next();
			for (DirectedSegment seg : loop) {
				Set<CEStreetSegment> crossing = crossingMap.get(seg.seg);
				for (DirectedSegment ds : loop)
					if (crossing.contains(ds.seg)) {
						it.remove();
						selfIntersecting.addAll(loop);
						return;
					}
			}
		}
	}

	/**
	 * Picks the first non-excluded segment at node, going backwards from seg in the node's segment list
	 */
	private static DirectedSegment nextSegment(CEStreetSegment seg, CEStreetNode node, Map<CEStreetNode, List<CEStreetSegment>> nodeSegments, Set<CEStreetSegment> excluded) {
		List<CEStreetSegment> segments = nodeSegments.get(node);
		// The incoming segment must be in the node's list; the walk turns relative to its position
		// there.
		int n = segments.indexOf(seg);
		assert n != -1;
		for (int i = 1; i <= segments.size(); ++i) {
			// With 4 segments and n = 1, the candidates are indices 0, 3, 2, then 1, the last
			// being the incoming segment itself, so a dead end turns back.
			CEStreetSegment ns = segments.get((n + segments.size() - i) % segments.size());
			if (excluded.contains(ns))
				continue;
			return new DirectedSegment(ns, node == ns.getNode0());
		}
		return null;
	}

	/**
	 * To make sure loop representation is invariant for two different traversals, we rotate loop in such way that one
	 * with smaller uuid goes first
	 */
	private static List<DirectedSegment> startWithMinUuidNode(List<DirectedSegment> loop) {
		int minIdx = -1;
		int N = loop.size();
		for (int i = 0; i < N; ++i)
			if (minIdx == -1 || loop.get(i).getNode0().getUUID().compareTo(loop.get(minIdx).getNode0().getUUID()) == -1)
				minIdx = i;
		assert minIdx != -1;
		if (minIdx != 0)
			Collections.rotate(loop, -minIdx);
		return loop;
	}

	/**
	 * Shared scratch buffers: isLoopOne is not safe to call from several threads at once.
	 */
	static float[] coords = new float[4 * 3];
	static Vector3Df loop1Tmp = new Vector3Df();

	private static boolean isLoopOne(List<DirectedSegment> loop) {
		boolean b = loop.size() == 2 && loop.get(0).seg != loop.get(1).seg;
		if (b) {
			int k = 0;
			// curve handle points at both ends of each segment
			for (DirectedSegment dseg : loop) {
				dseg.seg.getCurveHandle(loop1Tmp, dseg.forward);
				loop1Tmp.addEq(dseg.getNode0().getPosition());
				// Each segment adds two handle points, one at each end, giving 4 points and 12
				// floats for the two segments.
				loop1Tmp.toArray(coords, k);
				k += 3;
				dseg.seg.getCurveHandle(loop1Tmp, !dseg.forward);
				loop1Tmp.addEq(dseg.getNode1().getPosition());
				loop1Tmp.toArray(coords, k);
				k += 3;
			}
			return StreetGeometryUtilities.area3D(coords, coords.length) > EPS;
		}
		return b;
	}

}
