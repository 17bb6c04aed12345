/*
 * Walks the faces of a street graph. From each segment it repeatedly steps to the preceding
 * segment in the current node's adjacency list until it returns to the starting segment and node.
 * Two shared sets record each segment per walking direction, so a directed side already covered
 * makes a later walk return null. Loops that are too long or have area3D of 1 or less are dropped.
 * Kept loops are rotated to start at the smallest UUID.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.FloatList;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.math.StreetGeometryUtilities;

/**
 * Helper class for {@link StreetDeveloper}.
 *
 */
public final class StreetDeveloperLoopExtractor {

	public static ArrayList<ArrayList<CEStreetNode>> extract(final Collection<CEStreetSegment> segments,
			final Map<CEStreetNode, List<CEStreetSegment>> topology) {
		final ArrayList<ArrayList<CEStreetNode>> loops = new ArrayList<>();
		final int numSegments = segments.size();
		// Shared across every start segment so a face reached again from another of its segments
		// is not emitted twice.
		final IdentityHashSet<CEStreetSegment> swd0 = new IdentityHashSet<>(numSegments);
		final IdentityHashSet<CEStreetSegment> swd1 = new IdentityHashSet<>(numSegments);

		for (final CEStreetSegment segment : segments) {
			final ArrayList<CEStreetNode> loop = extractLoop(segment, topology, swd0, swd1, true);
			if (loop != null) {
				loops.add(loop);
			}
		}

		return loops;
	}

	public static ArrayList<CEStreetNode> extractLoop(final CEStreetSegment startSegment,
			final Map<CEStreetNode, List<CEStreetSegment>> topology, final Set<CEStreetSegment> swd0,
			final Set<CEStreetSegment> swd1, final boolean checkAreaPositive) {
		final CEStreetNode startNode0 = startSegment.getNode0();
		final CEStreetNode startNode1 = startSegment.getNode1();
		// compareTo must return exactly 1: with checkAreaPositive true and node1 comparing as 1
		// against node0, the walk starts at node1.
		final CEStreetNode startNode = (startNode1.compareTo(startNode0) == 1) == checkAreaPositive ? startNode1 : startNode0;

		CEStreetSegment currentSegment = startSegment;
		CEStreetNode currentNode = startNode;
		final ArrayList<CEStreetNode> loop = new ArrayList<>();
		final FloatList loopPoints = new FloatList();

		do {
			// give up on overly long loops
			if (loop.size() >= 1_000) {
				return null;
			}

			if (swd0 != null) {
				// Picks the set by the direction of travel: leaving node0 records into swd0,
				// leaving node1 into swd1.
				final Set<CEStreetSegment> swd = currentNode == currentSegment.getNode0() ? swd0 : swd1;
				if (!swd.add(currentSegment)) {
					return null;
				}
			}

			loop.add(currentNode);

			currentSegment = nextSegment(currentSegment, currentNode, topology);
			currentNode = currentSegment.getOtherNode(currentNode);
		} while (currentSegment != startSegment || currentNode != startNode);

		for (final CEStreetNode node : loop) {
			loopPoints.addAll(node.getPosition());
		}

		return StreetGeometryUtilities.area3D(loopPoints._getArray(), loopPoints.size()) > 1 //
				? startWithMinUuidNode(loop) : null;
	}

	private static CEStreetSegment nextSegment(final CEStreetSegment currentSegment, final CEStreetNode currentNode,
			final Map<CEStreetNode, List<CEStreetSegment>> topology) {
		final List<CEStreetSegment> segments = topology.get(currentNode);

		final int index = segments.indexOf(currentSegment);
		assert index != -1;

		final int n = segments.size();
		// the preceding segment in the node's list, wrapping around
		return segments.get((index + n - 1) % n);
	}

	private static ArrayList<CEStreetNode> startWithMinUuidNode(final ArrayList<CEStreetNode> nodes) {
		int minIndex = -1;
		for (int i = 0, n = nodes.size(); i < n; ++i) {
			if (minIndex == -1 || nodes.get(i).getUUID().compareTo(nodes.get(minIndex).getUUID()) == -1) {
				minIndex = i;
			}
		}

		assert minIndex != -1;
		if (minIndex != 0) {
			// For [a, b, c, d] with the minimum at 2, this gives [c, d, a, b].
			Collections.rotate(nodes, -minIndex);
		}

		return nodes;
	}

}
