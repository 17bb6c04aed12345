/*
 * Tests the street plug-in's shape commands on a model with a fresh street layer and a mesh layer
 * named "Lots". The commands covered are converting generated shapes to static mesh shapes,
 * restarting a shape's outline at the street, tagging each edge by its orientation to nearby
 * streets, and resetting start rules. Helpers build straight streets from x/z points with a
 * user-sourced width, and static shapes from x/z rings, handing each to its layer through modify.
 * edges reads the three per-edge array attributes back as one string. Each command is checked for
 * its effect and then undone through the model's undo context.
 */
package com.talmetra.cestreet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.corebounce.operations.OperationManager;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.app.Launcher;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.ceshape.CEMeshLayer;
import com.talmetra.cestreet.command.ReevaluateShapeAttributesCommand;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.Derivable;

/** Shapes: convert to static shapes, first street edges, edge attributes, reset shape attributes. */
class ShapesTest {
    /**
     * Keys of the per-edge arrays: orientation and street category as String[], street width as
     * double[], one entry per edge.
     */
    static final String ORIENTATION = "/ce/edges/orientation", CATEGORY = "/ce/edges/streetCategory", WIDTH = "/ce/edges/streetWidth";

    CEModel model;
    CEObjectAttributeMap attrs;
    /**
     * The platform operation history; undo and redo go through the model's undo context within it.
     */
    IOperationHistory history = OperationHistoryFactory.getOperationHistory();
    CEStreetLayer streets;
    CEMeshLayer mesh;

    @BeforeEach
    void start() throws Exception {
        Launcher launcher = new Launcher();
        launcher.start();
        model = launcher.model;
        attrs = model.getAttributeMap();
        // The street layer is created here and added next to the mesh layer, so the streets tests
        // build start out empty.
        streets = new CEStreetLayer();
        model.addLayer(streets);
        mesh = new CEMeshLayer("Lots");
        model.addLayer(mesh);
    }

    /** Streets through the points (x, z, x, z, ...) with the given street width (sidewalks 2 m each). */
    List<CEStreetSegment> streets(double width, boolean closed, float... xz) {
        List<CEStreetNode> nodes = new ArrayList<>();
        // Each x, z pair becomes a node at y = 0; an odd count of values throws
        // ArrayIndexOutOfBoundsException on the last pair.
        for (int i = 0; i < xz.length; i += 2)
            nodes.add(GraphOperations.createNode(model, xz[i], 0, xz[i + 1], "Node"));
        List<CEStreetSegment> segs = new ArrayList<>();
        // Open chains get one segment fewer than their points; closed ones wrap the last node to
        // the first through the modulo. For example, 4 points give 3 segments open and 4 closed.
        for (int i = 0; i < nodes.size() - (closed ? 0 : 1); i++) {
            CEStreetSegment s = GraphOperations.createSegmentAndAddRoadType(model, nodes.get(i), nodes.get((i + 1) % nodes.size()),
                    CEStreetSegment.RoadType.MAJOR.getLabel());
            // The width is stored without an update and its source marked as user, so it counts as
            // a user value. The layer then updates once, when modify gets all the segments
            // together.
            attrs.putNoUpdate(s, CEStreetSegment.AF_STREET_WIDTH, width);
            CEModelUtilities.setAttributeSourceNoUpdate(s, CEStreetSegment.AF_STREET_WIDTH, CEObjectAttributeMap.USER_UUID, attrs);
            segs.add(s);
        }
        streets.modify(segs, null, false);
        return segs;
    }

