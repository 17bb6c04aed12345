/*
 * Drives the street scripting calls end to end on small graphs in a newly started application.
 * Each test starts a Launcher and draws streets with createGraphSegments. It then runs one
 * analysis, fitting, alignment or curve call and reads back attribute values, widths, node
 * positions or curve handles. heights and handles turn a graph into sorted or ordered strings, so
 * one assertion compares a whole graph. seg finds a segment by where its ends lie, so tests name
 * streets by position and not by creation order. Terrain comes from a function layer whose
 * elevation formula slope installs.
 */
package com.talmetra.cestreet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.corebounce.operations.OperationManager;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.talmetra.app.Launcher;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.ceshape.CEMeshLayer;
import com.talmetra.cestreet.algos.StreetHeightFixerAttributes;
import com.talmetra.cestreet.algos.StreetIntegration;
import com.talmetra.cestreet.algos.StreetIntegrationAttributes;
import com.talmetra.cestreet.algos.StreetWidthFixerAttributes;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.ceui.algos.CurveAutoSmoothAttributes;
import com.talmetra.ceui.algos.GraphAlignAttributes;
import com.talmetra.lang.cga.CGAGlobalBuildState;

/** Analyze graph, fit widths, generate bridges, align and curve smoothing, run as the script calls them. */
class AnalyzeFitBridgesTest {
    /**
     * Starts a new Launcher and returns its model; each test calls this before drawing anything.
     */
    static CEModel start() throws Exception {
        Launcher l = new Launcher();
        l.start();
        return l.model;
    }

    /**
     * Draws one polyline through the given x, y, z triples. With a null layer a new street layer
     * is made, and callers reach it through getLayer of a returned segment.
     */
    static Collection<CEStreetSegment> street(CEStreetLayer layer, double... xyz) {
        return ScriptInterfaceStreets.createGraphSegments(layer, xyz);
    }

    /** A 3x3 grid of 100 m blocks whose middle streets run on one block further each way. */
    static CEStreetLayer plusGrid() throws Exception {
        // The first line makes the layer and each later line is drawn into it. cleanupGraph runs
        // once, with null attributes, after all six lines exist. Rows lie at z 0, 100 and 200 and
        // columns at x 0, 100 and 200; the z = 100 row and the x = 100 column reach out to -100
        // and 300.
        CEStreetLayer g = street(null, 0, 0, 0, 100, 0, 0, 200, 0, 0).iterator().next().getLayer();
        street(g, 0, 0, 200, 100, 0, 200, 200, 0, 200);
        street(g, -100, 0, 100, 0, 0, 100, 100, 0, 100, 200, 0, 100, 300, 0, 100);
        street(g, 0, 0, 0, 0, 0, 100, 0, 0, 200);
        street(g, 200, 0, 0, 200, 0, 100, 200, 0, 200);
        street(g, 100, 0, -100, 100, 0, 0, 100, 0, 100, 100, 0, 200, 100, 0, 300);
        ScriptInterfaceStreets.cleanupGraph(g, null);
        return g;
    }

    /**
     * Matches on x and z only, in either direction. Exact float equality works because the tests
     * draw whole-number coordinates. Fails the test rather than returning null when nothing
     * matches.
     */
    static CEStreetSegment seg(CEStreetLayer layer, float x0, float z0, float x1, float z1) {
        for (Object o : layer.getEdges()) {
            CEStreetSegment s = (CEStreetSegment) o;
            float[] a = s.getNode0().getPosition(), b = s.getNode1().getPosition();
            if (a[0] == x0 && a[2] == z0 && b[0] == x1 && b[2] == z1 || a[0] == x1 && a[2] == z1 && b[0] == x0 && b[2] == z0)
                return s;
        }
        throw new AssertionError("no segment");
    }

    /**
     * x and z are rounded to metres and y to centimetres. The TreeSet sorts the strings lexically
     * and merges nodes at the same rounded position into one entry, so two stacked nodes only both
     * show when their heights differ.
     */
    static String heights(CEStreetLayer layer) {
        TreeSet<String> ret = new TreeSet<>();
        for (Object n : layer.getNodes()) {
            float[] p = ((CEStreetNode) n).getPosition();
            ret.add(String.format("%.0f %.2f %.0f", p[0], p[1], p[2]));
        }
        return ret.toString();
    }

