/*
 * Tests the graph editing calls of ScriptInterfaceStreets on a new model for each test, mostly
 * judging results by node, segment, block and shape counts. create draws into the layer field,
 * making a layer on the first call and reusing it on later ones, and loop closes CHAIN into a
 * square with a dangling street. counts summarises a layer as node, edge and block numbers plus
 * shape counts by shapeType. undoRedo compares those summaries across undo and redo on the shared
 * operation history. Other tests check curve handles, segment order at a node, block ids kept on
 * nodes, width sources, attribute carry-over after splits and corner lots, and calls given wrong
 * arguments.
 */
package com.talmetra.cestreet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.math.Cubic3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.app.Launcher;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;

/** Street graphs from the script: create, edit (undo/redo), curve handles, continuity, kinds. */
class GraphEditTest {
    /** D(-50,-50) A(0,0) B(100,0) C(100,100) E(0,100) and back to A: a second node at A. */
    static final double[] CHAIN = { -50, 0, -50, 0, 0, 0, 100, 0, 0, 100, 0, 100, 0, 0, 100, 0, 0, 0 };

    /**
     * Set anew before each test by start.
     */
    CEModel model;
    CEObjectAttributeMap attrs;
    /**
     * The workbench-wide operation history; undo and redo act on the model's own undo context
     * within it.
     */
    IOperationHistory history = OperationHistoryFactory.getOperationHistory();
    /**
     * Null until create first runs, then the layer that later create calls draw into.
     */
    CEStreetLayer layer;

    @BeforeEach
    void start() throws Exception {
        // A new launcher per test, so model and attrs do not carry over between tests.
        Launcher launcher = new Launcher();
        launcher.start();
        model = launcher.model;
        attrs = model.getAttributeMap();
    }

    /**
     * A null layer makes createGraphSegments create one. The first returned segment's layer is
     * kept so later calls add to it.
     */
    List<CEStreetSegment> create(double... v) {
        List<CEStreetSegment> segs = new ArrayList<>(ScriptInterfaceStreets.createGraphSegments(layer, v));
        layer = (CEStreetLayer) segs.get(0).getLayer();
        return segs;
    }

    /** The chain closed into the loop ABCE with the dangling street DA. */
    CEStreetNode loop() {
        // segs.get(1) is AB, whose node0 is A; segs.get(4) is EA, whose node1 is the second node
        // at A. Merging that node into A closes ABCE.
        List<CEStreetSegment> segs = create(CHAIN);
        CEStreetNode a = (CEStreetNode) segs.get(1).getNode0();
        ScriptInterfaceStreets.mergeGraphNodes(a, List.of(segs.get(4).getNode1()));
        return a;
    }

    /**
     * Non-transient derivables of a node, segment or block; a null derivables array gives an empty
     * list.
     */
    List<IDerivable> shapes(Object src) {
        List<IDerivable> r = new ArrayList<>();
        IDerivable[] ds = src instanceof CEStreetNode ? ((CEStreetNode) src).getDerivables(false)
                : src instanceof CEStreetSegment ? ((CEStreetSegment) src).getDerivables(false) : ((CEStreetBlock) src).getDerivables(false);
        for (IDerivable d : ds == null ? new IDerivable[0] : ds)
            if (!d.isTransient())
                r.add(d);
        return r;
    }

    /** Nodes, segments, blocks and shapes by shape type. */
    String counts() {
        // Example: 6 5 0 {Joint=4, Sidewalk=18, Street=5} for 6 nodes, 5 edges and no block. The
        // TreeMap keeps shape types sorted, so equal graphs give equal strings.
        Map<String, Integer> c = new TreeMap<>();
        List<Object> srcs = new ArrayList<>(layer.getNodes());
        srcs.addAll(layer.getEdges());
        srcs.addAll(layer.getAllBlocks());
        for (Object s : srcs)
            for (IDerivable d : shapes(s))
                c.merge(attrs.getString(d, "shapeType"), 1, Integer::sum);
        return layer.getNodes().size() + " " + layer.getEdges().size() + " " + layer.getAllBlocks().size() + " " + c;
    }

