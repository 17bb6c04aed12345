/*
 * Exercises street growth, graph cleanup and chain simplification through ScriptInterfaceStreets
 * and StreetCreator, each test on the model of a freshly started Launcher. Tests build seed
 * segments from flat x, y, z triples with create, run one algorithm, then check node, edge and
 * block counts with counts, geometry read from node positions, or values in the model's attribute
 * map. Several tests then undo, and one also redoes, through the shared operation history to
 * confirm the change is recorded as one step. Growth is random, so those checks use bounds and
 * shares rather than exact counts.
 */
package com.talmetra.cestreet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.operations.OperationManager;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.talmetra.app.Launcher;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cestreet.algos.CreateStreet.EPatternType;
import com.talmetra.cestreet.algos.GraphCleanupAttributes;
import com.talmetra.cestreet.algos.QuarterSubdivision;
import com.talmetra.cestreet.algos.StreetCreator;
import com.talmetra.cestreet.algos.StreetCreatorAttributes;
import com.talmetra.cestreet.wizards.StreetCreationPreset;
import com.talmetra.ceui.commands.CEAlgoCommand;

/** Grow streets, clean up and simplify a graph (ScriptInterface.runAlgo, the batch driver), and the rules they rest on. */
class GrowCleanupSimplifyTest {
    /**
     * Attribute keys read from the model's attribute map in simplifyMergesAttributesByLength:
     * WIDTH only for its source, LANE for its value and source.
     */
    static final String WIDTH = "/ce/street/streetWidth", LANE = "/ce/street/laneWidth";
    CEModel model;
    /**
     * Undo and redo pass the model's undo context to this history, so they act on the latest
     * operation recorded under that context.
     */
    IOperationHistory history = OperationHistoryFactory.getOperationHistory();

    @BeforeEach
    void start() throws Exception {
        // Each test starts a Launcher and takes the model it holds; the counts checked below come
        // only from layers the test creates itself.
        Launcher launcher = new Launcher();
        launcher.start();
        model = launcher.model;
    }

    /**
     * Reads the numbers as consecutive x, y, z triples chained into segments, so n triples give n
     * - 1 segments; a null layer yields a new layer, a given one is added to. The copy into an
     * ArrayList lets callers index the result.
     */
    static List<CEStreetSegment> create(CEStreetLayer layer, double... v) {
        return new ArrayList<>(ScriptInterfaceStreets.createGraphSegments(layer, v));
    }

    static CEStreetLayer layer(List<CEStreetSegment> segs) {
        // Any segment's layer would do; the first is taken, so the list must not be empty.
        return segs.get(0).getLayer();
    }

    static String counts(CEStreetLayer l) {
        // Nodes, edges and blocks in one string, e.g. "2 1 0" for a lone segment, so a single
        // assertion checks all three and prints them on failure.
        return l.getNodes().size() + " " + l.getEdges().size() + " " + l.getAllBlocks().size();
    }

    static StreetCreatorAttributes streets(int n) {
        // Default attributes with only the number of streets to grow changed.
        StreetCreatorAttributes a = new StreetCreatorAttributes();
        a.basicGroup.NUM_STREETS = n;
        return a;
    }

    /** The direction of a segment in x/z, in degrees. */
    static double degrees(CEStreetSegment s) {
        // Uses x and z (indices 0 and 2) and ignores height at index 1; atan2 gives -180 to 180,
        // e.g. (100, 0) to (200, 0) gives 0.
        float[] p = s.getNode0().getPosition(), q = s.getNode1().getPosition();
        return Math.toDegrees(Math.atan2(q[2] - p[2], q[0] - p[0]));
    }

    void undo() throws Exception {
        history.undo(OperationManager.getUndoContext(model), null, null);
    }