    /**
     * Street width, the sidewalk width for true and then for false, and the street offset, in that
     * order; tests compare Arrays.toString of this array.
     */
    static float[] widths(CEStreetSegment s) {
        return new float[] { StreetUtilities.getStreetWidth(s), StreetUtilities.getSidewalkWidth(s, true),
                StreetUtilities.getSidewalkWidth(s, false), StreetUtilities.getStreetOffset(s) };
    }

    @Test
    void analyzeGraphRanksTheCentreAboveTheEdgeAndModeCMapsItToWidths() throws Exception {
        CEModel model = start();
        CEStreetLayer g = plusGrid();
        CEObjectAttributeMap am = model.getAttributeMap();
        // centre lies on the middle row inside the grid, stub is the middle row's overhang beyond
        // x = 200, and edge lies on the border row z = 0.
        CEStreetSegment centre = seg(g, 100, 100, 200, 100), stub = seg(g, 200, 100, 300, 100), edge = seg(g, 100, 0, 200, 0);
        ScriptInterfaceStreets.analyzeGraph(g, null);
        for (String key : new String[] { "integrationGlobal", "integrationLocal" }) {
            // every edge of the middle lines reaches the others with fewer turns than a border edge
            assertEquals(1.0, am.getFloatVal(centre, key), 1e-9, key);
            assertEquals(1.0, am.getFloatVal(stub, key), 1e-9, key);
            assertEquals(0.0, am.getFloatVal(edge, key), 1e-9, key);
        }
        // Both middle-row segments score 1 in integration, so centrality is what tells the inner
        // segment from the overhang.
        assertTrue(am.getFloatVal(centre, "inbetweenCentrality") > am.getFloatVal(stub, "inbetweenCentrality"));
        // With null attributes the analysis also gives the segment's first derivable the
        // StreetIntegration rule file.
        assertEquals(StreetIntegration.S_RULE, am.getStringVal(centre.getDerivables(false)[0], "/ce/rule/ruleFile"));

        StreetIntegrationAttributes c = new StreetIntegrationAttributes();
        c.setMode(StreetIntegrationAttributes.Mode.C);
        ScriptInterfaceStreets.analyzeGraph(g, c);
        // 3.5 * (1 + rint(local^2 * (6 - 1))) and 2 + local^2 * (5 - 2)
        assertEquals("[21.0, 5.0, 5.0, 0.0]", Arrays.toString(widths(centre)));
        // edge has integrationLocal 0, so the lane term adds nothing: 3.5 * 1 = 3.5 of street and
        // 2 + 0 = 2 of sidewalk. centre's 1 gives 3.5 * 6 = 21 and 2 + 3 = 5.
        assertEquals("[3.5, 2.0, 2.0, 0.0]", Arrays.toString(widths(edge)));
    }

    @Test
    void modeCWritesTheWidthsAlsoWhenASegmentWithoutALayerIsAnalyzed() throws Exception {
        CEModel model = start();
        List<CEStreetSegment> st = new ArrayList<>(street(null, 0, 0, 0, 100, 0, 0, 200, 0, 0));
        CEStreetLayer g = st.get(0).getLayer();
        g.modify(null, List.of(st.get(1)), false); // deleted, still held by the script
        StreetIntegrationAttributes c = new StreetIntegrationAttributes();
        c.setMode(StreetIntegrationAttributes.Mode.C);
        // The analysis gets the plain segment list, one of which has left the layer, instead of
        // the layer.
        ScriptInterfaceStreets.analyzeGraph(st, c);
        // The remaining segment's streetWidth is sourced from the layer's UUID.
        assertEquals(g.getUUID(), CEModelUtilities.getAttributeSource(st.get(0), "/ce/street/streetWidth", model.getAttributeMap()));
    }