    /**
     * Same x-z lookup as in the analysis tests, but returns null when nothing matches.
     */
    CEStreetSegment seg(float x0, float z0, float x1, float z1) {
        for (CEStreetSegment s : layer.getEdges()) {
            float[] p = ((CEStreetNode) s.getNode0()).getPosition(), q = ((CEStreetNode) s.getNode1()).getPosition();
            if (p[0] == x0 && p[2] == z0 && q[0] == x1 && q[2] == z1 || p[0] == x1 && p[2] == z1 && q[0] == x0 && q[2] == z0)
                return s;
        }
        return null;
    }

    /** Undo gives the counts before, redo those after, and it is undone again. */
    void undoRedo(String before) throws Exception {
        // The state after the operation is recorded first. The final undo leaves the graph in its
        // before state, so a caller that needs the change again redoes it.
        String after = counts();
        history.undo(OperationManager.getUndoContext(model), null, null);
        assertEquals(before, counts());
        history.redo(OperationManager.getUndoContext(model), null, null);
        assertEquals(after, counts());
        history.undo(OperationManager.getUndoContext(model), null, null);
    }

    @Test
    void createGraphSegmentsMakesALayerAndShapesAndClosedLoopsBlocks() {
        List<CEStreetSegment> segs = create(CHAIN);
        assertTrue(model.getLayers().contains(layer));
        assertEquals(CEStreetLayer.STANDARD_NAME, layer.getLabel());
        // one new node per vertex triple, chained: the end at A is a node of its own, no block yet
        assertEquals("6 5 0 {Joint=4, Sidewalk=18, Street=5}", counts());
        for (CEStreetSegment s : segs)
            assertEquals(3, shapes(s).size());
        // closing the loop at A: crossing at A, one block with its lots
        ScriptInterfaceStreets.mergeGraphNodes((CEStreetNode) segs.get(1).getNode0(), segs.get(4).getNode1());
        assertEquals("5 5 1 {Crossing=1, Joint=3, Lot=17, LotInner=1, Sidewalk=19, Street=5}", counts());
        // a second call into the same layer adds to it
        create(200, 0, 0, 300, 0, 0);
        // The second call adds its two nodes to the existing 5 and makes no new layer.
        assertEquals(7, layer.getNodes().size());
        assertEquals(1, model.getLayers().size());
    }

    @Test
    void insertMergeSplitInvertAreUndoneAndRedone() throws Exception {
        List<CEStreetSegment> segs = create(CHAIN);
        String open = counts();
        CEStreetNode a = (CEStreetNode) segs.get(1).getNode0();
        ScriptInterfaceStreets.mergeGraphNodes(a, List.of(segs.get(4).getNode1()));
        String base = counts();
        undoRedo(open);
        // undoRedo ends undone; redo brings the closed loop back for the edits that follow.
        history.redo(OperationManager.getUndoContext(model), null, null);

        // Nodes at x 30 and 60 cut AB into three pieces, one returned pair each, adding two nodes
        // and two edges with their shapes.
        Collection<?> pairs = ScriptInterfaceStreets.insertGraphNodes(seg(0, 0, 100, 0), List.of(List.of(30, 0, 0), List.of(60, 0, 0)));
        assertEquals(3, pairs.size());
        assertEquals("7 7 1 {Crossing=1, Joint=3, Lot=17, LotInner=1, Sidewalk=23, Street=7}", counts());
        undoRedo(base);

        // Splitting A off DA gives DA a clone node holding only that segment. A then joins two
        // streets, and its Crossing shape gives way to a Joint.
        CEStreetNode clone = ScriptInterfaceStreets.splitGraphNodes(a, List.of(seg(-50, -50, 0, 0)));
        assertEquals(1, layer.getGraphContext()._getNode2Seg().get(clone).size());
        assertEquals("6 5 1 {Joint=4, Lot=17, LotInner=1, Sidewalk=18, Street=5}", counts());
        undoRedo(base);

        CEStreetSegment ab = seg(0, 0, 100, 0);
        CEStreetNode n0 = (CEStreetNode) ab.getNode0();
        ScriptInterfaceStreets.invertSegment(List.of(ab));
        // Inverting swaps the segment's nodes in place; the segment object stays the same.
        assertSame(n0, ab.getNode1());
        // the left sidewalk of A->B lies at z<0, of B->A at z>0
        assertTrue(ab.getDerivables(false)[1].getBoundingBox().getCenter().c[2] > 0);
        undoRedo(base);
        assertSame(n0, ab.getNode0());
        assertTrue(ab.getDerivables(false)[1].getBoundingBox().getCenter().c[2] < 0);
    }