    /** A static shape on the ground; each ring (x, z, ...) is a face, a later ring inside the first one a hole. */
    CESingleDerivableSource shape(float[]... rings) {
        // n counts vertices, two floats per vertex.
        int n = 0;
        for (float[] r : rings)
            n += r.length / 2;
        float[] v = new float[3 * n];
        // Indices run 0..n-1 in ring order, and counts holds each ring's vertex count. One ring of
        // 8 floats gives 12 coordinates, indices {0,1,2,3} and counts {4}; a second such ring
        // makes counts {4,4}.
        int[] idx = new int[n], counts = new int[rings.length];
        int k = 0;
        for (int f = 0; f < rings.length; f++)
            for (int i = 0; i < rings[f].length; i += 2, k++) {
                v[3 * k] = rings[f][i];
                v[3 * k + 2] = rings[f][i + 1];
                idx[k] = k;
                counts[f]++;
            }
        // The shape gets one vertex array, one index list and one list of ring counts; y is left
        // at 0 throughout.
        CESingleDerivableSource s = new CESingleDerivableSource(model, "Lot", new float[][] { v }, new int[][] { idx }, new int[][] { counts }, null);
        mesh.modify(List.of(s), null, false);
        return s;
    }

    static float[] start(CESingleDerivableSource s) {
        // The first vertex of edge 0, which is where the shape's outline starts, returned as x, z.
        float[] p = s.getEdge(0).getVertex(0).getPosition(null).c;
        return new float[] { p[0], p[2] };
    }

    String edges(CESingleDerivableSource s) {
        String[] o = (String[]) attrs.get(s, ORIENTATION), c = (String[]) attrs.get(s, CATEGORY);
        double[] w = (double[]) attrs.get(s, WIDTH);
        List<String> r = new ArrayList<>();
        // An edge without a category shows only its orientation. Otherwise the category and the
        // double width follow, as in "FRONT Major Edge 12.0".
        for (int i = 0; i < o.length; i++)
            r.add(o[i] + (c[i].isEmpty() ? "" : " " + c[i] + " " + w[i]));
        return r.toString();
    }

    void undo() throws Exception {
        history.undo(OperationManager.getUndoContext(model), null, null);
    }

    @Test
    void convertToStaticShapesCopiesEveryShapeWithItsAttributesIntoANewMeshLayer() throws Exception {
        // A closed 100 × 60 rectangle of 16 m streets: four segments, four nodes and the block
        // they enclose.
        List<CEStreetSegment> segs = streets(16, true, 0, 0, 100, 0, 100, 60, 0, 60);
        CEStreetBlock block = streets.getAllBlocks().iterator().next();
        Map<String, Integer> expected = new TreeMap<>(), got = new TreeMap<>();
        List<IDerivableSource> sources = new ArrayList<>(streets.getNodes());
        sources.addAll(segs);
        sources.add(block);
        // Counts every generated shape of the nodes, segments and block by its shapeType
        // attribute.
        for (IDerivableSource src : sources)
            for (IDerivable d : src.getDerivables(false))
                expected.merge(attrs.getString(d, "shapeType"), 1, Integer::sum);

        // The whole street layer is converted into one new mesh layer that is added to the model.
        CELayer layer = ScriptInterfaceStreets.convertToStaticShapes(List.of(streets));
        assertTrue(model.getLayers().contains(layer) && layer instanceof CEMeshLayer);
        assertEquals(I18N.STATIC_SHAPES.value(), layer.getLabel());
        for (Object o : layer.getLayerObjects(false)) {
            CESingleDerivableSource s = (CESingleDerivableSource) o;
            // Each static shape's start rule equals its copied shapeType attribute.
            assertEquals(s.getStartRule(), attrs.getString(s, "shapeType"));
            got.merge(s.getStartRule(), 1, Integer::sum);
        }
        assertEquals(expected, got);
        // One "Street" shape for each of the four segments.
        assertEquals(4, got.get("Street"));
        assertEquals(block.getDerivables(false).length, got.get("Lot"));

        // a block alone gives its lots, with their own geometry arrays
        Derivable lot = (Derivable) block.getDerivables(false)[0];
        // Converting just the block gives a second new layer holding one static shape per lot.
        CELayer lots = ScriptInterfaceStreets.convertToStaticShapes(List.of(block));
        CESingleDerivableSource copy = (CESingleDerivableSource) lots.getLayerObjects(false).iterator().next();
        assertEquals(block.getDerivables(false).length, lots.getLayerObjects(false).size());
        assertArrayEquals(lot.getGeometryContainer().getVertexAttr()[0], copy.getGeometryContainer().getVertexAttr()[0]);
        // Equal vertex values but a different array object, so the copy and the lot do not share
        // geometry storage.
        assertNotSame(lot.getGeometryContainer().getVertexAttr()[0], copy.getGeometryContainer().getVertexAttr()[0]);

        // A single undo removes only the latest conversion.
        undo();
        assertTrue(!model.getLayers().contains(lots) && model.getLayers().contains(layer));
        // Empty input gives null rather than a layer.
        assertNull(ScriptInterfaceStreets.convertToStaticShapes(List.of()));
    }

