/*
 * Gives the selected street networks heights so that crossing roads are separated in layers and
 * joined by ramps no steeper than a set gradient. For each street layer in the selection, run
 * intersects the segments and groups nodes lying within 2 units of each other into stacks. It then
 * merges nodes joined by short segments, pins heights from existing positions or from layer,
 * height, tunnel and bridge attributes, and chains segments into meta edges ordered widest and
 * longest first. Each meta edge is cut at ramp points, and each piece is shaped by a cubic curve
 * that writes node heights and curve handle heights. The per-layer results, optionally raised onto
 * terrain, go into one HeightFixerState that finish commits as an undoable operation. loadParams
 * must come before run, and run before finish or finishNonModelEdges.
 */
package com.talmetra.cestreet.algos;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.IFrozenAttributes;
import com.talmetra.cestreet.StreetUtilities;
import com.talmetra.ceui.tools.handles.CurveHandleOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.MultiMap;
import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Cubic;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.threads.Exec;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.util.AdjacentCoupleIterator;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps the settings from loadParams plus working state that run resets for each layer; every
 * helper below reads and writes these fields, so one instance handles one layer at a time.
 */
public class StreetHeightFixer implements ICEAlgorithm<StreetHeightFixerAttributes> {
    String layerAttr;
    String absHeightAttr;
    /**
     * Height of one layer step: it scales layer attribute values, it is the default tunnel or
     * bridge height, and it is the vertical gap findClosestInStack keeps between stacked roads.
     */
    float layerAttrFactor;
    /**
     * Largest rise per unit of plan distance; getDistanceForDrop and getDropForDistance turn
     * heights into ramp lengths with it.
     */
    float maxGradient = 0.1f;
    /**
     * Multiplies the combined ramp length when assignRampTo decides whether a span between two
     * raised ends comes down to ground; assignRampTo replaces it with Float.MAX_VALUE when enough
     * segments carry attributes.
     */
    float bridgePreference = 1;
    /**
     * When set, a node whose current y is larger than 0.1 in magnitude keeps that y as its height
     * and goes into lockedNodes.
     */
    boolean lockNonZero = true;
    /**
     * When set, negative candidate heights are refused in findClosestInStack and skipped when
     * segment attributes are averaged at a node.
     */
    boolean noTunnels = false;
    /**
     * When set, run adds the terrain elevation under each unlocked node to its solved height.
     */
    boolean aboveTerrain = false;
    /**
     * When set, only junctions and stacked nodes take averaged segment attributes, and
     * assignRampTo centres a ramp where the segment attribute changes.
     */
    boolean softLayerConstraint = true;

    //fields:
    private CEModel model;
    /**
     * Created once per run and shared by all layers, so finish commits every layer in one
     * operation.
     */
    HeightFixerState heightState;
    Collection<?> selection;
    /**
     * Node heights pinned so far, relative to ground unless the node is locked; cubic adds to it
     * while meta edges are solved, so later meta edges see those nodes as pinned.
     */
    Map<CEStreetNode, Float> heightSetNodes;
    /**
     * Nodes whose height came from their existing y; run gives them no terrain offset.
     */
    Set<CEStreetNode> lockedNodes;
    /**
     * Each node maps to one list shared by all nodes of its stack, so a change to the list is seen
     * through every member.
     */
    MultiMap<CEStreetNode, CEStreetNode> stackedNodes;
    /**
     * Node-to-segment adjacency for the current layer; findNodeIn and the merge step keep it in
     * step when segments are sliced or merged.
     */
    GraphUtilities.GraphContext<CEStreetSegment, CEStreetNode> graphContext;
    GraphCleanupState gc;
    CEStreetLayer layer;
    GraphCleanupState.CenterCubicFactory ccf;
    /**
     * Frozen attributes used for street widths and principal-street order.
     */
    IFrozenAttributes attr;

    /**
     * Scratch vector that cubic reuses to read curve handles.
     */
    static Vector3Df tmpVec = new Vector3Df();

    @Override
    public void loadParams(Collection<?> selection, StreetHeightFixerAttributes attr) {
        // Tunnels is inverted into noTunnels, and layer is cleared because run takes it from each
        // selected layer.
        this.selection = selection;
        this.layerAttr = attr.getLayerObjectAttr();
        this.absHeightAttr = attr.getAbsStreetHeightAttr();
        this.layerAttrFactor = attr.getLayerHeight();
        this.maxGradient = attr.getGradient();
        this.bridgePreference = attr.getBridge();
        this.noTunnels = !attr.getTunnels();
        this.lockNonZero = attr.getLockNonZero();
        this.softLayerConstraint = attr.getSoft();
        this.aboveTerrain = attr.getAboveTerrain();
        this.layer = null; //will be populated for each layer
    }

    @Override
    public String getName() {
        return I18N.STREET_HIGHT_SOLVER.value();
    }

    public void init(CEModel model) {}

    public void finish() {
        // Commits the state that run built; calling it before run leaves heightState null.
        execute(OperationManager.OP.COMMIT, model, heightState);
    }

    public Collection<CEStreetSegment> finishNonModelEdges() {
        // Applies the same changes as a commit but outside the operation manager and without
        // updates, returning the segments whose handles changed.
        return heightState.doNonModelEdges(model);
    }

    public void setLayer(CEStreetLayer streetLayer) {
        // run overwrites this for every layer key that is not null.
        this.layer = streetLayer;
    }