    @Test
    void modeCAgainReplacesTheLayersWidthFunctionsAndWarnsInTheDialog() throws Exception {
        CEModel model = start();
        CEStreetLayer g = plusGrid();
        StreetIntegrationAttributes c = new StreetIntegrationAttributes();
        c.setMode(StreetIntegrationAttributes.Mode.C);
        ScriptInterfaceStreets.analyzeGraph(g, c);
        // Lower maxima for the second run: the lane factor becomes 2 - 1 = 1 and the sidewalk
        // range 2 to 3.
        c.STREET_LANES_MAX = 2;
        c.SIDEWALK_WIDTH_MAX = 3;
        ScriptInterfaceStreets.analyzeGraph(new ArrayList<>(g.getEdges()), c);
        String code = CGAGlobalBuildState.getDefault().getCGAEnvironment(g.getFunctionAttribute().getFunctionFile()).getDocument().get();
        // Splitting on the definition and subtracting one counts its occurrences; the second run
        // must replace the first definition rather than add another.
        assertEquals(1, code.split("attr streetWidth").length - 1, code);
        assertTrue(code.contains("attr streetWidth = 3.5 * ( 1 + rint ( integrationLocal * 1 ) )"), code);
        // integrationLocal is 1 for the centre, so 3.5 * (1 + rint(1 * 1)) = 7 and 2 + 1 * (3 - 2)
        // = 3.
        assertEquals("[7.0, 3.0, 3.0, 0.0]", Arrays.toString(widths(seg(g, 100, 100, 200, 100))));

        List<Integer> types = new ArrayList<>();
        // An SWT display must exist before the dialog is constructed.
        Display.getDefault();
        // The dialog is never opened. Its overridden setMessage only records each message type, so
        // the test sees what the attributes object reports through it.
        WizardDialog dialog = new WizardDialog(null, new Wizard() {
            @Override
            public boolean performFinish() {
                return true;
            }
        }) {
            @Override
            public void setMessage(String message, int type) {
                assertNotNull(message);
                types.add(type);
            }
        };
        // The attributes object gets a selection of every edge of the layer before its modes are
        // switched.
        model.getSelectionProvider().setSelection(new StructuredSelection(new ArrayList<>(g.getEdges())));
        StreetIntegrationAttributes a = new StreetIntegrationAttributes();
        a.setMode(StreetIntegrationAttributes.Mode.A);
        a.setWizardDialog(dialog);
        a.setMode(StreetIntegrationAttributes.Mode.C);
        // mode A informs; mode C informs, then warns that the layer's streetWidth is redefined
        assertEquals(List.of(IMessageProvider.INFORMATION, IMessageProvider.INFORMATION, IMessageProvider.WARNING), types);
    }

    /**
     * A flat quad at y = 0 spanning x 0 to 100 and z from z0 to z1, added to the given mesh layer.
     * The fit tests place two of these on either side of a street running along x.
     */
    static CESingleDerivableSource shape(CEModel model, CEMeshLayer layer, float z0, float z1) {
        CESingleDerivableSource s = new CESingleDerivableSource(model, "shape", new float[][] { { 0, 0, z0, 100, 0, z0, 100, 0, z1, 0, 0, z1 } },
                new int[][] { { 0, 1, 2, 3 } }, new int[][] { { 4 } }, null);
        layer.modify(List.of(s), null, false);
        return s;
    }

    @Test
    void fitStreetWidthsFillsTheGapBetweenTwoShapes() throws Exception {
        CEModel model = start();
        Collection<CEStreetSegment> st = street(null, 0, 0, 0, 100, 0, 0);
        CEMeshLayer shapes = new CEMeshLayer("Shapes");
        model.addLayer(shapes);
        shape(model, shapes, -30, -6); // 6 m to the left (z < 0 for a street running along +x)
        shape(model, shapes, 10, 30); // 10 m to the right
        CEStreetSegment s = st.iterator().next();
        // Before fitting: the default 8 m street with 2 m sidewalks and no offset.
        assertEquals("[8.0, 2.0, 2.0, 0.0]", Arrays.toString(widths(s)));
        // With null attributes the fit both resizes and shifts the street, as the next assertion
        // shows.
        ScriptInterfaceStreets.fitWidthsToShapes(st, null);
        // 6 + 10 = 16 wide: 12 of street between 2 m sidewalks, shifted 2 m to the right
        assertEquals("[12.0, 2.0, 2.0, -2.0]", Arrays.toString(widths(s)));
    }