    @Test
    void growStreetsWithDefaultsPresetsAndIntoANewLayer() throws Exception {
        // A 100 m seed along x on a new layer; null attributes grow with the defaults.
        CEStreetLayer l = layer(create(null, 100, 0, 0, 200, 0, 0));
        ScriptInterfaceStreets.growStreets(l.getEdges(), null);
        String grown = counts(l);
        assertTrue(l.getEdges().size() > 1 && !l.getAllBlocks().isEmpty(), grown); // growth is random: it grew and closed blocks
        for (CEStreetNode n : l.getNodes())
            assertEquals(0, n.getPosition()[1], "<None> heightmap: flat ground");
        // Undo must leave the seed alone, 2 nodes and 1 edge, and redo must restore exactly the
        // grown counts.
        undo();
        assertEquals("2 1 0", counts(l));
        history.redo(OperationManager.getUndoContext(model), null, null);
        assertEquals(grown, counts(l));

        // a preset in batch mode, as StreetCreationPreset.addCommands hands it out, on the selection
        StreetCreationPreset radial = StreetCreationPreset.PRESETS[2];
        List<CEAlgoCommand<?, ?>> cmds = new ArrayList<>();
        radial.addCommands(cmds, 40);
        List<CEStreetSegment> seed = create(null, 100, 0, 0, 200, 0, 0);
        CEStreetLayer seedLayer = layer(seed);
        // The seed must be selected before the first command executes, since the command is run on
        // the selection.
        model.getSelectionProvider().setSelection(new StructuredSelection(seed));
        cmds.get(0).execute(null);
        // PRESETS is a static array, so this count stays on the radial preset for any later use in
        // the same run.
        radial.streetAttr.basicGroup.NUM_STREETS = 500;
        assertTrue(seedLayer.getEdges().size() > 1, counts(seedLayer));

        // With null segments the result goes to a new street layer, expected last in the model's
        // layer list and distinct from both earlier layers.
        ScriptInterfaceStreets.growStreets(null, streets(30));
        CELayer added = model.getLayers().get(model.getLayers().size() - 1);
        assertTrue(added instanceof CEStreetLayer && added != l && added != seedLayer);
        assertTrue(!((CEStreetLayer) added).getEdges().isEmpty());
    }

    @Test
    void cleanupGraphIntersectsCrossingsAndMergesCloseNodes() throws Exception {
        // A street from (0, 0) to (200, 0), one along x = 100 crossing it, and a third starting at
        // (202, 1), about 2.2 m from the first street's end.
        CEStreetLayer l = layer(create(null, 0, 0, 0, 200, 0, 0));
        create(l, 100, 0, -100, 100, 0, 100);
        create(l, 202, 0, 1, 300, 0, 50);
        ScriptInterfaceStreets.cleanupGraph(l.getEdges(), null);
        // Before cleanup there are 6 nodes and 3 edges; splitting both streets at the crossing
        // adds 1 node and 2 edges, merging the close ends removes 1 node: 6 nodes, 5 edges.
        assertEquals("6 5 0", counts(l), "(200, 0) and (202, 1) merged into one node");
        int crossing = 0;
        for (CEStreetNode n : l.getNodes())
            if (Math.abs(n.getPosition()[0] - 100) + Math.abs(n.getPosition()[2]) < 0.01) crossing = l.getGraphContext()._getNode2Seg().get(n).size();
        assertEquals(4, crossing, "the crossing became a node");
        undo();
        assertEquals("6 3 0", counts(l));
        // With intersect, snap and merge all off, cleanup must leave the restored graph as it is.
        GraphCleanupAttributes off = new GraphCleanupAttributes();
        off.setIntersectEnabled(false);
        off.setSnapNodesToEdgesEnabled(false);
        off.setMergeEnabled(false);
        ScriptInterfaceStreets.cleanupGraph(l.getEdges(), off);
        assertEquals("6 3 0", counts(l), "every step unticked: skipped");
        GraphCleanupAttributes snap = new GraphCleanupAttributes();
        snap.setSnapNodesToEdgesEnabled(true);
        // A street along z = 500 and a second whose start (100, 503) lies 3 m beside it; only
        // snapping is set explicitly, the rest keep defaults.
        CEStreetLayer t = layer(create(null, 0, 0, 500, 200, 0, 500));
        create(t, 100, 0, 503, 100, 0, 600);
        ScriptInterfaceStreets.cleanupGraph(t.getEdges(), snap);
        // The start moves onto the first street and splits it: still 4 nodes, edges 2 + 1 = 3.
        assertEquals("4 3 0", counts(t), "the end 3 m off the street snaps onto it at the default 5 m");
    }