    @Test
    void curveHandlesContinuityAndKinds() throws Exception {
        CEStreetNode a = loop();
        CEStreetSegment ab = seg(0, 0, 100, 0);
        // The default handle at A is a third of AB's 100 m, along AB.
        assertEquals(List.of(33.333, 0.0, 0.0), round(ScriptInterfaceStreets.getCurveHandle(ab, a)));
        // DA turns 45 degrees into AB and into AE, the corners turn 90
        assertEquals(1, ScriptInterfaceStreets.selectContinuousSegments(List.of(ab), 10).size());
        assertEquals(3, ScriptInterfaceStreets.selectContinuousSegments(List.of(ab), 50).size());
        // At 50 DA joins through its 45 degree turn into AB, and AE through DA's turn into it; at
        // 100 the 90 degree corners add BC and CE.
        assertEquals(5, ScriptInterfaceStreets.selectContinuousSegments(List.of(ab), 100).size());

        int outline = layer.getAllBlocks().iterator().next().getVertices().length;
        // Only A's handle is set; B's end keeps the default -33.333.
        ScriptInterfaceStreets.setCurveHandle(ab, a, List.of(20, 0, -30));
        assertEquals(List.of(20.0, 0.0, -30.0), round(ScriptInterfaceStreets.getCurveHandle(ab, a)));
        assertEquals(List.of(-33.333, 0.0, 0.0), round(ScriptInterfaceStreets.getCurveHandle(ab, (CEStreetNode) ab.getOtherNode(a))));
        // the street bulges out of the square and the block follows it
        assertTrue(shapes(ab).get(0).getBoundingBox().getCenter().c[2] < -5);
        CEStreetBlock block = layer.getAllBlocks().iterator().next();
        // The block outline gains vertices as it follows the curved street.
        assertTrue(block.getVertices().length > outline);

        // A segment, a node, a block, one of the block's shapes and null; only the first three are
        // recognised, each by its own test.
        Object[] objs = { ab, a, block, shapes(block).get(0), null };
        String kinds = "";
        for (Object o : objs)
            kinds += (ScriptInterfaceStreets.isGraphSegment(o) ? "S" : "") + (ScriptInterfaceStreets.isGraphNode(o) ? "N" : "")
                    + (ScriptInterfaceStreets.isStreetBlock(o) ? "B" : "") + ",";
        assertEquals("S,N,B,,,", kinds);
    }

    @Test
    void curveHandlesOfASlopedStreetAreRelativeToItsGroundDistance() {
        // From (0, 0, 300) to (40, 30, 300); the default handle is a third of that chord, (13.333,
        // 10, 0).
        CEStreetSegment s = create(0, 0, 300, 40, 30, 300).get(0);
        CEStreetNode a = (CEStreetNode) s.getNode0();
        assertEquals(List.of(13.333, 10.0, 0.0), round(ScriptInterfaceStreets.getCurveHandle(s, a))); // a third of the chord
        ScriptInterfaceStreets.setCurveHandle(s, a, List.of(0, 0, -20));
        // the segment is as long as the curve with those handles: 20 m to -z, a third of the chord back
        Cubic3D c = new Cubic3D().set(new Vector3Df(0, 0, 300), new Vector3Df(0, 0, 280), new Vector3Df(80 / 3f, 20, 300), new Vector3Df(40, 30, 300));
        // (80/3, 20, 300) is the end point less a third of the chord, the other end's default
        // handle. Summing 200 straight steps along the curve approximates its length.
        Vector3Df p = c.eval(0, new Vector3Df()), q = new Vector3Df();
        float length = 0;
        for (int i = 1; i <= 200; i++) {
            length += p.distance(c.eval(i / 200f, q));
            p.set(q);
        }
        assertEquals(length, s.length(), 0.1);
    }