    @Test
    void fitStreetWidthsWithoutOffsetTakesTwiceTheNearerClearanceAndMargin() throws Exception {
        CEModel model = start();
        Collection<CEStreetSegment> st = street(null, 0, 0, 0, 100, 0, 0);
        CEMeshLayer shapes = new CEMeshLayer("Shapes");
        model.addLayer(shapes);
        shape(model, shapes, -30, -6);
        shape(model, shapes, 10, 30);
        StreetWidthFixerAttributes a = new StreetWidthFixerAttributes();
        // With the offset held at 0 the street stays centred, so only the nearer shape, 6 m away,
        // limits it.
        a.setFixOffset(false);
        a.setMargin(1);
        ScriptInterfaceStreets.fitWidthsToShapes(st, a);
        // (6 - 1) * 2 = 10 wide, centred
        assertEquals("[6.0, 2.0, 2.0, 0.0]", Arrays.toString(widths(st.iterator().next())));
    }

    @Test
    void fitStreetWidthsTreatsBothSidesAlikeWhicheverWayTheStreetIsDrawn() throws Exception {
        CEModel model = start();
        CEMeshLayer shapes = new CEMeshLayer("Shapes");
        model.addLayer(shapes);
        shape(model, shapes, -30, -1.5f); // 1.5 m north and 6 m south of a street drawn east at z = 0 ...
        shape(model, shapes, 6, 30);
        shape(model, shapes, 970, 998.5f); // ... and of one drawn west at z = 1000
        shape(model, shapes, 1006, 1030);
        // Margin 1 with the offset left on, so the street is both narrowed and shifted.
        StreetWidthFixerAttributes a = new StreetWidthFixerAttributes();
        a.setMargin(1);
        // west runs from x 100 back to 0, so its left and right sides are swapped against east's
        // while its shapes lie the same way around it.
        Collection<CEStreetSegment> east = street(null, 0, 0, 0, 100, 0, 0), west = street(null, 100, 0, 1000, 0, 0, 1000);
        ScriptInterfaceStreets.fitWidthsToShapes(east, a);
        ScriptInterfaceStreets.fitWidthsToShapes(west, a);
        // (1.5 - 1) + (6 - 1) = 5.5 wide, both edges 1 m off the shapes
        assertEquals("[1.5, 2.0, 2.0, -2.25]", Arrays.toString(widths(east.iterator().next())));
        // The free edges sit at z -0.5 and 5, whose middle is 2.25 toward +z. east reports that as
        // -2.25, and west, drawn the other way, as +2.25; 1.5 + 2 + 2 fills the 5.5.
        assertEquals("[1.5, 2.0, 2.0, 2.25]", Arrays.toString(widths(west.iterator().next())));
    }

    @Test
    void generateBridgesRaisesTheUpperStreetOverTheCrossingInOneUndoableStep() throws Exception {
        CEModel model = start();
        // A street along x through the origin, then one along z crossing it at (0, 0).
        CEStreetLayer layer = street(null, -200, 0, 0, 0, 0, 0, 200, 0, 0).iterator().next().getLayer();
        CEStreetSegment upper = street(layer, 0, 0, -200, 0, 0, 200).iterator().next();
        // layer 1.0 marks the second street as the one that passes over.
        model.getAttributeMap().put(upper, "layer", 1.0);
        // Snapshot to compare against after the undo.
        String before = heights(layer);
        ScriptInterfaceStreets.fitStreetHeights(layer, null);
        // level 1 * 5 m at the crossing, ramps of 5 * 1.5 / 0.1 = 75 m down to the ground
        assertEquals("[-200 0.00 0, 0 0.00 -200, 0 0.00 -75, 0 0.00 0, 0 0.00 200, 0 0.00 75, 0 5.00 0, 200 0.00 0]", heights(layer));
        // The three drawn segments become six. The upper street is cut at the ramp feet z = -75
        // and 75 and at the crossing, where its own node sits at 5 m above the ground node.
        assertEquals(6, layer.getEdges().size());
        // One undo on the model's context restores both the heights and the segment count, so the
        // whole fit is a single operation.
        OperationHistoryFactory.getOperationHistory().undo(OperationManager.getUndoContext(model), null, null);
        assertEquals(before, heights(layer));
        assertEquals(3, layer.getEdges().size());
    }

