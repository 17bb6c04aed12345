package com.talmetra.cestreet.algos;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cemodel.ICEAlgoAttributes;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.FrozenAttributes;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.IFrozenAttributes;
import com.talmetra.cestreet.StreetUtilities;
import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Extend this class if you want to iterate over contiguous groups of streets. i.e. one at a time the algorithm will be
 * given an ordered list of street edges over which to expand.
 * 
 * This works by using addContiguousEdges(...)
 */
public abstract class ContiguousStreetAlgo<ATTR extends ICEAlgoAttributes> implements ICEAlgorithm<ATTR> {

	protected CEModel model;

	protected AlgorithmOperations.AlgorithmState state;

	protected CEObjectAttributeMap added;
	protected CEObjectAttributeMap removed;

	protected Collection<?> selection;
	protected List<CEStreetSegment> objectsToSelect;

	Set<CEStreetSegment> allSelectedStreets;
	protected Set<IAttributeObject> objectsToUpdate = new IdentityHashSet<IAttributeObject>();

	protected IFrozenAttributes attr;

	abstract void process(List<AbstractDerivableSource> contiguousGroup,
			Collection<CEStreetSegment> s);

	/**
	 * is called after process executed
	 */
	protected void postProcess() {
	}

	/**
	 * Collects the chain of streets connected to the seed through nodes of degree two, in order, with the nodes
	 * between them. Visited streets are removed from remaining.
	 */
	public static void addContiguousEdges(CEStreetSegment seed, Set<CEStreetSegment> remaining,
			List<AbstractDerivableSource> contiguousEdges,
			Map<CEStreetNode, List<CEStreetSegment>> node2Seg) {

		/* pop from remaining -- seed may have already been visited, so make this a noop */
		if (!remaining.contains(seed))
			return;

		contiguousEdges.add(seed);
		remaining.remove(seed); // mark visited

		CEStreetNode iterNode = seed.getNode1();
		CEStreetSegment last = seed;
		/* follow node1 */
		while (iterNode != null) {
			// Only pass-through nodes with exactly two incident streets extend the chain;
			// junctions and dead ends stop it. The map must hold an entry for every node reached,
			// otherwise get() returns null and this throws.
			if (node2Seg.get(iterNode).size() != 2) {
				break;
			}

			// "any other street that is not last"
			CEStreetSegment choice = null;
			for (CEStreetSegment e : node2Seg.get(iterNode)) {
				if (e != last && remaining.contains(e)) {
					choice = e; // pop
					break;
				}
			}
			// When no unvisited neighbour exists, the loop closed on itself or the other street
			// lies outside remaining; choice stays null and the walk ends.
			if (choice != null) {
				// The list alternates street, node, street, so the node goes in before the street
				// it leads to.
				contiguousEdges.add(iterNode); // add between
				contiguousEdges.add(choice);
				remaining.remove(choice); // pop, mark visited
			}
			last = choice;
			iterNode = choice != null ? choice.getOtherNode(iterNode) : null;
		}

		// Reset to the seed before walking the other way, since last was left null or at the far
		// end by the first walk.
		last = seed;
		iterNode = seed.getNode0();
		/* follow node0 */
		while (iterNode != null) {
			if (node2Seg.get(iterNode).size() != 2) {
				break;
			}
			// "any other street that is not last"
			CEStreetSegment choice = null;
			for (CEStreetSegment e : node2Seg.get(iterNode)) {
				if (e != last && remaining.contains(e)) {
					choice = e; // pop
					break;
				}
			}
			if (choice != null) {
				// Prepending keeps the whole list ordered from the node0 end to the node1 end,
				// with the seed in the middle.
				contiguousEdges.add(0, iterNode); // add between
				contiguousEdges.add(0, choice);
				remaining.remove(choice); // pop, mark visited
			}
			last = choice;
			iterNode = choice != null ? choice.getOtherNode(iterNode) : null;
		}
	}

	@Override
	public void init(CEModel model) {
	}