    public void run(IProgressMonitor monitor) {
        this.model = CEModelProvider.getDefault().getCurrentModel();
        this.heightState = new HeightFixerState(model);
        try {
            Map<CEStreetLayer, Set<CEStreetSegment>> objects = CEModelUtilities.filterObjectsAllLayers(selection,
                    CEStreetSegment.class);

            for (Map.Entry<CEStreetLayer, Set<CEStreetSegment>> entry : objects.entrySet()) {
                // A null key keeps the layer from the previous entry or from setLayer.
                if (entry.getKey() != null)
                    this.layer = entry.getKey();

                monitor.subTask(I18N.PROCESSING_LAYER_layer_getLabel.value(layer.getLabel()));

                // Ordered by IATTR_OBJ_CMP so the segments are walked in a stable order;
                // intersectSimpleSegments fills it with the intersected segments.
                Set<CEStreetSegment> segments = new TreeSet<CEStreetSegment>(CEModelUtilities.IATTR_OBJ_CMP);
                gc = new GraphCleanupState(model, layer);
                gc.intersectSimpleSegments(entry.getValue(), segments);

                // Frozen after intersection, so widths and principal-street order are read from
                // the intersected segments.
                attr = gc.createFrozenAttr();

                C3DObjectSet spatialSegs = new C3DObjectSet();
                spatialSegs.addAll(segments);

                // Per-layer maps start empty because nodes from different layers do not interact.
                heightSetNodes = new IdentityHashMap<CEStreetNode, Float>();
                lockedNodes = new IdentityHashSet<CEStreetNode>();
                stackedNodes = new MultiMap<CEStreetNode, CEStreetNode>();

                monitor.subTask(I18N.IDENTIFYING_ROADS.value());

                // split the segments array into groups, where groups are 'equivalent':
                // for each node, find its 'stack', within a 2 meter distance.

                graphContext = new GraphUtilities.GraphContext<CEStreetSegment, CEStreetNode>();
                graphContext.addAll(segments);

                // Besides building the meta edges, this merges close nodes and fills
                // heightSetNodes, lockedNodes and stackedNodes.
                List<MEdge> metaEdges = buildMetaEdges(segments, spatialSegs);


                // Created after merging, so it is built from the merged node-to-segment map that
                // slicing will use.
                ccf = GraphCleanupState.createCenterCubicFactory(layer, graphContext._getNode2Seg(), attr);
                CurveHandleStateBuilder chsb = new CurveHandleStateBuilder();

                monitor.beginTask(I18N.FINDING_HEIGHTS_ON_LAYER_layer.value(layer), metaEdges.size());
                // Meta edges are solved in their sorted order; heights written by an earlier edge
                // pin shared nodes for later ones.
                for(int i = 0; i < metaEdges.size(); i++) {
                    monitor.subTask(I18N.APPLYING_STREET_HEIGHTS_TO_STREET_i_mes_size.value(i, metaEdges.size()));
                    monitor.worked(1);
                    assignDeltasHeights(metaEdges.get(i), ccf, chsb);
                }

                // Visible attribute layers act as terrain sources for the aboveTerrain offset.
                List<CEAttributeLayer> attrLayers = new ArrayList<CEAttributeLayer>();
                for(CELayer l : model.getLayers()) {
                    if(l.isVisible() && l instanceof CEAttributeLayer)
                        attrLayers.add((CEAttributeLayer) l);
                }

                // Reused buffer that clampXZ moves into each layer's extent.
                float[] xz = new float[2];
                // heightSetNodes holds heights relative to ground. With aboveTerrain they are
                // offset by terrain elevation below the node; otherwise they are used as absolute
                // heights. Locked nodes hold their world height, which already stands on the terrain.
                for(Map.Entry<CEStreetNode, Float> e : heightSetNodes.entrySet()) {
                    float minHeight = 0f;
                    if(aboveTerrain && !lockedNodes.contains(e.getKey())) {
                        minHeight = -Float.MAX_VALUE;
                        boolean onTin = false;
                        CEAttributeLayer closestLayer = null;
                        float bestDist = Float.MAX_VALUE;
                        float x = e.getKey().getPosition()[0], z= e.getKey().getPosition()[2];
                        // A point that clampXZ leaves unchanged lies inside that layer; otherwise
                        // the squared distance to the clamped point ranks the layer as a fallback.
                        for(CEAttributeLayer l : attrLayers) {
                            CEAttribute attr = l.getFunctionAttribute();

                            xz[0] = x;
                            xz[1] = z;
                            attr.clampXZ(xz);
                            float dx = x - xz[0];
                            float dz = z - xz[1];
                            // When the node lies inside several layers, the highest elevation
                            // wins.
                            if(dx == 0 && dz == 0) { // exactly on a tin
                                onTin = true;
                                Double ht = l.getFunctionAttribute().getFloatAttribute("elevation", l, xz[0], xz[1]);
                                if(ht != null)
                                    minHeight = Math.max(ht.floatValue(), minHeight);
                            } else if(!onTin){
                                float dist = dx * dx + dz * dz;
                                if(dist < bestDist) {
                                    closestLayer = l;
                                    bestDist = dist;
                                }
                            }
                        }

                        // Outside every layer, the elevation at the nearest layer's clamped edge
                        // point is used.
                        if(!onTin && closestLayer != null) {
                            CEAttribute attr = closestLayer.getFunctionAttribute();

                            xz[0] = x;
                            xz[1] = z;
                            attr.clampXZ(xz);
                            Double ht = closestLayer.getFunctionAttribute().getFloatAttribute("elevation", closestLayer, xz[0], xz[1]);
                            if(ht != null)
                                minHeight = ht.floatValue();
                        }
                        // No elevation found anywhere means no offset.
                        if(minHeight == -Float.MAX_VALUE)
                            minHeight = 0f;
                    }
                    // setNodeHeight stores the difference from the node's current world height,
                    // not the height itself.
                    heightState.setNodeHeight(e.getKey(), e.getValue() + minHeight, model.getOrigin());
                }

                // Graph changes from intersection and slicing join the same undoable state as the
                // heights.
                AlgorithmOperations.AlgorithmState curve3DState = gc.getAlgorithmState();
                if(curve3DState != null) {
                    heightState.intersectState.append(curve3DState);
                }
                // One handle state per layer, covering every handle cubic set on it.
                heightState.handleStates.add(chsb.buildHandleStates());
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Pins heights along one meta edge, then ramps between each adjacent pair of pinned nodes.
     * Node k of the list sits at index 2k, and distances[k] is the plan path length from the first
     * node to it, as findNodeIn walks it. For example, segments of 10 and 20 give distances {0, 10, 30}.
     */
    private void assignDeltasHeights(MEdge meta, GraphCleanupState.CenterCubicFactory ccf, CurveHandleStateBuilder chsb) {
        // A meta edge alternates node, segment, ..., node, so its size is odd and there is one
        // distance slot per node.
        float[] distances = new float[meta.size() / 2 + 1];
        // set heights based on having set nodes.
        List<Integer> heightIdx = new ArrayList<Integer>();
        float d = 0;
        for(int i = 0; i < meta.size(); i += 2) {
            CEStreetNode n = (CEStreetNode) meta.get(i);
            if(heightSetNodes.containsKey(n))
                heightIdx.add(i / 2);

            distances[i / 2] = d;
            if(i < meta.size() - 1) {
                CEStreetSegment s = (CEStreetSegment) meta.get(i + 1);
                d += s.length2d();
            }
        }

        // Snapshot of the initially pinned indices; binarySearch below needs it sorted and
        // unchanged while stacked nodes are added.
        List<Integer> sorted = new ArrayList<Integer>(heightIdx);
        // assign stacked node heights based on neighborhood
        for(int i = 0; i < meta.size(); i += 2) {
            CEStreetNode n = (CEStreetNode) meta.get(i);
            List<CEStreetNode> stack = stackedNodes.get(n);
            // A stacked node that is not pinned gets a height that fits between its stack
            // neighbours, so crossing roads stay a layer apart.
            if(!heightSetNodes.containsKey(n) && !stack.isEmpty()){
                int idx = i / 2;
                // idx is never in sorted, so -(found + 1) is the insertion point, which is the
                // count of pinned nodes before idx; for example, sorted {1, 4} and idx 2 give
                // found -3 and a count of 2.
                int found = Collections.binarySearch(sorted, idx);
                float height = linearInterpolateHeight(meta, distances, -(found + 1), i, sorted, stack);
                height = findClosestInStack(height, stack);

                heightIdx.add(idx);
                heightSetNodes.put(n, height);
                // Keeps the stack ordered by height for the next findClosestInStack call.
                Collections.sort(stack, NODE_HEIGHT_COMPARATOR);
            }
        }

        // ensure there is a first and last height.
        Collections.sort(heightIdx);
        // -1 stands for an open end, so ramps also run from the first node and to the last node;
        // for example, pins only at node 1 of four give {-1, 1, -1}.
        if(heightIdx.isEmpty() || heightIdx.get(0) != 0){
            heightIdx.add(0,-1);
        }
        if(heightIdx.isEmpty() || heightIdx.get(heightIdx.size() - 1) != meta.size() / 2){
            heightIdx.add(-1);
        }

        // assign street heights.
        for(Iterator<Tuple2.Couple<Integer>> iter = new AdjacentCoupleIterator<Integer>(heightIdx, false).iterator(); iter.hasNext();){
            Tuple2.Couple<Integer> couple = iter.next();
            assignRampTo(meta, couple.left, couple.right, distances, chsb);
        }
    }

    /**
     * Height from attributes of the object that gc.findParent returns: first the layer attribute
     * (number or parsable string) times layerAttrFactor, for example "2" with factor 5 gives 10;
     * then the absolute height attribute, unscaled; then a tunnel or bridge flag; otherwise null.
     */
    private Double findAttribute(IAttributeObject o){
        Double attr = model.getAttributeMap().getFloat(gc.findParent(o), layerAttr);
        if (attr == null) {
            String str = model.getAttributeMap().getString(gc.findParent(o), layerAttr);
            if (str != null) {
                    try {
                        attr = Double.parseDouble(str);
                    } catch (NumberFormatException e) {
                    }
            }
        }
        if(attr != null)
            attr *= layerAttrFactor;
        if (attr == null) {
                attr = model.getAttributeMap().getFloat(gc.findParent(o), absHeightAttr);
        }
        if (attr == null) {
            String str = model.getAttributeMap().getString(gc.findParent(o), absHeightAttr);
            if (str != null) {
                    try {
                        attr = Double.parseDouble(str);
                    } catch (NumberFormatException e) {
                    }
            }
        }
        if(attr == null){
            // A case-insensitive "yes" sets one layer below for a tunnel or one layer above for a
            // bridge; tunnel is checked first.
            String tunstr = model.getAttributeMap().getString(gc.findParent(o), "tunnel");
            String brstr = model.getAttributeMap().getString(gc.findParent(o), "bridge");
            try {
                if (tunstr != null && tunstr.compareToIgnoreCase("yes") == 0) {
                        attr = (double) -layerAttrFactor;
                }else if (brstr != null && brstr.compareToIgnoreCase("yes") == 0) {
                        attr = (double)  layerAttrFactor;
                }
            } catch (NumberFormatException e) {
            }

        }

        return attr;
    }

    private void assignRampTo(MEdge meta, int firstHeightIdx, int lastHeightIdx, float[] distances, CurveHandleStateBuilder chsb) {
        // f is the first node of the span, and l is one past its last node; an open end runs to
        // the edge of the meta edge.
        int f = firstHeightIdx == -1 ? 0 : firstHeightIdx * 2;
        int l = lastHeightIdx == -1 ? meta.size() : lastHeightIdx * 2 + 1;
        Float softBreakDist = null;

        int numAttr = 0;
        // Visits only the segments of the span, at odd positions.
        for(int i = f + 1; i < l; i+=2){
            // find attribute value on this segment. See if it differs from next value.
            Double attr = findAttribute(meta.get(i));
            if(attr != null)
                numAttr++;

            // softBreakDist is the plan distance from the span start to the first node where a
            // segment's attribute differs from the next one's; for example, an attribute on the
            // first segment only gives the first segment's length.
            if(softLayerConstraint && i < l - 2){
                Double nextAttr = findAttribute(meta.get(i + 2));
                if(softBreakDist == null && (attr == null ? nextAttr != null : !attr.equals(nextAttr))){
                    softBreakDist = distances[i / 2 + 1] - distances[firstHeightIdx == -1 ? 0 : firstHeightIdx];
                }
            }
        }

        float bridge = bridgePreference;
        // When at least min(2, half the index gap) segments carry attributes, the raised span is
        // never brought down to ground.
        if(numAttr != 0){
            if(numAttr >= Math.min(2, (lastHeightIdx - firstHeightIdx) / 2))
                bridge = Float.MAX_VALUE;
        }

        // take all segments between heights, and get the total.
        float dist = distances[lastHeightIdx == -1 ? distances.length - 1 : lastHeightIdx] - distances[firstHeightIdx == -1 ? 0 : firstHeightIdx];

        // Open ends: with both ends open the span stays at 0; with one open, the free end reaches
        // 0 if dist is long enough, else it moves toward ground by the drop dist allows. With
        // maxGradient 0.1 and h1 6, the drop distance is 90, so dist 60 gives h0 of about 2.0 and
        // dist 120 gives h0 of 0.
        float h0 = -1, h1 = -1;
        if(firstHeightIdx == -1 && lastHeightIdx == -1){
            h0 = h1 = 0;
        } else {
            if(firstHeightIdx != -1){
                CEStreetNode n = (CEStreetNode) meta.get(firstHeightIdx * 2);
                h0 = heightSetNodes.get(n);
            }
            if(lastHeightIdx != -1){
                CEStreetNode n = (CEStreetNode) meta.get(lastHeightIdx * 2);
                h1 = heightSetNodes.get(n);
            }

            if(firstHeightIdx == -1){
                if(dist > getDistanceForDrop(h1)){
                    h0 = 0;
                } else {
                    float drop = getDropForDistance(dist);
                    h0 = h1 + (h1 > 0 ? -drop : drop);
                }
            }
            if(lastHeightIdx == -1){
                if(dist > getDistanceForDrop(h0)){
                    h1 = 0;
                } else {
                    float drop = getDropForDistance(dist);
                    h1 = h0 + (h0 > 0 ? -drop : drop);
                }
            }
        }

        // Despite the names, these are plan distances: the ramp length needed to go from h0 or h1
        // down to ground.
        float drop0 = getDistanceForDrop(h0);
        float drop1 = getDistanceForDrop(h1);

        float[] cuts;
        float[] nodeHeights;
        // Both ends raised and (drop0 + drop1) * bridge no longer than dist: the road comes down
        // to ground between them. For example, with gradient 0.1, h0 6, h1 3 and dist 200, the
        // ramps are 90 and 45, giving cuts {90, 155} and heights {6, 0, 0, 3}.
        if(h0 != 0 && h1 != 0 && !((drop0 + drop1) * bridge > dist)){
            // h0 and h1 are over ground in the same layer; create a bridge if it's not too tall.
            // get both ramps, and construct a bridge.
            if(drop0 + drop1 > dist){ // not enough space to put the bridge on ground
                // Only possible when bridge is below 1: a single ground point split in proportion
                // to the two ramps, for example 100 * 90 / 135, about 66.7.
                cuts = new float[]{dist * drop0 / (drop0 + drop1), Float.MAX_VALUE};
                nodeHeights = new float[]{h0, 0, h1};
            } else {
                cuts = new float[]{drop0, dist -drop1, Float.MAX_VALUE};
                nodeHeights = new float[]{h0, 0, 0, h1};
            }
        } else { // h0 and h1 create a ramp up/down to the same layer.
            // Otherwise the road goes straight from h0 to h1, which is also the path whenever
            // bridge is Float.MAX_VALUE and both ends are nonzero.
            float transitionDist = getDistanceForDrop(Math.abs(h1 - h0));
            // Equal heights give 0, and a transition longer than the span would be too steep; both
            // cases use one curve over the whole span.
            if(transitionDist == 0 || transitionDist > dist){ // too large gradient or same height; embed h0 AND h1 into the street.
                // make h0 or h1 the level
                cuts = new float[]{Float.MAX_VALUE}; // never change level
                nodeHeights = new float[]{h0, h1};

            } else {
                // The transition is centred on softBreakDist, clamped so it stays within [0,
                // dist]. For example, transition 40, dist 100 and softBreakDist 10 put the centre
                // at 20, giving cuts {0, 40}.
                if(softBreakDist != null){
                    float trans2 = transitionDist / 2;
                    float min = softBreakDist - trans2;
                    min = Math.max(0, min);
                    min += trans2 + trans2;
                    min = Math.min(dist, min);
                    min -= trans2;
                    cuts = new float[]{min - trans2, min + trans2, Float.MAX_VALUE};
                //
                //                        (h0)---\/--(h1)
                // means:
                //              (h0)___--/\--___(h1)
                    nodeHeights = new float[]{h0, h0, h1,h1};
                } else {
                    // With no attribute change, the transition sits next to the end farther from
                    // ground.
                    if(Math.abs(h0) > Math.abs(h1)){
                        // ramp down from h0 to h1
                        cuts = new float[]{transitionDist, Float.MAX_VALUE};
                        nodeHeights = new float[]{h0, h1, h1};
                    } else {
                        // ramp up from h0 to h1
                        cuts = new float[]{dist - transitionDist, Float.MAX_VALUE};
                        nodeHeights = new float[]{h0, h0, h1};
                    }
                }
            }
        }
        // Every cuts array ends with Float.MAX_VALUE, so the final piece runs to the span end, and
        // nodeHeights has one more entry than cuts, giving piece i the heights i and i + 1.
        AbstractDerivableSource[][] gated = findNodeIn(cuts, meta.subList(f, l).toArray(new AbstractDerivableSource[0]), distances);
        for(int i = 0;i < gated.length; i++){
            if(gated[i] != null){
                cubic(gated[i], nodeHeights[i], nodeHeights[i + 1], chsb);
            }
        }
    }

    /**
     * Shapes one piece: nodes get heights on an easing curve over normalized path length, and each
     * segment's two curve handles get y values that follow the curve.
     */
    private void cubic(AbstractDerivableSource[] a, float h0, float h1, CurveHandleStateBuilder chsb){
        // setup
        float dist = 0;
        float[] distances = new float[a.length / 2 + 1];
        int i = 0;
        distances[i++] = 0;
        for(int k = 1; k < a.length; k+= 2){
            CEStreetSegment seg = (CEStreetSegment) a[k];
            float d = seg.length();
            // The left index is read before the right side, so with i already incremented,
            // distances[i - 2] is the previous slot; the slots hold cumulative lengths.
            distances[i++] = distances[i - 2] + d;
            dist += d;
        }
        // normalize all distances.
        for(int k = 0; k < distances.length; k++){
            distances[k] /= dist;
        }

        // A Bezier with control values {h0, h0, h1, h1} is flat at both ends, and its steepest
        // slope is 1.5 times the average, which is why getDistanceForDrop uses 1.5.
        Cubic c = new Cubic(Cubic.BEZIER, new double[]{h0, h0, h1,h1});
        for(int k = 0; k < a.length; k++){
            if(k % 2 == 0)
                heightSetNodes.put((CEStreetNode) a[k], (float) c.eval(distances[k / 2]));
            else {
                CEStreetNode n0 = (CEStreetNode) a[k - 1];
                CEStreetNode n1 = (CEStreetNode) a[k + 1];
                CEStreetSegment s = (CEStreetSegment) a[k];
                float t0 = distances[(k - 1) / 2];
                float t1 = distances[(k + 1) / 2];
                // eval2 at the segment start is divided by the piece length, because t is
                // normalized, and scaled by the handle's plan length; the result becomes the
                // handle's y.
                double first0 = c.eval2(t0);
                double first0WeightedByDerivative = (first0 / dist);
                // multiply by handle length
                s.getCurveHandle(tmpVec, n0 == s.getNode0());
                float handleLen0 = (float) Math.sqrt(tmpVec.c[0] * tmpVec.c[0] + tmpVec.c[2] * tmpVec.c[2]);
                first0WeightedByDerivative *= handleLen0;

                chsb.add(s, n0 == s.getNode0(), (float) first0WeightedByDerivative); // do curve setting/saving
                // in one go, keeping {@link CurveHandleOperations.SetCurveHandleState} intact:

                double first1 = -c.eval2(t1);
                first1 /= dist;
                // multiply by handle length
                s.getCurveHandle(tmpVec, n1 == s.getNode0());
                float handleLen1 = (float) Math.sqrt(tmpVec.c[0] * tmpVec.c[0] + tmpVec.c[2] * tmpVec.c[2]);
                first1 *= handleLen1;
                chsb.add(s, n1 == s.getNode0(), (float) first1);
            }
        }
    }

    /**
     * Splits an alternating node/segment run at plan distances from its start; out[k] holds the
     * piece ending at cut k, or null when that piece would be empty.
     */
    private AbstractDerivableSource[][] findNodeIn(float[] eval, AbstractDerivableSource[] orig, float[] distances) {
        AbstractDerivableSource[][] out = new AbstractDerivableSource[eval.length][];
        float curd = 0;
        Stack<AbstractDerivableSource> stack = new Stack<AbstractDerivableSource>();
        // Pushed in reverse so that popping returns the run in its original order.
        for(int a = orig.length - 1; a >= 0; a--)
            stack.add(orig[a]);

        // A cut within 5 units of a segment end snaps to that node instead of slicing the segment.
        final float boundsepsilon = 5;
        int idx = 0;
        float stop = eval[idx++];
        List<AbstractDerivableSource> tmp = new ArrayList<AbstractDerivableSource>();
        CEStreetSegment line = null;
        while(!stack.isEmpty()) {
            if(stack.peek() instanceof CEStreetNode) {
                tmp.add(stack.pop());
            } else {
                line = (CEStreetSegment) stack.pop();
                float ld = line.length2d();
                float nd = curd + ld;
                // The current cut falls inside this segment.
                if(stop < nd) { // must split
                    if(stop - curd < boundsepsilon) { // don't split, assume stop point means second point
                        // Only the start node has been collected, so the piece before this cut is
                        // empty and stays null; the segment is pushed back to be checked against
                        // the next cut.
                        if(tmp.size() <= 1) {
                            // discard, discard, just discard
                            stop = eval[idx++];
                            stack.push(line); // went too far
                        } else {
                            // The piece closes at the segment's start node, which also starts the
                            // next piece.
                            AbstractDerivableSource last = tmp.get(tmp.size() - 1);
                            out[idx - 1] = tmp.toArray(new AbstractDerivableSource[0]);
                            stop = eval[idx++];
                            stack.push(line); // went too far
                            tmp.clear();
                            tmp.add(last);
                        }
                    } else {
                        // The piece takes the segment and its end node, which is peeked and not
                        // popped; the next pass pops that node again as the first element of the
                        // next piece.
                        if(nd - stop < boundsepsilon) { // don't split at all
                            tmp.add(line);
                            tmp.add(stack.peek());
                            out[idx - 1] = tmp.toArray(new AbstractDerivableSource[0]);
                            tmp.clear();
                            stop = eval[idx++];
                            curd +=ld;
                        } else {
                            // split segment.
                            CEStreetNode other = line.getOtherNode((CEStreetNode) stack.peek());
                            boolean isFirst = line.getNode1() == other;
                            float how = (stop - curd) / ld;
                            if(isFirst)
                                how = 1 - how;
                            AbstractDerivableSource[] sliced = GraphAlgorithms.sliceSegmentAt(line, gc.result, ccf, how, layer, gc.new2old);
                            graphContext.remove(line);
                            graphContext.add((CEStreetSegment) sliced[0]);
                            graphContext.add((CEStreetSegment) sliced[2]);
                            tmp.add(sliced[isFirst ? 2 : 0]);
                            tmp.add(sliced[1]);
                            out[idx - 1] = tmp.toArray(new AbstractDerivableSource[0]);
                            curd = stop;
                            stop = eval[idx++];
                            tmp.clear();
                            tmp.add(sliced[1]);
                            // The unwalked part goes back on the stack for the next cut.
                            stack.push(sliced[isFirst ? 0 : 2]);
                        }
                    }
                } else {
                    tmp.add(line);
                    curd += ld;
                }
            }
        }
        // A leftover with at least node, segment and node becomes the last piece; a lone node is
        // dropped.
        if(tmp.size() > 2)
            out[idx - 1] = tmp.toArray(new AbstractDerivableSource[0]);

        return out;
    }
    /**
     * Plan length of a ramp for a height change; with gradient 0.1, a drop of 3 needs 45. A zero
     * gradient allows no ramp: 0 for no change, otherwise 100000.
     */
    private float getDistanceForDrop(float drop){
        // drop = d / 1.5 * g
        // d = drop * 1.5 / g
        if(maxGradient != 0)
            return Math.abs(drop) * 1.5f / maxGradient;
        if(drop == 0)
            return 0;
        return 100000;
    }
    private float getDropForDistance(float d){
        // About the inverse of getDistanceForDrop: 45 units at gradient 0.1 give about 3.
        return d * 0.6666f * maxGradient;
    }

    /**
     * Linear height at node idx between the pinned nodes before and after it; an open side counts
     * as height 0 at the start or at the meta edge's total length.
     */
    private float linearInterpolateHeight(MEdge meta, float[] distances, int mesCount, int idx, List<Integer> sorted, List<CEStreetNode> stack) {
        float prevHeight, prevDist, nextHeight, nextDist;
        if(mesCount >=1 && !sorted.isEmpty()){
            int prevIdx = sorted.get(mesCount - 1);
            CEStreetNode prevNode = (CEStreetNode) meta.get(prevIdx * 2);
            prevHeight = heightSetNodes.get(prevNode);
            prevDist = distances[prevIdx];
        } else {
            prevDist = 0;
            if(sorted.isEmpty())
                prevHeight = 0;
            else
                prevHeight = 0;
        }

        if(mesCount >= sorted.size()){
            nextDist = meta.totalLength;
            if(sorted.isEmpty())
                nextHeight = 0;
            else
                nextHeight = 0;
        } else {
            int nextIdx = sorted.get(mesCount);
            CEStreetNode nextNode = (CEStreetNode) meta.get(nextIdx * 2);
            nextHeight = heightSetNodes.get(nextNode);
            nextDist = distances[nextIdx];
        }

        float dist = distances[idx / 2];

        // If a neighbour's height could already have ramped down to ground over the gap, it counts
        // as 0.
        if(getDistanceForDrop(prevHeight) < dist - prevDist)
            prevHeight = 0;
        if(getDistanceForDrop(nextHeight) < nextDist - dist)
            nextHeight = 0;

        // For example, height 6 at 0 and 0 at 200, with the node at 50 and gradient 0.1: the
        // 90-unit drop covers 50, so 6 is kept and frac is 0.25.
        float delta = dist - prevDist;
        float frac = delta / (nextDist - prevDist);
        return LinearInterpolation.interpolate(prevHeight, nextHeight, frac);
    }

    /**
     * Fits h into the stack's height-sorted pinned nodes: it returns h when h is more than a layer
     * below the lowest or above the highest; otherwise it takes the nearest level a layer outside
     * the stack, or a layer inside a gap wider than two layers. For example, factor 5, heights {0,
     * 20} and h 8 give candidates -5, 15, 5 and 25, and 5 wins.
     */
    private float findClosestInStack(float h, List<CEStreetNode> stack) {
        Float prevHeight = null;
        class Minimizer {
            float out, target;
            float minDist = Float.MAX_VALUE;

            float lowerLimit = -Float.MAX_VALUE;
            public Minimizer(float val, float lowerLimit) {
                this.lowerLimit = lowerLimit;
                this.out = val;
                this.target = val;
            }

            public void min(float val) {
                // prefer positive above negative, in the comparison only.
                float delta = Math.abs((val < 0 ? val - 0.1f : val) - target);
                if(delta < minDist && val >= lowerLimit) {
                    minDist = delta;
                    out = val;
                }
            }
        }
        // With noTunnels the lower limit is 0.
        Minimizer min = new Minimizer(h, (noTunnels ? 0 : -Float.MAX_VALUE) );
        // fit the overpass (non-level segments) into the stack in a layer-conform way
        for(CEStreetNode node : stack) {
            if(heightSetNodes.containsKey(node)){
                float nodeHeight = heightSetNodes.get(node);
                if(prevHeight == null) {
                    // h is already more than a layer below the lowest pinned node.
                    if(nodeHeight - layerAttrFactor > h){
                        return h;
                    } else {
                        min.min(nodeHeight - layerAttrFactor);
                    }
                } else if(nodeHeight - prevHeight > layerAttrFactor * 2) {
                    min.min(nodeHeight - layerAttrFactor);
                    min.min(prevHeight + layerAttrFactor);
                }

                prevHeight = nodeHeight;
            }
        }
        // If h is above the top layer by more than a step, it stays.
        if(prevHeight != null) {
            if(prevHeight + layerAttrFactor < h)
                return h;
            else
                min.min(prevHeight + layerAttrFactor);
        }

        return min.out;
    }

    /**
     * Builds stacks of nodes within 2 units, merges nodes joined by short segments, pins heights
     * at nodes, then chains segments into meta edges sorted widest first.
     */
    private List<MEdge> buildMetaEdges(Set<CEStreetSegment> segments, C3DObjectSet spatialSegs) {
        List<MEdge> meta = new ArrayList<MEdge>();
        float epsilon = 2;
        for(CEStreetSegment seg : segments){
            for(CEStreetNode n : seg.getNodes()){
                // Nodes already in a stack were handled through a neighbour.
                if(!stackedNodes.map.containsKey(n)){
                    // find seg/epsilon range here
                    Set<CEStreetNode> adjacent = new TreeSet<CEStreetNode>(CEModelUtilities.IATTR_OBJ_CMP);
                    // Spatial search for nodes within 2 units; it finds nodes of crossing roads
                    // that share no segment.
                    adjacent.addAll(GraphAlgorithms.nearNodes(n, epsilon, spatialSegs));
                    // get the union of their stacked nodes wrt epsilon-distance
                    Set<List<CEStreetNode>> stacks = new HashSet<List<CEStreetNode>>();
                    for(CEStreetNode adj : adjacent) {
                        List<CEStreetNode> stack = stackedNodes.map.get(adj);
                        if(stack != null)
                            stacks.add(stack);
                    }
                    // merge all into one big group,
                    List<CEStreetNode> stack;
                    // Merged lists are joined into the first one, and each moved node is pointed
                    // at it, so each group has one shared list.
                    if(stacks.isEmpty())
                        stack = new ArrayList<CEStreetNode>();
                    else if(stacks.size() == 1)
                        stack = stacks.iterator().next();
                    else {
                        Iterator<List<CEStreetNode>> iter = stacks.iterator();
                        stack = iter.next();
                        while(iter.hasNext()){
                            List<CEStreetNode> other = iter.next();
                            stack.addAll(other);
                            // fix their syncs
                            for(CEStreetNode n2 : other){
                                stackedNodes.map.put(n2, stack);
                            }
                        }
                    }
                    // add adjacent nodes to it.
                    for(CEStreetNode adj : adjacent){
                        if(!stack.contains(adj)){
                            stack.add(adj);
                        }
                        stackedNodes.map.put(adj, stack);
                    }
                    // add ourselves to the stack
                    if(!stack.contains(n)){
                        stack.add(n);
                    }
                    stackedNodes.map.put(n, stack);
                }

            }
        }
        // now we hopefully have a bunch of nodes
        for(List<CEStreetNode> nodes : stackedNodes.getUniqueLists()){
            // merge all nodes that are close to each other into one point.
            Set<CEStreetNode> ordered = new TreeSet<CEStreetNode>(CEModelUtilities.IATTR_OBJ_CMP);
            ordered.addAll(nodes);
            while(!ordered.isEmpty()){
                // merge at the first node
                CEStreetNode n = ordered.iterator().next();
                Set<CEStreetNode> adjacent = new IdentityHashSet<CEStreetNode>();
                // The set includes n itself, which is why n is added back after the removal.
                findAdjacentWithinDist(n, epsilon, adjacent);
                ordered.removeAll(adjacent);
                nodes.removeAll(adjacent);
                nodes.add(n);
                GraphAlgorithms.mergeToPoint(n, adjacent, segments, graphContext, gc.result, gc.new2old);
            }

        }
        // remove single-entry stacked nodes
        for(Iterator<Map.Entry<CEStreetNode, List<CEStreetNode>>> iter = stackedNodes.map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<CEStreetNode, List<CEStreetNode>> e = iter.next();
            if(e.getValue().size() == 1) {
                iter.remove();
            }
        }

        // the height values are known at segments. Make sure they are known at every node.
        Set<CEStreetNode> allNodes = new IdentityHashSet<CEStreetNode>();
        for(CEStreetSegment s : segments) {
            for(CEStreetNode n : s.getNodes()){
                if(allNodes.add(n)) {
                    List<CEStreetSegment> n2s = graphContext._getNode2Seg().get(n);

                    // Locking wins over attributes, and a locked node's height is its current
                    // world y.
                    if(lockNonZero && Math.abs(n.getPosition()[1]) > 0.1f){
                        heightSetNodes.put(n, n.getPosition()[1]);
                        lockedNodes.add(n);
                        continue;
                    }
                    Double attr = findAttribute(n);
                    if(attr != null)
                        heightSetNodes.put(n, (float) (double) attr);
                    else if(!heightSetNodes.containsKey(n) && (!softLayerConstraint || !stackedNodes.get(n).isEmpty() || n2s.size() > 2)){

                        int amt = 0;
                        float h = 0;
                        for(CEStreetSegment ce : n2s){
                            attr = findAttribute(ce);
                            if(attr != null && (!noTunnels || attr >= 0)){
                                h += (float)(double) attr;
                                amt++;
                            }
                        }
                        if(amt > 0)
                            heightSetNodes.put(n, h / amt);
                    }
                }
            }
        }
        // Stacks are sorted by height so that findClosestInStack walks them from the bottom up.
        for(List<CEStreetNode> c : stackedNodes.map.values())
            Collections.sort(c, NODE_HEIGHT_COMPARATOR);

        // now we have all segments and nodes... group them into contiguous groups, and solve each separately
        TreeSet<CEStreetSegment> segsSorted = orderSegsByWidth(segments);
        while(!segsSorted.isEmpty()){
            MEdge m = new MEdge();
            meta.add(m);
            addContiguousStreets(segsSorted.first(), segsSorted, m);
            m.computeWidthAndLength();
        }

        // Wider and then longer meta edges first, so major streets fix the heights that minor ones
        // connect to.
        Collections.sort(meta);
        return meta;
    }

    /**
     * Depth-first walk through segments while the remaining distance budget stays positive; for
     * example, with budget 2 and segments of 0.5, 1 and 1, the first two are crossed and the third
     * is not.
     */
    private void findAdjacentWithinDist(CEStreetNode n, float epsilon, Set<CEStreetNode> visited) {
        visited.add(n);
        // traverse all segments of n, then their endpoints; continue to recurse while dist < eps is left
        List<CEStreetSegment> nodeSegs = graphContext._getNode2Seg().get(n);
        if(nodeSegs ==null)
            return;
        for(CEStreetSegment seg : nodeSegs){
            CEStreetNode other = seg.getOtherNode(n);
            float dist = seg.length2d();
            if(!visited.contains(other) && epsilon - dist > 0){
                findAdjacentWithinDist(other, epsilon - dist, visited);
            }
        }
    }

    /**
     * Plan position from x and z.
     */
    static Vector2Df nodeToVec2(CEStreetNode n0) {
        return new Vector2Df(n0.getPosition()[0], n0.getPosition()[2]);
    }

    /**
     * Nodes without a height sort last; heights are read at comparison time from heightSetNodes.
     */
    Comparator<CEStreetNode> NODE_HEIGHT_COMPARATOR = new Comparator<CEStreetNode>() {
        @Override
        public int compare(CEStreetNode s0, CEStreetNode s1) {
            Float fa = heightSetNodes.get(s0);
            float f0 = fa == null ? Float.MAX_VALUE : fa;
            Float fb = heightSetNodes.get(s1);
            float f1 = fb == null ? Float.MAX_VALUE : fb;

            return Float.compare(f0, f1);
        }
    };

    private TreeSet<CEStreetSegment> orderSegsByWidth(Collection<CEStreetSegment> segments){
        // Widest first; ties fall back to IATTR_OBJ_CMP, reversed.
        TreeSet<CEStreetSegment> segsSorted = new TreeSet<CEStreetSegment>(new Comparator<CEStreetSegment>() {
            @Override
            public int compare(CEStreetSegment o1, CEStreetSegment o2) {
                int comp = Float.compare(StreetUtilities.getStreetWidth(o2, attr), StreetUtilities.getStreetWidth(o1, attr));
                if(comp != 0)
                    return comp;
                else
                    return CEModelUtilities.IATTR_OBJ_CMP.compare(o2, o1);
            }
        });
        segsSorted.addAll(segments);
        return segsSorted;
    }


    /**
     * Builds node, segment, ..., node in out: it goes forward from node1, appending, then backward
     * from node0, prepending, and removes each chained segment from segs.
     */
    void addContiguousStreets(CEStreetSegment s, Set<CEStreetSegment> segs, List<AbstractDerivableSource> out) {
        if(!segs.contains(s))
            return;

        out.add(s);
        segs.remove(s);

        CEStreetNode lastNode = s.getNode1();
        CEStreetSegment lastSeg = s;
        // go forward
        while(lastNode != null) {
            CEStreetSegment next = this.getContinuation(lastNode, lastSeg, segs);
            if(next != null) {
                out.add(lastNode);
                out.add(next);
                segs.remove(next);
                lastSeg = next;
                lastNode = next.getOtherNode(lastNode);
            } else {
                out.add(lastNode);
                lastNode = null;
            }
        }

        lastNode = s.getNode0();
        lastSeg = s;
        // go backward
        while(lastNode != null) {
            CEStreetSegment next = this.getContinuation(lastNode, lastSeg, segs);
            if(next != null) {
                out.add(0, lastNode);
                out.add(0,next);
                segs.remove(next);
                lastSeg = next;
                lastNode = next.getOtherNode(lastNode);
            } else {
                out.add(0,lastNode);
                lastNode = null;
            }
        }

    }

    CEStreetSegment getContinuation(CEStreetNode node, CEStreetSegment match, Set<CEStreetSegment> matchSet) {
        // Returns the continuation of match at node that is still unassigned, or null.
        int[] principleSts = StreetUtilities.getPrincipleStByGraphOrder(node, attr, graphContext._getNode2Seg());

        List<CEStreetSegment> segments = graphContext._getNode2Seg().get(node);

        // With no principal pair, the unassigned segment with the smallest getNodeAngle2d against
        // match is chosen.
        if (principleSts == null) {
            // no principle order.
            CEStreetSegment result = null;
            float bestAngle = Float.MAX_VALUE;
            for (CEStreetSegment seg : segments) {
                if (matchSet.contains(seg) && match != seg) {
                    // the segment to be contiuned
                    float a = match.getNodeAngle2d(seg);
                    if (a < bestAngle) {
                        result = seg;
                        bestAngle = a;
                    }
                }
            }
            return result;
        }

        CEStreetSegment result;
        // With a principal pair, the road only continues if match is one of the two.
        if (segments.get(principleSts[0]) == match) {
            result = segments.get(principleSts[1]);
        } else if (segments.get(principleSts[1]) == match) {
            result = segments.get(principleSts[0]);
        } else
            return null;

        return (matchSet.contains(result) ? result : null);
    }


    /**
     * A chain of alternating nodes and segments, with its length-weighted width and plan length.
     */
    private class MEdge extends ArrayList<AbstractDerivableSource> implements Comparable<MEdge> {
        private static final long serialVersionUID = -4868823642958288419L;
        float avgWidth;
        float totalLength;

        public MEdge() {}

        @Override
        public int compareTo(MEdge o) {
            // Orders by larger average width first, then by greater total length first.
            int c = Float.compare(o.avgWidth, avgWidth);
            if(c != 0)
                return c;

            return Float.compare(o.totalLength, totalLength);
        }

        void computeWidthAndLength() {

            float len = 0, width = 0;
            for(AbstractDerivableSource s : this){
                if(s instanceof CEStreetSegment){
                    CEStreetSegment s2 = (CEStreetSegment) s;
                    float l = s2.length2d();
                    len += l;
                    width += l * StreetUtilities.getStreetWidth(s2, attr);
                }
            }
            // For example, 10 units at width 8 and 30 units at width 4 give (80 + 120) / 40 = 5.
            this.avgWidth = width / len;
            this.totalLength = len;
        }
    }


    /**
     * Undoable result of a run: graph changes, per-node height deltas and curve handle changes,
     * applied and reverted together.
     */
    public static class HeightFixerState {
        AlgorithmOperations.AlgorithmState intersectState;
        Map<CEStreetNode,Float> nodeHeightDelta = new IdentityHashMap<CEStreetNode, Float>();
        List<CurveHandleOperations.SetCurveHandleState> handleStates = new ArrayList<CurveHandleOperations.SetCurveHandleState>();
        public HeightFixerState(CEModel model) {
            this.intersectState = new AlgorithmOperations.AlgorithmState(model, Exec.SYNC);
            this.intersectState.setAttributeMaps(new CEObjectAttributeMap(), new CEObjectAttributeMap());
        }

        public void setNodeHeight(CEStreetNode node, float h, C3DOrigin<?> to) {
            // Stores the target height minus the node's current world height, so the change can be
            // added or subtracted again.
            nodeHeightDelta.put(node, h - (float) to.render2wcY(node.getPosition()[1]));
        }
        protected Set<CEStreetSegment> doNonModelEdges(CEModel model) {
            // Applies only the attribute part of the graph changes, then the deltas and handles
            // without model updates.
            if(intersectState != null)
                intersectState.dodoAttributes();

            Set<CEStreetSegment> segs = new LinkedHashSet<CEStreetSegment>();
            applyDeltas(1);
            for(CurveHandleOperations.SetCurveHandleState state : handleStates){
                state.dodoNoUpdate(model);
                for(GraphUtilities.DirectedEdge e : state.getEdges())
                    segs.add((CEStreetSegment) e.edge);
            }
            return segs;
        }
        public void dodo() {
            // Graph changes are applied first, then the height deltas and the handle changes, and
            // the changed segments are selected.
            intersectState.dodo();
            Set<CEStreetSegment> segs = new LinkedHashSet<CEStreetSegment>();
            // apply deltas
            applyDeltas(1);
            for(CurveHandleOperations.SetCurveHandleState state : handleStates){
                state.dodo(CEModelProvider.getDefault().getCurrentModel());
                for(GraphUtilities.DirectedEdge e : state.getEdges())
                    segs.add((CEStreetSegment) e.edge);
            }
            CEModel m = CEModelProvider.getDefault().getCurrentModel();
            m.getSelectionProvider().setSelection(new LeadStructuredSelection(segs));
        }

        public void undo() {
            intersectState.undo();

            // Subtracting the same deltas restores the previous positions.
            applyDeltas(-1);
            for(CurveHandleOperations.SetCurveHandleState state : handleStates)
                state.undo(CEModelProvider.getDefault().getCurrentModel());
        }

        private void applyDeltas(int sign) {
            // apply deltas
            for(Map.Entry<CEStreetNode, Float> e : nodeHeightDelta.entrySet()){
                float[] p = e.getKey().getPosition();
                // Adds the signed delta to y and pushes the changed position to the node's
                // vertices.
                p[1] += sign * e.getValue();
                e.getKey().updateVertices(p, 0);
            }
        }
    }



    /**
     * Collects curve handle changes in parallel lists, keeping old and new states and values at
     * the same index.
     */
    static class CurveHandleStateBuilder {
        List<GraphUtilities.DirectedEdge> edges = new ArrayList<GraphUtilities.DirectedEdge>();
        List<CEGraphEdge.CurveHandleState> oldHandleStates = new ArrayList<CEGraphEdge.CurveHandleState>(), newHandleStates = new ArrayList<CEGraphEdge.CurveHandleState>();
        List<Vector3Df> oldHandleValues = new ArrayList<Vector3Df>(), newHandleValues = new ArrayList<Vector3Df>();

        /**
         * The handle becomes FREE, and its new value copies the old one with only y replaced; for
         * example, (3, 0, 4) with value 0.5 becomes (3, 0.5, 4).
         */
        public void add(CEStreetSegment s, boolean n0, float value) {
            edges.add(new GraphUtilities.DirectedEdge(s, n0));
            oldHandleStates.add(s.getCurveHandleState(n0));
            Vector3Df old = new Vector3Df();
            oldHandleValues.add(s.getCurveHandle(old, n0));
            newHandleStates.add(CEGraphEdge.CurveHandleState.FREE);
            Vector3Df newHandle = new Vector3Df(old);
            newHandle.c[1] = value;
            newHandleValues.add(newHandle);
        }
        CurveHandleOperations.SetCurveHandleState buildHandleStates(){
            // All recorded handles form one SetCurveHandleState, so a layer's handle changes apply
            // and revert as one unit.
            return new CurveHandleOperations.SetCurveHandleState(edges.toArray(new GraphUtilities.DirectedEdge[0]), oldHandleStates.toArray(new CEGraphEdge.CurveHandleState[0]), newHandleStates.toArray(new CEGraphEdge.CurveHandleState[0]), oldHandleValues.toArray(new Vector3Df[0]), newHandleValues.toArray(new Vector3Df[0]));
        }
    }

    public static void execute(OperationManager.OP op, CEModel model, HeightFixerState state) {
        // COMMIT passes the state to the operation manager under the street-heights label; DO and
        // REDO apply it, UNDO reverts it, and any other op does nothing.
        switch(op) {
        case COMMIT:
                OperationManager.execute(null, I18N.STREET_HEIGHTS.value(), model, state);
                break;
        case DO:
        case REDO:
            state.dodo();
            break;
        case UNDO:
            state.undo();
            break;
        }

    }

    public void dispose() {
    }
}