    @Test
    void simplifyGraphFitsChainsWithFewerSegments() throws Exception {
        // A straight chain of three 50 m segments along x, 150 m in all.
        CEStreetLayer l = layer(create(null, 0, 0, 0, 50, 0, 0, 100, 0, 0, 150, 0, 0));
        double[] arc = new double[21];
        // Seven points every 15 degrees from 0 to 90 on a circle of radius 100 centred at (0,
        // 300), six segments of a quarter arc; y stays 0.
        for (int i = 0; i < 7; i++) {
            arc[3 * i] = 100 * Math.cos(Math.toRadians(15 * i));
            arc[3 * i + 2] = 300 + 100 * Math.sin(Math.toRadians(15 * i));
        }
        create(l, arc);
        assertEquals("11 9 0", counts(l));
        ScriptInterfaceStreets.curveStraightGraph(l, null);
        // Each chain becomes one segment: 4 end nodes and 2 edges, the arc's length being 100 * pi
        // / 2 = 157.08.
        assertEquals("4 2 0", counts(l));
        Set<Long> lengths = new TreeSet<>();
        for (CEStreetSegment s : l.getEdges())
            lengths.add((long) Math.round(s.length()));
        assertEquals(Set.of(150L, 157L), lengths, "a straight segment and a quarter circle of radius 100");
        undo();
        assertEquals("11 9 0", counts(l));
    }

    @Test
    void patternsProposeTheirDirections() throws Exception {
        // Raster is expected to leave mostly axis-aligned streets, organic mostly not.
        for (EPatternType p : new EPatternType[] { EPatternType.RASTER, EPatternType.ORGANIC }) {
            StreetCreatorAttributes a = streets(40);
            a.basicGroup.MAIN_STREET_PATTERN = a.basicGroup.SIDE_STREET_PATTERN = p;
            CEStreetLayer l = layer(create(null, 100, 0, 0, 200, 0, 0));
            ScriptInterfaceStreets.growStreets(l.getEdges(), a);
            int square = 0;
            for (CEStreetSegment s : l.getEdges()) {
                // Folds the direction into [0, 90): e.g. -30 % 90 = -30, plus 90 is 60; a street
                // counts as square within 1 degree of a multiple of 90.
                double d = ((degrees(s) % 90) + 90) % 90;
                if (Math.min(d, 90 - d) < 1) square++;
            }
            double share = square / (double) l.getEdges().size();
            assertTrue(p == EPatternType.RASTER ? share > 0.5 : share < 0.5, p + " " + share); // only snaps to near nodes turn a raster street
        }
    }

    @Test
    void elevationShapesStreetsAndObstaclesStopThem() throws Exception {
        CEFunctionAttributeLayer slope = new CEFunctionAttributeLayer("slope");
        // Elevation rises 2 m per metre of x, so contours run along z.
        slope.getFunctionAttribute().setFunctionsCode("attr elevation = 2 * x\n");
        model.addLayer(slope);
        StreetCreatorAttributes a = streets(1);
        // Zero bend and zero length deviation remove the randomness that would spoil the exact
        // angle and height checks below.
        a.patternSpecificGroup.ORGANIC_BEND_ANGLE = 0;
        a.basicGroup.LENGTH_SHORT = 300; // long streets aim at a flat slope
        a.basicGroup.LENGTH_SHORT_DEV = a.basicGroup.LENGTH_LONG_DEV = 0;
        a.basicGroup.LENGTH_LONG = 100;
        a.environmentGroup.heightmapLayer = slope;
        List<CEStreetSegment> seed = create(null, 100, 0, 0, 200, 0, 0);
        CEStreetLayer seedLayer = layer(seed);
        ScriptInterfaceStreets.growStreets(seed, a);
        CEStreetSegment grown = null;
        // Keeps the last edge that is not the seed; with one street grown that is the new street.
        for (CEStreetSegment s : seedLayer.getEdges())
            if (s != seed.get(0)) grown = s;
        float[] far = grown.getNode1().getPosition();
        // The far node's y must equal 2 * x, the elevation function.
        assertEquals(2 * far[0], far[1], 0.01, "the new node sits on the elevation");
        // Folds the direction to a line angle in [0, 90]: 150 and 30 degrees both give 30.
        double turn = Math.abs(degrees(grown)) % 180;
        assertEquals(30, Math.min(turn, 180 - turn), 1, "turned by the adaption angle (degrees) towards the contour");

        CEFunctionAttributeLayer wall = new CEFunctionAttributeLayer("wall");
        // Every point with x above 250 is an obstacle.
        wall.getFunctionAttribute().setFunctionsCode("attr obstacle = x > 250\n");
        model.addLayer(wall);
        StreetCreatorAttributes b = streets(60);
        b.environmentGroup.obstaclemapLayer = wall;
        CEStreetLayer l = layer(create(null, 100, 0, 0, 200, 0, 0));
        ScriptInterfaceStreets.growStreets(l, b);
        assertTrue(l.getEdges().size() > 1);
        for (CEStreetNode n : l.getNodes())
            assertTrue(n.getPosition()[0] <= 250.01, "no street grows into the obstacle");
    }