    @Test
    void generateBridgesRunAgainKeepsABridgeStackedMoreThan2mUp() throws Exception {
        CEModel model = start();
        CEStreetLayer layer = street(null, -300, 0, 0, 0, 0, 0, 300, 0, 0).iterator().next().getLayer();
        // Level 2 puts the upper street 2 * 5 = 10 m above the crossing.
        model.getAttributeMap().put(street(layer, 0, 0, -100, 0, 0, 100).iterator().next(), "layer", 2.0);
        ScriptInterfaceStreets.fitStreetHeights(layer, null);
        String once = heights(layer);
        assertTrue(once.contains("0 10.00 0"), once);
        ScriptInterfaceStreets.fitStreetHeights(layer, null); // the nodes 10 m apart at the crossing are found again
        assertTrue(heights(layer).contains("0 10.00 0") && heights(layer).contains("0 0.00 0"), heights(layer));
    }

    static void slope(CEModel model) {
        CEFunctionAttributeLayer t = new CEFunctionAttributeLayer("Slope");
        // Elevation is 10 at the origin, rises 0.1 per metre of x and falls 0.05 per metre of z.
        t.getFunctionAttribute().setFunctionsCode("attr elevation = 10 + x * 0.1 - z * 0.05\n");
        model.addLayer(t);
    }

    @Test
    void generateBridgesStandsOnTheVisibleTerrainUnlessTurnedOff() throws Exception {
        CEModel model = start();
        slope(model);
        CEStreetLayer layer = street(null, -200, 0, 0, 0, 0, 0, 200, 0, 0).iterator().next().getLayer();
        model.getAttributeMap().put(street(layer, 0, 0, -200, 0, 0, 200).iterator().next(), "layer", 1.0);
        ScriptInterfaceStreets.fitStreetHeights(layer, null);
        // The crossing node stays on the terrain at 10 and the bridge node is 10 + 5 = 15. The
        // ramp feet at z = -75 and 75 meet the terrain at 10 + 3.75 = 13.75 and 10 - 3.75 = 6.25.
        // The ends follow the slope, e.g. 10 + 200 * 0.1 = 30 at x = 200.
        assertEquals("[-200 -10.00 0, 0 0.00 200, 0 10.00 0, 0 13.75 -75, 0 15.00 0, 0 20.00 -200, 0 6.25 75, 200 30.00 0]", heights(layer));

        CEStreetLayer flat = street(null, -200, 0, 500, 0, 0, 500, 200, 0, 500).iterator().next().getLayer();
        model.getAttributeMap().put(street(flat, 0, 0, 300, 0, 0, 700).iterator().next(), "layer", 1.0);
        StreetHeightFixerAttributes a = new StreetHeightFixerAttributes();
        // With aboveTerrain off the slope is ignored, so the bridge at z = 500 stands 5 m above
        // zero.
        a.setAboveTerrain(false);
        ScriptInterfaceStreets.fitStreetHeights(flat, a);
        assertTrue(heights(flat).contains("0 5.00 500") && !heights(flat).contains("10.00"), heights(flat));
    }

    @Test
    void generateBridgesKeepsLockedNodesOnTheTerrainWhereTheyAre() throws Exception {
        CEModel model = start();
        slope(model);
        // The heights 10, 20 and 30 are what the slope gives at x 0, 100 and 200 on z = 0.
        CEStreetLayer layer = street(null, 0, 10, 0, 100, 20, 0, 200, 30, 0).iterator().next().getLayer(); // lies on the slope
        String before = heights(layer);
        StreetHeightFixerAttributes a = new StreetHeightFixerAttributes();
        // lockNonZero keeps the nodes whose heights are not zero, so none of these nodes moves.
        a.setLockNonZero(true);
        ScriptInterfaceStreets.fitStreetHeights(layer, a);
        assertEquals(before, heights(layer));
    }

