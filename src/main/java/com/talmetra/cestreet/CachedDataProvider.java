/*
 * Answers DataProvider queries for one street layer using a FrozenAttributes snapshot of the
 * model. Precision and lane counts go straight to StreetUtilities, while getTransition builds node
 * and connector contexts through DataProviderUtil from the layer's node-to-segment map, runs the
 * TransitionGenerator and keeps the result per node. dispose clears and drops every field, so no
 * call may follow it.
 */
package com.talmetra.cestreet;

import com.talmetra.cemodel.CEModel;
import com.talmetra.geometry.streets.TransitionGenerator;
import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext;
import com.talmetra.geometry.streets.transitions.ITransition;

import java.util.List;
import java.util.Map;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.Tuple2;

/**
 * 
 * A data provider which caches the generated transition per node and does not
 * check for staleness. Thus, this provider should only be used for a short period.
 *
 */
public class CachedDataProvider implements DataProvider {

    private TransitionGenerator generator = new TransitionGenerator();
    private FrozenAttributes attr;
    /**
     * Keyed by node identity, not equals, so each node instance is generated at most once as long
     * as it yields a non-null transition.
     */
    private Map<CEStreetNode, ITransition> node2transition = new IdentityHashMap<CEStreetNode, ITransition>();
    private CEStreetLayer layer;

    public CachedDataProvider(CEStreetLayer layer, CEModel owner) {
        this.layer = layer;
        attr = new FrozenAttributes(owner);
    }

    @Override
    public void dispose() {
        generator = null;
        attr.clear();
        attr = null;
        node2transition.clear();
        node2transition = null;
    }

    @Override
    public ITransition getTransition(CEStreetNode node) {
        ITransition transition = node2transition.get(node);
        // A null generator result is stored but still reads as missing, so such a node is
        // regenerated on every call.
        if (transition == null) {
            Tuple2<TransitionContext, ConnectorContext[]> contexts = DataProviderUtil.createContext(node, getNode2Seg(node), attr);

            transition =
                    generator.generate(
                            new CEStreetNodeWrapper(node, layer, attr),
                            contexts.left,
                            contexts.right);
            node2transition.put(node, transition);
        }
        return transition;
    }

    @Override
    public int getConnection(CEStreetSegment seg, CEStreetNode node) {
        // Returns the segment's position in the node's segment list, or -1 from indexOf when seg
        // is not attached; a node with no list makes get return null, and the call throws.
        return getNode2Seg(node).get(node).indexOf(seg);
    }

    @Override
    public float getPrecision(CEStreetSegment segment) {
        return StreetUtilities.getPrecision(segment, attr);
    }

    @Override
    public float getPrecision(CEStreetNode node) {
        return StreetUtilities.getPrecision(node, attr);
    }

    private static Map<CEStreetNode, List<CEStreetSegment>> getNode2Seg(CEStreetNode node) {
        CEStreetLayer layer = node.getLayer();
        assert layer != null;
        return layer.getGraphContext()._getNode2Seg();
    }

    @Override
    public int getNumLanes(CEStreetSegment segment) {
        return StreetUtilities.getNumLanes(segment, attr);
    }

}