    @Test
    void laneCountsGiveWidthsOfMajorAndMinorStreets() throws Exception {
        StreetCreatorAttributes a = streets(300);
        // With street integration off, the widths checked below follow from lane counts.
        a.streetGroup.USE_STREET_INTEGRATION = false;
        CEStreetLayer l = layer(create(null, 100, 0, 0, 200, 0, 0));
        ScriptInterfaceStreets.growStreets(l, a);
        Set<Float> major = new HashSet<>(), minor = new HashSet<>();
        CEObjectAttributeMap am = model.getAttributeMap();
        for (CEStreetSegment s : l.getEdges())
            (s.getRoadType(am) == CEStreetSegment.RoadType.MAJOR ? major : minor).add(StreetUtilities.getStreetWidth(s));
        // 8 is not a multiple of the 3.5 m lane.
        major.remove(8f); // the seed segment
        // Widths are lanes times 3.5 m, e.g. 3, 4, 5 lanes give 10.5, 14, 17.5.
        assertTrue(Set.of(10.5f, 14f, 17.5f).containsAll(major), "3 to 5 lanes: " + major);
        assertTrue(Set.of(3.5f, 7f, 10.5f, 14f).containsAll(minor) && minor.size() > 1, "1 to 4 lanes: " + minor);
    }

    /** A quarter's side streets start from its border nodes nearest the centre first, also from nodes equally far away. */
    @Test
    void aQuarterKeepsBorderNodesEquallyFarFromItsCentre() {
        ArrayList<CEStreetNode> border = new ArrayList<>();
        // Nine points around a 200 by 200 square closing at the origin; node0 of the eight
        // segments gives the border in order, corners at even indices and side midpoints at odd
        // ones.
        for (CEStreetSegment s : create(null, 0, 0, 0, 100, 0, 0, 200, 0, 0, 200, 0, 100, 200, 0, 200, 100, 0, 200, 0, 0, 200, 0, 0, 100, 0, 0, 0))
            border.add(s.getNode0());
        QuarterSubdivision<CEStreetSegment, CEStreetNode> q = new QuarterSubdivision<>(border, false);
        // The centre is (100, 100): midpoints lie 100 away, corners about 141, so midpoints come
        // first and nodes at equal distance keep border order.
        q.init(q.quarterCenter);
        assertEquals(List.of(border.get(1), border.get(3), border.get(5), border.get(7), border.get(0), border.get(2), border.get(4), border.get(6)),
                q.listSubdivNodes, "the side midpoints, then the corners");
    }

    /** The non-modal dialog applies one StreetCreator again and again; widths of an earlier apply stay. */
    @Test
    void integrationOfAnEarlierApplyIsNotWrittenAgain() throws Exception {
        CEStreetLayer l = layer(create(null, 100, 0, 0, 200, 0, 0));
        // One apply is init, loadParams, run, finish; the same creator serves a second apply
        // before dispose.
        StreetCreator c = new StreetCreator();
        c.init(model);
        c.loadParams(List.of(l), streets(40));
        c.run(new NullProgressMonitor());
        c.finish();
        // Widths after the first apply with default attributes, keyed by segment.
        Map<CEStreetSegment, Float> widths = new HashMap<>();
        for (CEStreetSegment s : l.getEdges())
            widths.put(s, StreetUtilities.getStreetWidth(s));
        StreetCreatorAttributes b = streets(40);
        b.streetGroup.USE_STREET_INTEGRATION = false;
        c.loadParams(List.of(l), b);
        c.run(new NullProgressMonitor());
        c.finish();
        c.dispose();
        // The second apply must add segments, and each segment from the first must keep its width
        // exactly.
        assertTrue(l.getEdges().size() > widths.size());
        for (CEStreetSegment s : l.getEdges())
            if (widths.containsKey(s)) assertEquals(widths.get(s), StreetUtilities.getStreetWidth(s));
    }

