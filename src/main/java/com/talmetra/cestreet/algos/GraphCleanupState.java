/*
 * Cleans up a street layer's graph by running up to four steps in a fixed order: segment
 * intersection, snapping nodes to edges, node merging, and repair of segments whose cubic shapes
 * fail, each switched on by GraphCleanupAttributes. Every step writes into one shared
 * GraphAlgoResult, one priority map and the new2old map, which links each replacement object to
 * the one it replaced. Each later step therefore works on the source segments minus removed ones
 * plus created ones. After a run, getAlgorithmState turns the result into layer modifications and
 * attribute maps, where new objects inherit the attributes of their oldest ancestor.
 * CenterCubicFactory builds the cubic shapes used both to test and to store segment geometry.
 */
package com.talmetra.cestreet.algos;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.DataProvider;
import com.talmetra.cestreet.FrozenAttributes;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.IFrozenAttributes;
import com.talmetra.cestreet.SimpleDataProvider;
import com.talmetra.cestreet.StreetUtilities;
import com.talmetra.geometry.streets.Connector;
import com.talmetra.geometry.streets.ConnectorParams;
import com.talmetra.geometry.streets.CubicConnector;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.util.NumberUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class GraphCleanupState {
	CEModel model;
	CEObjectAttributeMap am;
	CEStreetLayer layer;
	/**
	 * Every segment of the layer the cleanup may touch; it serves as the neighbourhood when graphs
	 * are built and as the membership test in isRemoved.
	 */
	Collection<CEStreetSegment> layerEdges;
	/**
	 * Identity set of the segments the cleanup starts from; the work segments are these minus
	 * removed plus created ones.
	 */
	Set<CEStreetSegment> sourceSegments;
	GraphAlgorithms.GraphAlgoResult result;
	/**
	 * Segment priority, defaulting to street width; higher values sort first in
	 * createSortedSegments.
	 */
	Map<CEStreetSegment, Float> priorities;
	/**
	 * Maps each object produced by a step to the object it replaced; findParent follows these
	 * links to the root.
	 */
	Map<IAttributeObject, IAttributeObject> new2old;

	public GraphCleanupState() {

	}

	public GraphCleanupState(CEModel model, CEStreetLayer layer) {
		this(model, layer, null);
	}
	
	/**
	 * A null layerEdges leaves both edge collections null, so runSetParams needs the list given
	 * here; intersectSimpleSegments sets them itself.
	 */
	public GraphCleanupState(CEModel model, CEStreetLayer layer, List<CEStreetSegment> layerEdges) {
		this.model = model;
		this.layer = layer;
		this.new2old = new IdentityHashMap();
		this.result = new GraphAlgorithms.GraphAlgoResult();
		this.am = model.getAttributeMap();
		if (layerEdges != null) {
			this.layerEdges = layerEdges;
			this.sourceSegments = new IdentityHashSet<CEStreetSegment>(layerEdges);
		}
	}

	/**
	 * Segments without a priority get their street width; segments already present keep their
	 * value, so earlier entries win.
	 */
	private void validatePriorities(Collection<CEStreetSegment> segments) {
		for (CEStreetSegment seg: segments) {
			if (!priorities.containsKey(seg)) {
				priorities.put(seg, NumberUtilities.valueOf(StreetUtilities.getStreetWidth(seg)));			
			}
		}
	}

	/**
	 * Each step reads the work segments left by the previous one, so changing the order changes
	 * which segments later steps see.
	 */
	public void runSetParams(IProgressMonitor monitor, GraphCleanupAttributes algoAttributes) throws InvocationTargetException, InterruptedException {
		if (skip(algoAttributes)) {
			return;
		}
		monitor.beginTask(I18N.CLEANING_GRAPH_NETWORK.value(), IProgressMonitor.UNKNOWN);

		//init
		monitor.subTask("Initializing..");
		// Priorities, new2old and result are reset here, so a second run starts again from the
		// source segments instead of building on the first run's edits.
		priorities = new IdentityHashMap<CEStreetSegment, Float>(layerEdges.size());
		validatePriorities(sourceSegments);
		new2old = new IdentityHashMap<IAttributeObject, IAttributeObject>();
		result = new GraphAlgorithms.GraphAlgoResult();

		if (algoAttributes.getIntersectEnabled()) {
			monitor.subTask(I18N.INTERSECTING_SEGMENTS_.value());
			// The snapping distance reaches intersect only when snapping is on; otherwise the
			// distance is 0.
			intersect(algoAttributes.getSnapNodesToEdgesEnabled()? algoAttributes.SNAPPING_DIST : 0, algoAttributes.SNAPPING_HEIGHT, false);
			// Tight merge pass that joins nodes within 0.001 of each other, such as those left by
			// the split just done, with the snapping height passed through as the last merge
			// parameter.
			merge(0.001f, algoAttributes.SNAPPING_HEIGHT);
		}

		if (algoAttributes.getSnapNodesToEdgesEnabled()) {
			monitor.subTask(I18N.SNAPPING_NODES_TO_EDGES_.value());
			// The constrained intersect runs only when the unconstrained one above has not, so
			// segments are intersected once either way.
			if (!algoAttributes.getIntersectEnabled()) {
				intersect(algoAttributes.SNAPPING_DIST, algoAttributes.SNAPPING_HEIGHT, true);
			}
			snapNodesToEdges(algoAttributes.SNAPPING_DIST, algoAttributes.SNAPPING_HEIGHT);
			merge(0.001f, algoAttributes.SNAPPING_HEIGHT);
		}

		if (algoAttributes.getMergeEnabled()) {
			monitor.subTask(I18N.MERGING_NODES_.value());
			merge(algoAttributes.MERGING_DIST, algoAttributes.MERGING_HEIGHT);
		}

		if (algoAttributes.RESOLVE_CONFLICT_SHAPES) {
			monitor.subTask(I18N.RESOLVING_CONFLICT_SHAPES_.value());
			collapseConflictEdges();
		}

		monitor.done();
	}

	public IdentityHashSet<CEStreetSegment> compWorkSegments() {
		IdentityHashSet<CEStreetSegment> workSegments = new IdentityHashSet<CEStreetSegment>();
		compWorkSegments(workSegments);
		return workSegments;
	}

	/**
	 * Removed segments are taken out before created ones are added, so a segment listed in both
	 * sets stays in.
	 */
	private void compWorkSegments(Set<CEStreetSegment> workSegments) {
		CollectionUtilities.addAll(workSegments, sourceSegments);
		CollectionUtilities.removeAll(workSegments, result.getRemovedSegments());
		CollectionUtilities.addAll(workSegments, result.getCreatedSegments());
	}

	/**
	 * Priorities are filled for all work segments, but the intersection itself takes
	 * sourceSegments sorted by IATTR_OBJ_CMP, which fixes the processing order.
	 */
	private void intersect(float snapDist, float threshold, boolean useConstraints) {
		validatePriorities(compWorkSegments());
		CEStreetSegment[] segments = sourceSegments.toArray(new CEStreetSegment[sourceSegments.size()]);
		Arrays.sort(segments, CEModelUtilities.IATTR_OBJ_CMP);
		List<CEStreetSegment> segmentsList = Arrays.asList(segments);
		GraphUtilities.GraphContext gc = GraphUtilities.createGraphContext(segmentsList);
		Map<CEStreetNode, List<CEStreetSegment>> node2segments = gc._getNode2Seg();
		GraphAlgorithms.intersectSegments(segments, node2segments, result, snapDist, threshold,
				useConstraints, priorities, new2old, createCenterCubicFactory(layer, node2segments, createFrozenAttr()), new NullProgressMonitor());
	}

	/**
	 * Widens the work segments by the live edges at their nodes, then snaps those nodes onto those
	 * segments within snapDist.
	 */
	private void snapNodesToEdges(float snapDist, float threshold) {
		IdentityHashSet<CEStreetSegment> workSegments = compWorkSegments();

		IdentityHashSet<CEStreetNode> nodes = new IdentityHashSet<CEStreetNode>();
		addNodesAndNeighborEdges(workSegments, nodes);
		validatePriorities(workSegments);
		GraphUtilities.GraphContext gc = GraphUtilities.createGraphContext(workSegments);
		Map<CEStreetNode, List<CEStreetSegment>> node2segments = gc._getNode2Seg();

		GraphAlgorithms.snapNodesToSegments_toms_version(nodes, workSegments, gc, result, snapDist, threshold,
				priorities, new2old, createCenterCubicFactory(layer, node2segments, createFrozenAttr()), new NullProgressMonitor());
	}

	/**
	 * Segments are handed over in descending priority order; angle goes through unchanged as the
	 * last argument of mergeSegments.
	 */
	private void merge(float dist, float angle) {
		IdentityHashSet<CEStreetSegment> workSegments = compWorkSegments();
		IdentityHashSet<CEStreetNode> workNodes = new IdentityHashSet<CEStreetNode>();
		addNodesAndNeighborEdges(workSegments, workNodes);
		validatePriorities(workSegments);
		CEStreetSegment[] segments = createSortedSegments(workSegments, priorities);
		GraphUtilities.GraphContext gc = GraphUtilities.createGraphContext(Arrays.asList(segments));
		Map<CEStreetNode, List<CEStreetSegment>> node2segments = gc._getNode2Seg();
		GraphAlgorithms.mergeSegments(workNodes, Arrays.asList(segments), node2segments, result, dist, priorities, new2old,
				new NullProgressMonitor(), angle);
	}

	/**
	 * Sorts by descending priority and breaks ties with IATTR_OBJ_CMP, so with priorities 12 and 8
	 * the 12 comes first. Every segment needs a priority, because a missing one makes get return
	 * null.
	 */
	private static CEStreetSegment[] createSortedSegments(Collection<CEStreetSegment> segments, final Map<CEStreetSegment,Float> priorities) {
		CEStreetSegment[] ret = segments.toArray(new CEStreetSegment[segments.size()]);
		Arrays.sort(ret, new Comparator<CEStreetSegment>() {
			@Override
			public int compare(CEStreetSegment o1, CEStreetSegment o2) {
				int cmp = priorities.get(o2).compareTo(priorities.get(o1));
				if (cmp != 0) {
					return cmp;
				}
				return CEModelUtilities.IATTR_OBJ_CMP.compare(o1, o2);
			}
		});
		return ret;
	}

	/**
	 * Repeats until no checked segment has an invalid cubic, and each pass merges the two end
	 * nodes of such segments together with their neighbours. The loop has no iteration cap and
	 * ends only when a pass finds no bad segment.
	 */
	private void collapseConflictEdges() {
		IFrozenAttributes frozenAttr = createFrozenAttr();
		IdentityHashSet<CEStreetSegment> workSegments = new IdentityHashSet<CEStreetSegment>();
		CEStreetSegment[] segments = new CEStreetSegment[0];
		List<CEStreetSegment> badSegments = new ArrayList<CEStreetSegment>();
		int oldProblems = -1;
		List<CEStreetNode> mergeNodes = new ArrayList<CEStreetNode>();
		Set<CEStreetSegment> mergeSeg = new IdentityHashSet<CEStreetSegment>();

		float mergeDist = 1e-7f;

		while (true) {
			workSegments.clear();			
			compWorkSegments(workSegments);

			int nSegments = workSegments.size();
			// toArray reuses the array when it is large enough, so entries past nSegments may be
			// stale; only the first nSegments are sorted and checked.
			segments = workSegments.toArray(segments);
			// The graph spans all live layer edges, not just the work segments, so endpoint
			// degrees count every neighbour.
			CollectionUtilities.addAll(workSegments, layerEdges);
			CollectionUtilities.removeAll(workSegments, result.getRemovedSegments());
			final Map<CEStreetNode, List<CEStreetSegment>> node2segments = GraphUtilities.createGraphContext(workSegments)._getNode2Seg();

			// Segments whose less-connected end has fewer neighbours come first: end degrees 1 and
			// 3 (key 1) come before 2 and 4 (key 2).
			Arrays.sort(segments, 0, nSegments, new Comparator<CEStreetSegment>() {
				@Override
				public int compare(CEStreetSegment o1, CEStreetSegment o2) {
					int n1 = Math.min(node2segments.get(o1.getNode0()).size(), node2segments.get(o1.getNode1()).size());
					int n2 = Math.min(node2segments.get(o2.getNode0()).size(), node2segments.get(o2.getNode1()).size());
					if (n1 < n2) {
						return -1;
					}
					if (n1 > n2) {
						return 1;
					}
					return CEModelUtilities.IATTR_OBJ_CMP.compare(o1, o2);
				}
			});

			ICenterCubicFactory ccf = createCenterCubicFactory(layer, node2segments, frozenAttr);

			badSegments.clear();
			for (int i = 0; i < nSegments; i ++) {
				CEStreetSegment segment = segments[i];
				// Only segments whose end-node variants pass shouldMerge are tested; ccf.create
				// also writes shapes and the invalid flag onto each tested segment.
				if (GraphAlgorithms.shouldMerge(segment.getNode0().getVariant(), segment.getNode1().getVariant()) && !ccf.create(segment).valid) {
					badSegments.add(segments[i]);
				}
			}

			if (badSegments.isEmpty()) {
				break;
			}

			for (CEStreetSegment seg: badSegments) {
				if (isRemoved(seg)) {
					continue;
				}
				CEStreetNode node0 = seg.getNode0();
				CEStreetNode node1 = seg.getNode1();
				List<CEStreetSegment> segs0 = node2segments.get(node0);
				List<CEStreetSegment> segs1 = node2segments.get(node1);
				boolean removedNeighbor = false;
				// A bad segment is skipped when any neighbour counts as removed, because
				// node2segments was built before this pass's merges; the next pass rebuilds it and
				// can try again.
				for (CEStreetSegment neigh: segs0) {
					if (isRemoved(neigh)) {
						removedNeighbor = true;
						break;
					}
				}
				if (!removedNeighbor) {
					for (CEStreetSegment neigh: segs1) {
						if (isRemoved(neigh)) {
							removedNeighbor = true;
							break;
						}
					}				
				}
				if (removedNeighbor) {
					continue;
				}
				mergeNodes.clear();
				mergeNodes.add(node0);
				mergeNodes.add(node1);
				mergeSeg.clear();
				mergeSeg.add(seg);
				CollectionUtilities.addAll(mergeSeg, segs0);
				CollectionUtilities.addAll(mergeSeg, segs1);
				validatePriorities(mergeSeg);

				// The radius is 1.1 times the 2D length, so the two end nodes reach each other; a
				// 5-unit segment gives 5.5.
				float maxDist = Math.max(1.1f * seg.length2d(), mergeDist);
				GraphAlgorithms.mergeSegments(mergeNodes, mergeSeg, node2segments, result, maxDist, priorities, new2old, new NullProgressMonitor(), Float.MAX_VALUE);
			}
			// no progress since the last pass: widen the merge distance
			if (oldProblems == badSegments.size()) {
				// Starting at 1e-7, two stalled passes give 1e-6 and then 1e-5; this only matters
				// for segments shorter than mergeDist / 1.1.
				mergeDist *= 10;
			}
			oldProblems = badSegments.size();
		}
	}

	/**
	 * Builds a segment's cubic shapes; CenterCubicFactory forwards setUpdateContextOnly only to a
	 * SimpleDataProvider.
	 */
	public interface ICenterCubicFactory {
		Connector.Result create(CEStreetSegment seg);

		void setUpdateContextOnly();
	}

	public static CenterCubicFactory createCenterCubicFactory(CEStreetLayer layer, Map<CEStreetNode, List<CEStreetSegment>> node2Seg, IFrozenAttributes attr) {
		return new CenterCubicFactory(layer, node2Seg, attr);
	}

	public static class CenterCubicFactory implements ICenterCubicFactory {
		private DataProvider data;

		private Connector connector;

		public CenterCubicFactory(CEStreetLayer layer, Map<CEStreetNode, List<CEStreetSegment>> node2Seg, IFrozenAttributes attr) {
			data = new SimpleDataProvider(layer, node2Seg, attr);
			connector = new CubicConnector();
		}

		public CenterCubicFactory(DataProvider data) {
			this.data = data;
			this.connector = new CubicConnector();
		}

		@Override
		public Connector.Result create(CEStreetSegment seg) {
			CEStreetNode sn = seg.getNode0();
			CEStreetNode en = seg.getNode1();
			ConnectorParams params = new ConnectorParams();
			params.entry.transition = data.getTransition(sn);
			params.exit.transition = data.getTransition(en);
			params.entry.connection = data.getConnection(seg, seg.getNode0());
			params.exit.connection = data.getConnection(seg, seg.getNode1());
			params.set(data.getPrecision(seg), data.getNumLanes(seg), ConnectorParams.StreetMode.OFFSET_CUBIC_ONLY);
			Connector.Result result = connector.create(params);
			sn.setOffsetCenter(params.entry.transition.getOffsetCenter());
			en.setOffsetCenter(params.exit.transition.getOffsetCenter());
			seg.setInvalidShapes(!result.valid);
			// An invalid result gets a trivial cubic between the node positions, with offset and
			// center sharing one object, and the segment's stored cubics stay as they were.
			if (!result.valid) {
				result.centerCubic = TransitionUtilities.createTrivialCenterCubic(sn.getPosition(), en.getPosition());
				result.offsetCubic = result.centerCubic;
			} else {
				seg.setOffsetCubic(result.offsetCubic);
				seg.setCenterCubic(result.centerCubic);
			}

			return result;
		}

		@Override
		public void setUpdateContextOnly() {
			if (data instanceof SimpleDataProvider) {
				((SimpleDataProvider)data).setUpdateContextOnly();
			}
		}
	}

	public IFrozenAttributes createFrozenAttr() {
		return new FrozenAttributes(model);
	}

	/**
	 * Created segments count as live even when they are also listed as removed; any other segment
	 * is gone if it was removed or is not among layerEdges.
	 */
	private boolean isRemoved(CEStreetSegment seg) {
		if (result.getCreatedSegments().contains(seg)) {
			return false;
		}
		if (result.getRemovedSegments().contains(seg)) {
			return true;
		}
		if (!layerEdges.contains(seg)) {
			return true;
		}
		return false;
	}

	/**
	 * Fills nodes with the segments' end nodes. Then, over the graph of live layer edges, it adds
	 * every node that is itself the root ancestor of one of them, together with all its incident
	 * segments, and it changes the segments argument in place.
	 */
	private void addNodesAndNeighborEdges(Set<CEStreetSegment> segments, IdentityHashSet<CEStreetNode> nodes) {
		for (CEStreetSegment seg: segments) {
			CollectionUtilities.addAll(nodes, seg.getNodes());
		}
		IdentityHashSet<CEStreetSegment> tmpSegments = new IdentityHashSet<CEStreetSegment>();
		CollectionUtilities.addAll(tmpSegments, layerEdges);
		CollectionUtilities.removeAll(tmpSegments, result.getRemovedSegments());

		IdentityHashSet<CEStreetNode> parents = new IdentityHashSet<CEStreetNode>();
		for (CEStreetNode node: nodes) {
			parents.add((CEStreetNode)findParent(node));
		}
		GraphUtilities.GraphContext gc = GraphUtilities.createGraphContext(tmpSegments);
		Map<CEStreetNode, List<CEStreetSegment>> node2segments = gc._getNode2Seg();
		for (Map.Entry<CEStreetNode, List<CEStreetSegment>> entry: node2segments.entrySet()) {
			if (parents.contains(entry.getKey())) {
				// The key is already a root here, so findParent returns it unchanged.
				nodes.add((CEStreetNode)findParent(entry.getKey()));
				CollectionUtilities.addAll(segments, entry.getValue());
			}
		}
	}

	/**
	 * Each created segment or node gets, under its own UUID, a copy of its oldest ancestor's
	 * attributes found through new2old, so pieces of a split inherit the original's attributes.
	 */
	public CEObjectAttributeMap getAddedAttributes() {
		CEObjectAttributeMap ret = new CEObjectAttributeMap();
		for (CEStreetSegment seg: result.getCreatedSegments()) {
			CEObjectAttributeMap.copy(findParent(seg).getUUID(), am, seg.getUUID(), ret);
		}
		for (CEStreetNode node: result.getCreatedNodes()) {
			CEObjectAttributeMap.copy(findParent(node).getUUID(), am, node.getUUID(), ret);
		}
		return ret;
	}

	/**
	 * Removed objects keep their own attributes under their own UUID.
	 */
	public CEObjectAttributeMap getRemovedAttributes() {
		CEObjectAttributeMap ret = new CEObjectAttributeMap();
		for (CEStreetSegment seg: result.getRemovedSegments()) {
			CEObjectAttributeMap.copy(seg.getUUID(), am, seg.getUUID(), ret);
		}
		for (CEStreetNode node: result.getRemovedNodes()) {
			CEObjectAttributeMap.copy(node.getUUID(), am, node.getUUID(), ret);
		}
		return ret;
	}
	public AlgorithmOperations.AlgorithmState getAlgorithmState() {
		return getAlgorithmState(null);
	}

	/**
	 * Returns null when skip reports nothing to do; a null algoAttributes never skips unless the
	 * layer is missing.
	 */
	public AlgorithmOperations.AlgorithmState getAlgorithmState(GraphCleanupAttributes algoAttributes) {
		assert model != null;
		if (skip(algoAttributes)) {
			return null;
		}
		AlgorithmOperations.AlgorithmState as = new AlgorithmOperations.AlgorithmState(model);
		AlgorithmOperations.AlgorithmState.LayerModification lm = new AlgorithmOperations.AlgorithmState.LayerModification(false);
		lm.addRemovedObjects(result.getRemovedSegments());
		lm.addRemovedObjects(result.getRemovedNodes());
		lm.addAddedObjects(result.getCreatedSegments());
		lm.addAddedObjects(result.getCreatedNodes());
		as.getLayerModifications().put(layer, lm);
		as.setAttributeMaps(getAddedAttributes(), getRemovedAttributes());
		for (CEStreetNode newNode: result.getCreatedNodes()) {
			// Each created node gets a source entry for /ce/crossing/shapeCreation in the
			// added-attribute map.
			CEModelUtilities.setAttributeSourceNoUpdate(newNode, "/ce/crossing/shapeCreation", null, as.getAddedAttributes());
		}
		return as;
	}



	/**
	 * True when there is no layer, or when attributes are given and all four steps are off.
	 */
	private boolean skip(GraphCleanupAttributes algoAttributes) {
		if (layer == null) {
			return true;
		}
		if (algoAttributes == null) {
			return false;
		}
		if (algoAttributes.getIntersectEnabled() || algoAttributes.getSnapNodesToEdgesEnabled() ||
				algoAttributes.getMergeEnabled() || algoAttributes.RESOLVE_CONFLICT_SHAPES) {
			return false;
		} else {
			return true;
		}
	}

	IAttributeObject findParent(IAttributeObject object) {
		return findParent(object, new2old);
	}

	/**
	 * Follows new2old links until an object has none: with C→B and B→A it returns A, and an object
	 * with no entry returns itself. A cycle in the map would never end.
	 */
	public static IAttributeObject findParent(IAttributeObject object,
			Map<IAttributeObject, IAttributeObject> new2old) {
		while (true) {
			IAttributeObject tmp = new2old.get(object);
			if (tmp == null) {
				return object;
			}

			object = tmp;
		}
	}


	/**
	 * Intersects the given segments with each other and adds the resulting
	 * work segments to the result collection.
	 */
	public void intersectSimpleSegments(Collection<CEStreetSegment> segments, Collection<CEStreetSegment> result) {
		// Sets the source and layer edges to the same identity set and fresh priorities, then
		// intersects with a fixed distance and height of 0.1 without constraints. result, new2old
		// and model still come from the constructor.
		this.sourceSegments = new IdentityHashSet<CEStreetSegment>(segments);
		this.layerEdges = this.sourceSegments;
		priorities = new IdentityHashMap<CEStreetSegment, Float>(this.sourceSegments.size());
		validatePriorities(this.sourceSegments);
		this.intersect(0.1f, 0.1f, false);
		result.addAll(this.compWorkSegments());
	}
}