    @Test
    void polylineStaysTheSegmentsAfterAnotherSegmentsPolyline() {
        CEStreetSegment s = create(0, 0, 0, 100, 0, 0).get(0), t = create(0, 0, 300, 100, 0, 300).get(0);
        // p is read only after t's polyline has been made, so the check fails if that second call
        // changes what s returned.
        Vector3Df[] p = s.getPolyline();
        t.getPolyline();
        assertEquals(0, p[0].x(), 1e-3);
        assertEquals(0, p[0].z(), 1e-3);
        assertEquals(100, p[p.length - 1].x(), 1e-3);
        assertEquals(0, p[p.length - 1].z(), 1e-3);
    }

    /**
     * Rounds each value to three decimals so handles compare as exact lists.
     */
    static List<Double> round(Collection<Double> v) {
        List<Double> r = new ArrayList<>();
        for (double d : v)
            r.add(Math.round(d * 1e3) / 1e3);
        return r;
    }

    @Test
    void blocksOnlyForClosedLoopsAndSegmentsInAngularOrder() {
        // The last vertex is (0, 0, 1), not the start, so the square stays open and makes no
        // block.
        create(0, 0, 0, 100, 0, 0, 100, 0, 100, 0, 0, 100, 0, 0, 1);
        assertEquals(0, layer.getAllBlocks().size());
        // a cross at (200, 0): W and N arms first, then S and E merged into the centre
        List<CEStreetSegment> s1 = create(150, 0, 0, 200, 0, 0, 200, 0, 50);
        List<CEStreetSegment> s2 = create(200, 0, -50, 200, 0, 0, 250, 0, 0);
        // The W arm's node1 is the centre; merging the S arm's node1 into it makes one node with
        // four segments.
        CEStreetNode c = (CEStreetNode) s1.get(0).getNode1();
        ScriptInterfaceStreets.mergeGraphNodes(c, s2.get(0).getNode1());
        List<CEStreetSegment> order = new ArrayList<>(layer.getGraphContext()._getNode2Seg().get(c));
        // leaving directions N (+z, 90), E (0), S (-90), W (180): descending, cyclic, as the block walk expects
        java.util.Collections.rotate(order, -order.indexOf(s1.get(1)));
        // Rotated to start at the N arm, the order is N, E, S, W.
        assertEquals(List.of(s1.get(1), s2.get(1), s2.get(0), s1.get(0)), order);
        // A cross closes no loop, so there is still no block.
        assertEquals(0, layer.getAllBlocks().size());
    }

    /** A block read that stops at a boundary node without block ids leaves no trace in the next block's read. */
    @Test
    void blockReadsItsIdFromItsNodesAfterAReadThatStoppedAtANodeWithoutIds() throws Exception {
        // A 200 by 100 rectangle and a street along x = 100, joined by cleanup, make two blocks.
        List<Object> all = new ArrayList<>(create(0, 0, 0, 200, 0, 0, 200, 0, 100, 0, 0, 100, 0, 0, 0));
        all.addAll(create(100, 0, 0, 100, 0, 100));
        ScriptInterfaceStreets.cleanupGraph(all, null);
        java.util.Iterator<CEStreetBlock> blocks = layer.getAllBlocks().iterator();
        CEStreetBlock a = blocks.next(), b = blocks.next();
        // a's first node holds a's and b's id, its second only a's, its third none
        List<CEStreetBlock.DirectedSegment> ds = a.getDirectedSegments();
        // Block ids are cleared from every node and set by hand, so a's read meets a node with
        // both ids, one with a's only and one with none.
        layer.getNodes().forEach(CEStreetNode::clearBlockIds);
        ds.get(0).getNode0().addBlockId(a.getUUID());
        ds.get(0).getNode0().addBlockId(b.getUUID());
        ds.get(1).getNode0().addBlockId(a.getUUID());
        // The read of a fails at the node without ids.
        assertFalse(a.readUUIDFromNodes());
        layer.getNodes().forEach(CEStreetNode::clearBlockIds);
        // b writes its ids fresh after the clearing, then reads its own id back as the same
        // object.
        b.writeUUIDToNodes();
        java.util.UUID id = b.getUUID();
        assertTrue(b.readUUIDFromNodes());
        assertSame(id, b.getUUID());
    }