    /** The dialog applies the radial pattern again with other lengths: the new streets take them. */
    @Test
    void radialStreetsAppliedAgainTakeTheNewLengths() throws Exception {
        CEStreetLayer l = layer(create(null, 100, 0, 0, 200, 0, 0));
        StreetCreator c = new StreetCreator();
        c.init(model);
        // Two applies with lengths 40 and 90 on one creator and layer; segments present before
        // each apply are skipped so only that apply's streets are measured.
        for (long length : new long[] { 40, 90 }) {
            Set<CEStreetSegment> before = new HashSet<>(l.getEdges());
            StreetCreatorAttributes a = streets(1);
            a.basicGroup.MAIN_STREET_PATTERN = EPatternType.RADIAL;
            a.basicGroup.LENGTH_LONG = a.basicGroup.LENGTH_SHORT = length;
            // Zero deviation makes every new street exactly the given length.
            a.basicGroup.LENGTH_LONG_DEV = a.basicGroup.LENGTH_SHORT_DEV = 0;
            c.loadParams(List.of(l), a);
            c.run(new NullProgressMonitor());
            c.finish();
            Set<Long> grown = new TreeSet<>();
            for (CEStreetSegment s : l.getEdges())
                if (!before.contains(s)) grown.add((long) Math.round(s.length()));
            assertEquals(Set.of(length), grown);
        }
        c.dispose();
    }

    @Test
    void cleanupJoinsCrossingsWithinTheVerticalSnapOnly() throws Exception {
        // A ground street along x through a junction at (100, 0, 0).
        CEStreetLayer l = layer(create(null, 0, 0, 0, 100, 0, 0, 200, 0, 0));
        create(l, 100, 4, -100, 100, 4, 0, 100, 4, 100); // a bridge node 4 m above the junction
        create(l, 0, 0, 50, 80, 0, 50);
        create(l, 50, 0.5f, -50, 50, 0.5f, 200); // crosses both ground streets 0.5 m higher
        ScriptInterfaceStreets.cleanupGraph(l.getEdges(), null);
        Set<String> nodes = new TreeSet<>();
        for (CEStreetNode n : l.getNodes())
            nodes.add(Math.round(n.getPosition()[0]) + "," + Math.round(n.getPosition()[1]) + "," + Math.round(n.getPosition()[2]));
        // The junction and the bridge node above it stay two nodes. The 10 nodes made grow by 2
        // where the raised street crosses the ground streets at (50, 0) and (50, 50), giving 12
        // distinct positions.
        assertTrue(nodes.containsAll(Set.of("100,0,0", "100,4,0")), nodes.toString());
        assertEquals(12, nodes.size(), nodes.toString());
    }

    /** Merged attributes are weighted by length; the source of the longest segment decides, in either order. */
    @Test
    void simplifyMergesAttributesByLength() throws Exception {
        CEObjectAttributeMap am = model.getAttributeMap();
        // Two 220 m chains, 200 m of it in segments over 50 m: split 100, 100, 20 and 20, 100,
        // 100, so the long segments come first in one and last in the other.
        for (double[] chain : new double[][] { { 0, 0, 0, 100, 0, 0, 200, 0, 0, 220, 0, 0 }, { 0, 0, 0, 20, 0, 0, 120, 0, 0, 220, 0, 0 } }) {
            List<CEStreetSegment> segs = create(null, chain);
            CEStreetLayer l = layer(segs);
            for (CEStreetSegment s : segs)
                if (s.length() > 50) {
                    // The long segments get lane width 5 with a user source; the 20 m one keeps
                    // its default.
                    am.put(s, LANE, 5.0);
                    CEModelUtilities.setAttributeSourceNoUpdate(s, LANE, CEObjectAttributeMap.USER_UUID, am);
                }
            ScriptInterfaceStreets.curveStraightGraph(segs, null);
            CEStreetSegment merged = l.getEdges().iterator().next();
            assertEquals(1, l.getEdges().size());
            // Length-weighted mean with 3.5 for the 20 m segment: (1000 + 70) / 220, about 4.864.
            assertEquals((5 * 200 + 3.5 * 20) / 220, am.getFloat(merged, LANE), 1e-6);
            // Width was never set on any segment, so the merged one must have no source for it.
            assertEquals(null, CEModelUtilities.getAttributeSource(merged, WIDTH, am), "default widths stay default");
        }
        List<CEStreetSegment> segs = create(null, 0, 0, 500, 50, 0, 500, 100, 0, 500, 150, 0, 500);
        CEStreetLayer l = layer(segs);
        // Three 50 m segments carry lanes 2, 4 and a string.
        am.put(segs.get(0), "lanes", 2.0);
        am.put(segs.get(1), "lanes", 4.0);
        am.put(segs.get(2), "lanes", "unknown");
        ScriptInterfaceStreets.curveStraightGraph(segs, null);
        // (2 * 50 + 4 * 50) / 100 = 3; the string segment's 50 m is left out.
        assertEquals(3.0, am.get(l.getEdges().iterator().next(), "lanes"), "floats average over their own length only");
    }