    @Test
    void alignGraphPutsTheNodesOnTheSlopedElevationLayer() throws Exception {
        CEModel model = start();
        CEStreetLayer high = street(null, 0, 7, 500, 100, 7, 500).iterator().next().getLayer();
        ScriptInterfaceStreets.alignGraph(high, null); // no elevation layer: the ground plane
        assertEquals("[0 0.00 500, 100 0.00 500]", heights(high));
        slope(model);
        Collection<CEStreetSegment> st = street(null, 0, 0, 0, 100, 0, 0, 200, 0, 100);
        CEStreetLayer layer = st.iterator().next().getLayer();
        ScriptInterfaceStreets.alignGraph(layer, null);
        // (200, 100) sits at 10 + 20 - 5 = 25.
        assertEquals("[0 10.00 0, 100 20.00 0, 200 25.00 100]", heights(layer));
        GraphAlignAttributes a = new GraphAlignAttributes();
        a.offset = 2;
        ScriptInterfaceStreets.alignGraph(List.of(st.iterator().next()), a); // the first segment's two nodes only
        // Only the first segment's two nodes move, 2 above the terrain; the third node keeps 25.
        assertEquals("[0 12.00 0, 100 22.00 0, 200 25.00 100]", heights(layer));
    }

    /**
     * For each segment, the handle at node 0 and then at node 1, written as F for a FREE handle or
     * S otherwise, with the handle's x and z. In these tests the values are the direction times a
     * third: segment (100,0)-(200,50) has unit direction (0.894, 0.447), and a third of that is
     * (0.298, 0.149).
     */
    static String handles(Collection<CEStreetSegment> st) {
        StringBuilder b = new StringBuilder();
        for (CEStreetSegment s : st)
            for (boolean at0 : new boolean[] { true, false }) {
                float[] h = s.getCurveHandle(null, at0).c;
                b.append(String.format("%s(%.3f,%.3f) ", s.getCurveHandleState(at0) == CEGraphEdge.CurveHandleState.FREE ? "F" : "S", h[0], h[2]));
            }
        return b.toString().trim();
    }

    @Test
    void curvesSmoothStraightAndAutoSmoothByTheTurnAngle() throws Exception {
        start();
        // turns by 26.6 degrees at (100, 0), then by 63.4 degrees at (200, 50)
        Collection<CEStreetSegment> st = street(null, 0, 0, 0, 100, 0, 0, 200, 0, 50, 200, 0, 200);
        String straight = "S(0.333,0.000) S(-0.333,0.000) S(0.298,0.149) S(-0.298,-0.149) S(0.000,0.333) S(0.000,-0.333)";
        assertEquals(straight, handles(st));
        ScriptInterfaceStreets.setCurveSmooth(st);
        // tangent at a node: from the previous to the next node, a third of the chord long
        assertEquals("S(0.333,0.000) F(-0.323,-0.081) F(0.323,0.081) F(-0.149,-0.298) F(0.149,0.298) S(0.000,-0.333)", handles(st));
        // At (100, 0) the chord from (0, 0) to (200, 50) has unit direction (0.970, 0.243), a
        // third of which is (0.323, 0.081). Straightening then gives back the handles of the
        // straight case.
        ScriptInterfaceStreets.setCurveStraight(st);
        assertEquals(straight, handles(st));
        ScriptInterfaceStreets.curveAutoSmooth(st, null);
        // The default auto smooth rounds the 26.6 degree turn but leaves the 63.4 degree one
        // straight.
        assertEquals("S(0.333,0.000) F(-0.323,-0.081) F(0.323,0.081) S(-0.298,-0.149) S(0.000,0.333) S(0.000,-0.333)", handles(st));
        CurveAutoSmoothAttributes wide = new CurveAutoSmoothAttributes();
        wide.maxAngle = 70;
        // A 70 degree limit takes in the second turn too, giving the same handles as
        // setCurveSmooth for those ends.
        ScriptInterfaceStreets.curveAutoSmooth(st, wide);
        assertTrue(handles(st).startsWith("S(0.333,0.000) F(-0.323,-0.081) F(0.323,0.081) F(-0.149,-0.298) F(0.149,0.298)"), handles(st));
    }
}