    @Test
    void streetWidthResolvesThroughItsSource() {
        loop();
        CEStreetSegment ab = seg(0, 0, 100, 0);
        float[] ext = shapes(ab).get(0).getBoundingBox().ext;
        // AB runs along x, so the z extent of its street shape, ext[5] - ext[2], is the street
        // width, 8 by default.
        assertEquals(8, ext[5] - ext[2], 1e-3);
        // a value without a source row entry stays unused: the default 8 holds
        attrs.put(ab, "/ce/street/streetWidth", 12.0);
        ext = shapes(ab).get(0).getBoundingBox().ext;
        assertEquals(8, ext[5] - ext[2], 1e-3);
        // with the user source the value is read
        CEModelUtilities.setAttributeSourceNoUpdate(ab, "/ce/street/streetWidth", CEObjectAttributeMap.USER_UUID, attrs);
        attrs.put(ab, "/ce/street/streetWidth", 12.0);
        ext = shapes(ab).get(0).getBoundingBox().ext;
        assertEquals(12, ext[5] - ext[2], 1e-3);
    }

    @Test
    void splitCloneCarriesTheNodeAttributes() {
        List<CEStreetSegment> segs = create(0, 0, 0, 100, 0, 0, 100, 0, 100);
        CEStreetNode b = (CEStreetNode) segs.get(0).getNode1();
        attrs.put(b, "/ce/crossing/cornerStyle", "POINTED");
        CEModelUtilities.setAttributeSourceNoUpdate(b, "/ce/crossing/cornerStyle", CEObjectAttributeMap.USER_UUID, attrs);
        // Splitting b off the second segment gives that segment a clone of b.
        CEStreetNode clone = ScriptInterfaceStreets.splitGraphNodes(b, segs.get(1));
        assertEquals("POINTED", attrs.getString(clone, "/ce/crossing/cornerStyle"));
        assertEquals(CEObjectAttributeMap.USER_UUID, CEModelUtilities.getAttributeSource(clone, "/ce/crossing/cornerStyle", attrs));
    }