    /** A closed square with sides split into collinear segments and a street off a corner: each side becomes one straight segment. */
    @Test
    void simplifyKeepsTheSidesOfAClosedSquareStraight() throws Exception {
        // A 100 m square whose sides are split into 2, 3, 2 and 2 segments: 9 segments, 10 nodes,
        // start and end both at (0, 0).
        CEStreetLayer l = layer(create(null, 0, 0, 0, 50, 0, 0, 100, 0, 0, 100, 0, 30, 100, 0, 60, 100, 0, 100, 50, 0, 100, 0, 0, 100, 0, 0, 50, 0, 0, 0));
        create(l, 100, 0, 0, 200, 0, 0);
        ScriptInterfaceStreets.cleanupGraph(l, null); // joins the two nodes at (0, 0)
        // 12 nodes before; joining the pairs at (0, 0) and (100, 0) gives 10, with 9 + 1 edges and
        // the square closing one block.
        assertEquals("10 10 1", counts(l));
        ScriptInterfaceStreets.curveStraightGraph(l, null);
        // The four corners and the street's far end remain: 4 sides plus the street.
        assertEquals("5 5 1", counts(l));
        for (CEStreetSegment s : l.getEdges()) {
            assertEquals(100, s.length(), 1e-3);
            float[] p = s.getNode0().getPosition(), q = s.getNode1().getPosition();
            for (boolean atNode0 : new boolean[] { true, false }) {
                // d is the chord in x/z from the handle's node towards the other node; h is read
                // at indices 0 and 2.
                float[] h = s.getCurveHandle(null, atNode0).c, d = atNode0 ? new float[] { q[0] - p[0], q[2] - p[2] } : new float[] { p[0] - q[0], p[2] - q[2] };
                // A zero 2D cross product puts the handle parallel to the chord; the positive dot
                // product below rules out pointing away.
                assertEquals(0, h[0] * d[1] - h[2] * d[0], 1e-4, "handle along the chord");
                assertTrue(h[0] * d[0] + h[2] * d[1] > 0, "handle towards the other node");
            }
            assertTrue(s.isStraight());
        }
    }

    /** Cleanup splits a street that passes under a bridge: the bridge keeps only the new segment below it. */
    @Test
    void cleanupSplitsAStreetUnderABridge() throws Exception {
        // A ground street along z = 10, a bridge at height 8 crossing it at x = 0, and a ground
        // street along x = 100 crossing it too.
        CEStreetLayer l = layer(create(null, -200, 0, 10, 200, 0, 10));
        CEStreetSegment bridge = create(l, 0, 8, -100, 0, 8, 100).get(0);
        create(l, 100, 0, -100, 100, 0, 100);
        ScriptInterfaceStreets.cleanupGraph(l, null); // the replaced street stayed below the bridge and failed LoopExtractor's assertion
        // 6 nodes before; splitting the ground crossing at (100, 10) adds 1 node and 2 edges,
        // while the bridge crossing at height 8 is not joined.
        assertEquals("7 5 0", counts(l));
        // topSegToBottom maps the bridge to the segments below it; after the split it must hold
        // exactly one, still in the layer.
        Set<CEStreetSegment> below = l.crossingStreetContainer.topSegToBottom.get(bridge);
        assertTrue(below.size() == 1 && l.getEdges().containsAll(below), below.toString());
        undo();
        assertEquals("6 3 0", counts(l));
        // After undo the bridge's entry must again name only edges in the layer.
        assertTrue(l.getEdges().containsAll(l.crossingStreetContainer.topSegToBottom.get(bridge)));
    }
}
