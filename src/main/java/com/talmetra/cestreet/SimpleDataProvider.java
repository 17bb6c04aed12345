/*
 * Supplies street transitions for nodes and per-segment values through DataProvider, working from
 * a node-to-segments map and frozen attributes given at construction. getTransition builds
 * contexts from these and passes them, with a node wrapper, to its own TransitionGenerator. Once
 * setUpdateContextOnly is called, the flag is copied into every later context. dispose clears the
 * fields and empties the attributes, so no call may follow it.
 */
package com.talmetra.cestreet;

import com.talmetra.geometry.streets.TransitionGenerator;
import com.talmetra.geometry.streets.transitions.ITransition;

import java.util.List;
import java.util.Map;

import org.corebounce.collections.Tuple2;

public class SimpleDataProvider implements DataProvider {

	private TransitionGenerator		generator	= new TransitionGenerator();

	private Map<CEStreetNode, List<CEStreetSegment>> node2seg;
	private IFrozenAttributes attr;
	private boolean updateContextOnly;

	private CEStreetLayer layer; 	
	
	public SimpleDataProvider(
			CEStreetLayer layer,
			Map<CEStreetNode, List<CEStreetSegment>> node2seg,
			IFrozenAttributes attr) {
		this.layer = layer;
		this.node2seg = node2seg;
		this.attr = attr;
	}

	@Override
	public void dispose() {
		generator = null;
		node2seg = null;
		// Empties the attributes object supplied by the caller, so it is unusable elsewhere
		// afterwards too.
		attr.clear();
		attr = null;
	}

	@Override
	public ITransition getTransition(CEStreetNode node) {
		
		Tuple2<TransitionGenerator.TransitionContext, TransitionGenerator.ConnectorContext[]> result = DataProviderUtil.createContext(node, node2seg, attr);
		result.left.updateContextOnly = this.updateContextOnly;
		
		return generator.generate(
				new CEStreetNodeWrapper(node, layer, attr), result.left, result.right);
	}

	@Override
	public int getConnection(CEStreetSegment segment, CEStreetNode node) {
		// Returns the segment's position in the node's list, or -1 if it is absent; a node missing
		// from the map makes get return null and the call throw.
		return node2seg.get(node).indexOf(segment);
	}

	@Override
	public float getPrecision(CEStreetSegment segment) {
		return StreetUtilities.getPrecision(segment, attr);
	}

	@Override
	public float getPrecision(CEStreetNode node) {
		return StreetUtilities.getPrecision(node, attr);
	}

	@Override
	public int getNumLanes(CEStreetSegment segment) {
		return StreetUtilities.getNumLanes(segment, attr);
	}

	public void setUpdateContextOnly() {
		this.updateContextOnly = true;
		
	}


}