    @Test
    void innerLotKeepsItsAttributesWhenCornerLotsAppear() {
        loop();
        IDerivable inner = null;
        for (IDerivable d : shapes(layer.getAllBlocks().iterator().next()))
            if (attrs.getString(d, "shapeType").equals("LotInner"))
                inner = d;
        // A start rule on the inner lot only, put without an update, to see whether it survives
        // the rebuild.
        attrs.putNoUpdate(inner, "/ce/rule/startRule", "Park");
        // pointed corners: the block gets corner lots beside its border lots and the inner lot
        for (CEStreetNode n : layer.getNodes()) {
            attrs.putNoUpdate(n, "/ce/crossing/cornerStyle", "POINTED");
            CEModelUtilities.setAttributeSourceNoUpdate(n, "/ce/crossing/cornerStyle", CEObjectAttributeMap.USER_UUID, attrs);
        }
        // One property change for all nodes makes the block rebuild with corner lots.
        model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, layer, new ArrayList<>(layer.getNodes()));
        Map<String, String> rules = new TreeMap<>();
        for (IDerivable d : shapes(layer.getAllBlocks().iterator().next()))
            rules.merge(attrs.getString(d, "shapeType"), attrs.getString(d, "/ce/rule/startRule"), (x, y) -> x.equals(y) ? x : x + "," + y);
        assertEquals(Map.of("Lot", "Lot", "LotCorner", "LotCorner", "LotInner", "Park"), rules);
    }

    @Test
    void lotsOfASplitBlockTakeTheAttributesOfTheLotsWhereTheyLie() {
        // four squares (new nodes each, so new node orders), each split by a diagonal into two blocks
        for (int k = 0; k < 4; k++) {
            // Resetting layer makes create start a new layer for each square.
            layer = null;
            List<CEStreetSegment> square = create(0, 0, 0, 100, 0, 0, 100, 0, 100, 0, 0, 100, 0, 0, 0);
            ScriptInterfaceStreets.mergeGraphNodes((CEStreetNode) square.get(0).getNode0(), square.get(3).getNode1());
            // each lot a start rule of its own, kept with (twice) its centre
            Map<String, float[]> rules = new TreeMap<>();
            for (IDerivable lot : shapes(layer.getAllBlocks().iterator().next())) {
                float[] e = lot.getBoundingBox().ext;
                // Rules R0, R1, ... one per lot, each kept with the sum of its bounding box
                // minimum and maximum in x and z, which is twice its centre.
                attrs.putNoUpdate(lot, "/ce/rule/startRule", "R" + rules.size());
                rules.put("R" + rules.size(), new float[] { e[0] + e[3], e[2] + e[5] });
            }
            CEStreetSegment diagonal = create(100, 0, 0, 0, 0, 100).get(0);
            // The diagonal runs from (100, 0) to (0, 100); its ends are merged into those two
            // corners, splitting the square.
            ScriptInterfaceStreets.mergeGraphNodes((CEStreetNode) square.get(0).getNode1(), diagonal.getNode0());
            ScriptInterfaceStreets.mergeGraphNodes((CEStreetNode) square.get(2).getNode1(), diagonal.getNode1());
            assertEquals(2, layer.getAllBlocks().size());
            for (CEStreetBlock block : layer.getAllBlocks())
                for (IDerivable lot : shapes(block)) {
                    // near the lot whose start rule it took
                    float[] e = lot.getBoundingBox().ext, was = rules.get(attrs.getString(lot, "/ce/rule/startRule"));
                    // Halving the difference of the doubled centres gives the distance; 40 m is
                    // the limit between a lot and the lot whose rule it took.
                    assertTrue(Math.hypot((e[0] + e[3] - was[0]) / 2, (e[2] + e[5] - was[1]) / 2) < 40, "a lot took the rule of a lot far away");
                }
        }
    }

    @Test
    void wrongArgumentsChangeNothing() {
        loop();
        String base = counts();
        CEStreetSegment ab = seg(0, 0, 100, 0);
        // The selection is set so it can be checked after a failing call.
        model.getSelectionProvider().setSelection(new StructuredSelection(ab.getNode0()));
        // Each call gets an argument of the wrong kind or null and returns null, or, for the
        // merge, A itself.
        assertNull(ScriptInterfaceStreets.createGraphSegments("not a layer", new double[] { 0, 0, 0, 1, 0, 0 }));
        assertNull(ScriptInterfaceStreets.insertGraphNodes(ab, List.of(List.of(1, 2), "x")));
        assertEquals(List.of(ab.getNode0()), model.getSelectionProvider().getSelection().toList(), "the selection is put back");
        assertNull(ScriptInterfaceStreets.insertGraphNodes(null, List.of(1, 0, 0)));
        assertNull(ScriptInterfaceStreets.splitGraphNodes(null, ab));
        CEStreetNode a = (CEStreetNode) ab.getNode0();
        // Merging A with itself and with a string leaves A as it is and returns it.
        assertSame(a, ScriptInterfaceStreets.mergeGraphNodes(a, List.of(a, "x")));
        // Nothing changed, and no layer was added.
        assertEquals(base, counts());
        assertEquals(1, model.getLayers().size());
        assertFalse(ScriptInterfaceStreets.isGraphNode(ab));
    }
}