    @Test
    void computeFirstStreetEdgesStartsEachShapeOnTheStreetSideAndRecordsItsWidth() throws Exception {
        // One 8 m street along x from 0 to 100, with no closing segment.
        List<CEStreetSegment> segs = streets(8, false, 0, 0, 100, 0);
        // edge 0 faces away from the street, edge 2 ((40,10) to (20,10)) faces it
        CESingleDerivableSource lot = shape(new float[] { 20, 30, 40, 30, 40, 10, 20, 10 });
        // a shape far from any street keeps its first edge and gets no widths
        CESingleDerivableSource far = shape(new float[] { 20, 230, 40, 230, 40, 210, 20, 210 });
        List<Object> sel = new ArrayList<>(segs);
        sel.add(lot);
        sel.add(far);

        // Segments and shapes are passed in one mixed list.
        ScriptInterfaceStreets.computeFirstStreetEdges(sel);
        // The lot now starts at (40,10), the start of the edge that faces the street, and that
        // first edge ends at x = 20.
        assertArrayEquals(new float[] { 40, 10 }, start(lot));
        assertEquals(20, lot.getEdge(0).getVertex(1).getPosition(null).c[0]);
        // The recorded width is the street's own 8 m, without the sidewalks.
        assertEquals(8.0, ((double[]) attrs.get(lot, "/ce/shape/streetWidth"))[0]);
        assertArrayEquals(new float[] { 20, 230 }, start(far));
        // The far shape gets no width array at all.
        assertNull(attrs.get(far, "/ce/shape/streetWidth"));

        undo();
        // Undo restores the original start at (20,30) and removes the width array.
        assertArrayEquals(new float[] { 20, 30 }, start(lot));
        assertNull(attrs.get(lot, "/ce/shape/streetWidth"));
    }

    @Test
    void computeEdgeAttributesTagsFrontRearAndSideEdgesWithTheStreet() throws Exception {
        // short enough that the side edges' search sectors (widened by 15 degrees) miss it
        streets(8, false, 0, 0, 60, 0);
        // A 20 m square from x 20 to 40 and z 10 to 30, south of which runs the street.
        CESingleDerivableSource lot = shape(new float[] { 20, 30, 40, 30, 40, 10, 20, 10 });

        ScriptInterfaceStreets.computeEdgeAttributes(List.of(lot), null);
        // In ring order: the north edge faces away (REAR), the east and west edges are SIDE, and
        // the south edge from (40,10) to (20,10) is FRONT with the road type's category. Its width
        // 12.0 is the 8 m street plus two 2 m sidewalks.
        assertEquals("[REAR, SIDE, FRONT Major Edge 12.0, SIDE]", edges(lot));

        undo();
        assertNull(attrs.get(lot, ORIENTATION));
    }