	protected boolean differentWidths(CEStreetSegment e, CEStreetSegment e2) {
		if (StreetUtilities.getStreetWidth(e) != StreetUtilities.getStreetWidth(e2)) {
			return true; // split at transitions of road widths straight away, these are junction points
		}

		// True when the streets meet head to tail, so both run the same way and their left and
		// right sidewalks line up directly.
		boolean commonIs1x1 = e.getNode1() == e2.getNode0() || e2.getNode1() == e.getNode0();

		if (commonIs1x1) {
			/* compare 1x1 widths */
			if (StreetUtilities.getSidewalkWidth(e, true, attr) == StreetUtilities.getSidewalkWidth(e2, true,
					attr)
					&& StreetUtilities.getSidewalkWidth(e, false, attr) == StreetUtilities.getSidewalkWidth(
							e2,
							false, attr)) {
				return false;
			} else {
				return true; // split at transitions
			}
		} else {
			/* compare 1x1 and 0x0 widths */
			if (StreetUtilities.getSidewalkWidth(e, true, attr) == StreetUtilities.getSidewalkWidth(e2, false,
					attr)
					&& StreetUtilities.getSidewalkWidth(e, false, attr) == StreetUtilities.getSidewalkWidth(
							e2,
							true, attr)) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * @pre e,e2 are connected.
	 * @return angle in radians
	 */
	protected static float angleBetween(CEStreetSegment e, CEStreetSegment e2) {
		CEStreetNode joint = e.getCommonNode(e2);

		Vector3Df p0 = new Vector3Df(joint.getPosition());

		Vector3Df a = new Vector3Df(e.getOtherNode(joint).getPosition());

		a.sub(p0, a); // dir from p0 to a

		Vector3Df b = new Vector3Df(e2.getOtherNode(joint).getPosition());

		b.sub(p0, b); // dir from p0 to b
		// Without this, a and b both point away from the joint; flipping b measures the turn from
		// e into e2, which is 0 for a straight continuation.
		b.negate(b); // face towards joint so we don't have to deal with 360 deg rotations

		float result = a.angle(b);

		a.negate(a);

		Vector3Df axis = a.cross(b, null);

		// The sign of the vertical (index 1) cross product component gives the turn direction, so
		// the result is signed in radians.
		if (axis.c[1] > 0) {
			return result;
		} else {
			return -result;
		}
	}

	@Override
	public void run(IProgressMonitor monitor) {

		model = CEModelProvider.getDefault().getCurrentModel();

		added = new CEObjectAttributeMap();
		removed = new CEObjectAttributeMap();

		objectsToSelect = new ArrayList<CEStreetSegment>();
		objectsToUpdate = new IdentityHashSet<IAttributeObject>();

		state = new AlgorithmOperations.AlgorithmState(model);

		state.setAttributeMaps(added, removed, true, objectsToUpdate);

		this.attr = new FrozenAttributes(model);

		allSelectedStreets = new HashSet<CEStreetSegment>();

		// A derived shape counts as its source street, so picking a street or its generated model
		// selects the same segment.
		for (Object o : selection) {
			if (o instanceof CEStreetSegment) {
				allSelectedStreets.add((CEStreetSegment) o);
			} else if (o instanceof Derivable
					&& ((Derivable) o).getDerivableSource() instanceof CEStreetSegment) {
				allSelectedStreets.add((CEStreetSegment) ((Derivable) o).getDerivableSource());
			}
		}

		// nothing selected: use all streets of the visible graph layers
		if (allSelectedStreets.isEmpty()) {
			for (CELayer layer : model.getLayers()) {
				if (layer.isVisible() && layer instanceof CEGraphLayer) {
					CEGraphLayer graphLayer = (CEGraphLayer) layer;
					for (Object o : graphLayer.getEdges()) {
						if (o instanceof CEStreetSegment) {
							allSelectedStreets.add((CEStreetSegment) o);
						}
					}
				}
			}
		}

		monitor.beginTask("", allSelectedStreets.size());

		Set<CEStreetSegment> remaining = new HashSet<CEStreetSegment>(allSelectedStreets);
		GraphUtilities.GraphContext context = new GraphUtilities.GraphContext();
		context.addAll(remaining);
		while (!remaining.isEmpty()) {
			List<AbstractDerivableSource> contiguousEdges = new ArrayList<AbstractDerivableSource>();
			// The seed is arbitrary; addContiguousEdges grows in both directions, so any street in
			// a chain yields the same group.
			CEStreetSegment seed = remaining.iterator().next(); // arbitrary order
			addContiguousEdges(seed, remaining, contiguousEdges, context._getNode2Seg());

			if (!contiguousEdges.isEmpty()) {
				process(contiguousEdges, objectsToSelect);
				monitor.subTask(getMonitorTaskPrefix() + remaining.size());
				// A group of n streets has n-1 nodes between them, so size/2+1 recovers n; for 3
				// streets the list holds 5 entries and 5/2+1 = 3.
				monitor.worked(contiguousEdges.size() / 2 + 1);
			}
		}

		postProcess();
		monitor.done();
	}

	protected String getMonitorTaskPrefix() {
		return I18N.REMAINING_STREETS.value();
	};

	@Override
	public void finish() {
		// All changes gathered in added, removed and objectsToUpdate during run are applied here
		// as a single operation.
		AlgorithmOperations.execute(OperationManager.OP.COMMIT, model, state, getName());
		model.getSelectionProvider().setSelection(new StructuredSelection(objectsToSelect));
	}

}
