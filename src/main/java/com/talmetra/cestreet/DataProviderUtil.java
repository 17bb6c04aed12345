/*
 * Turns a street node and its attached segments into the inputs TransitionGenerator needs: one
 * TransitionContext describing the node and one ConnectorContext per attached segment. Every value
 * is read through the given IFrozenAttributes via StreetUtilities or taken from segment geometry.
 * Connector i describes the i-th segment of the node's list in the node-to-segment map, which is
 * the index CachedDataProvider.getConnection reports.
 */
package com.talmetra.cestreet;

import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext;

import java.util.List;
import java.util.Map;

import org.corebounce.collections.Tuple2;

public class DataProviderUtil {

    /**
     * Creates context objects for a single node.
     */
    public static Tuple2<TransitionContext, ConnectorContext[]> createContext(
            CEStreetNode node,
            Map<CEStreetNode, List<CEStreetSegment>> node2segs,
            IFrozenAttributes attr) {
        return new Tuple2<TransitionContext, ConnectorContext[]>
        (createTransitionContext(node, attr, node2segs),
                createConnectorContexts(node, node2segs, attr));
    }

    /**
     * Creates a TransitionContext for a node.
     */
    public static TransitionContext createTransitionContext(CEStreetNode node, IFrozenAttributes attr, Map<CEStreetNode, List<CEStreetSegment>> n2seg) {
        TransitionContext context = new TransitionContext();
        context.position.set(node.getPosition());
        context.type = StreetUtilities.getType(node, attr);

        context.arcRadius = StreetUtilities.getMinArcRadius(node, attr);
        context.precision = StreetUtilities.getPrecision(node, attr);
        context.jn = StreetUtilities.getPrincipleStByGraphOrder(node, attr, n2seg);
        // Only the fields of the node's own type are set: CROSSING, JUNCTION and SMART get corner
        // style and minimum angle, ROUNDABOUT gets inner radius and street width, and any other
        // type keeps the defaults of a fresh TransitionContext.
        switch (context.type) {
        case CROSSING:
        case JUNCTION:
        case SMART:
            context.cornerStyle = StreetUtilities.getCornerStyle(node, attr);
            context.minAngle = StreetUtilities.getMinAngle(node, attr);
            break;
        case ROUNDABOUT:
            context.radiusInner = StreetUtilities.getRoundaboutRadiusInner(node, attr);
            context.streetWidth = StreetUtilities.getRoundaboutStreetWidth(node, attr);
            break;
        default:
            break;
        }
        return context;
    }

    /**
     * Creates an array of ConnectorContext for a node.
     */
    public static ConnectorContext[] createConnectorContexts(CEStreetNode node, Map<CEStreetNode, List<CEStreetSegment>>n2seg, IFrozenAttributes attr) {
        // A node absent from the map yields null here and the size call throws; a node with no
        // segments yields an empty array.
        List<CEStreetSegment> connections = n2seg.get(node);
        ConnectorContext[] ics = new ConnectorContext[connections.size()];
        for (int i=0;i<connections.size();i++) {
            ics[i] = new ConnectorContext();
        }
        for (int i=0;i<connections.size();i++) {
            setAttributes(node, connections.get(i), attr, ics[i]);
        }
        for (int i=0;i<connections.size();i++) {
            // The flags compare the node with opposite ends of the segment, so curve and farCurve
            // get handles chosen by different flags unless both ends are this node.
            connections.get(i).getCurveHandle(ics[i].curve, connections.get(i).getNode0()==node);
            connections.get(i).getCurveHandle(ics[i].farCurve, connections.get(i).getNode1()==node);
            ics[i].farNode.set(connections.get(i).getFarNode(node).getPosition());
        }
        return ics;
    }

    private static void setAttributes(CEStreetNode node, CEStreetSegment connection, IFrozenAttributes attr, ConnectorContext ic) {
        assert(ic!=null);
        ic.sw = StreetUtilities.getStreetWidth(connection, attr);
        ic.so = StreetUtilities.getStreetOffset(connection, attr);
        // The two sidewalk widths differ only in the boolean argument, and each is read relative
        // to this node.
        ic.sww0 = StreetUtilities.getSidewalkWidth(connection, true, node, attr);
        ic.sww1 = StreetUtilities.getSidewalkWidth(connection, false, node, attr);
        ic.precision = StreetUtilities.getPrecision(connection, attr);
        ic.forward = connection.getNode0()==node;
        ic.numLanes = StreetUtilities.getNumLanes(connection, attr);
    }

}