    @Test
    void frontEdgeFacesTheWidestStreetWhenCategoriesDoNotDecide() throws Exception {
        streets(8, false, 0, 0, 100, 0); // 12 m with sidewalks
        streets(16, false, 0, 40, 100, 40); // 20 m
        // south edge 30 m long facing the narrow street; the north side, facing the wide one, in
        // edges of 10 and 20 m
        CESingleDerivableSource lot = shape(new float[] { 60, 10, 30, 10, 30, 26, 40, 26, 60, 26 });

        // the category attribute is missing on both streets: width decides before length; the
        // rear edge is the one furthest from the front that does not touch it
        ScriptInterfaceStreets.computeEdgeAttributes(List.of(lot), Map.of("Street Category Attribute", "category"));
        // Edges in ring order: south 30 m, west 16 m, north 10 m, north 20 m, east 16 m. The 20 m
        // street wins, and of its two edges the longer 20 m one is FRONT. The west edge is the
        // only one not touching that front edge, so it becomes REAR.
        assertEquals("[SIDE Uncategorized 12.0, REAR, SIDE Uncategorized 20.0, FRONT Uncategorized 20.0, SIDE]", edges(lot));
        // road types (both major) rank the same: all street edges are front edges ...
        ScriptInterfaceStreets.computeEdgeAttributes(List.of(lot), null);
        // With no options, both streets carry the same "Major Edge" category, so all three
        // street-facing edges become FRONT.
        assertEquals("[FRONT Major Edge 12.0, SIDE, FRONT Major Edge 20.0, FRONT Major Edge 20.0, SIDE]", edges(lot));
        // ... or, with one front edge only, the longest
        ScriptInterfaceStreets.computeEdgeAttributes(List.of(lot), Map.of("Allow Multiple Front Edges", false));
        // With a single front edge allowed, the 30 m south edge is FRONT, the 10 m north edge REAR
        // and the 20 m north edge SIDE.
        assertEquals("[FRONT Major Edge 12.0, SIDE, REAR Major Edge 20.0, SIDE Major Edge 20.0, SIDE]", edges(lot));
    }

    @Test
    void holeEdgesAreInnerEdgesAndNeverTheFront() throws Exception {
        streets(8, false, 0, 0, 60, 0);
        // a courtyard: outer ring as above, the hole running the other way round
        CESingleDerivableSource lot = shape(new float[] { 20, 40, 50, 40, 50, 10, 20, 10 },
                new float[] { 30, 20, 40, 20, 40, 30, 30, 30 });

        ScriptInterfaceStreets.computeEdgeAttributes(List.of(lot), null);
        // The four outer edges are tagged as in the plain square. The hole's four edges follow
        // them in the arrays and are all INNER, even though they lie closer to nothing than the
        // outer ring.
        assertEquals("[REAR, SIDE, FRONT Major Edge 12.0, SIDE, INNER, INNER, INNER, INNER]", edges(lot));
    }

    @Test
    void resetShapeAttributesSetsStartRulesBackToTheShapeType() throws Exception {
        List<CEStreetSegment> segs = streets(8, false, 0, 0, 100, 0);
        IDerivable[] shapes = segs.get(0).getDerivables(false);
        for (IDerivable d : shapes)
            attrs.put(d, "/ce/rule/startRule", "Custom");

        ScriptInterfaceStreets.resetShapeAttributes(segs);
        List<String> rules = new ArrayList<>();
        for (IDerivable d : shapes)
            rules.add(d.getStartRule());
        // The street shape comes first, then the two sidewalks.
        assertEquals(List.of("Street", "Sidewalk", "Sidewalk"), rules);

        // nothing left to reset: no state, and the command commits nothing
        assertNull(ReevaluateShapeAttributesCommand.getAlgorithmState(model, segs.toArray()));
        // The undo history length before the call; an unchanged length afterwards shows that
        // nothing was committed.
        int before = history.getUndoHistory(OperationManager.getUndoContext(model)).length;
        ReevaluateShapeAttributesCommand.reevaluateShapeAttributes(model, segs.toArray(), "Reset");
        assertEquals(before, history.getUndoHistory(OperationManager.getUndoContext(model)).length);
    }
}
