/*
 * Drives the window's inspector pane end to end on a real model. Each test starts a launcher,
 * builds a closed square of four streets around one block, opens a workbench, then changes the
 * model's selection and reads back the pane's tabs, adapters and field values. Selection goes
 * through the model's selection provider and is followed by processing UI events, so the pane has
 * rebuilt before any assertion runs. Typing and clicking fire the SWT events the widgets listen
 * for, and events are processed again afterwards. An edited width is checked in the attribute map,
 * in the regenerated street and block shapes, and again after undo through the operation history.
 */
package com.talmetra.cestreet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.inspectors.IInspectorAdapter;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.app.InspectorPane;
import com.talmetra.app.Launcher;
import com.talmetra.app.Workbench;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cestreet.inspectors.AttributeSourceInspectorSubst;
import com.talmetra.cestreet.inspectors.StreetInspector;
import com.talmetra.cga.Derivable;

/** The inspector pane of the window: the plug-in's inspectors for streets, nodes, blocks, shapes and the layer. */
class InspectorTest {
    Workbench w;
    InspectorPane pane;
    CEModel model;
    CEStreetLayer layer;
    /**
     * Edges of the street layer, sorted during setup so that index 0 is the street along z = 0.
     */
    List<CEStreetSegment> segs = new ArrayList<>();
    /**
     * The end of that first street at x = 0, which is the node at the origin.
     */
    CEStreetNode corner;
    CEStreetBlock block;

    /** The window on a 100 m square of four streets (one block), as a user sees it. */
    @BeforeEach
    void window() throws Exception {
        Launcher l = new Launcher();
        l.start();
        model = l.model;
        // The doubles are x, y, z triples: (0,0,0), (100,0,0), (100,0,100), (0,0,100) and the
        // first point again, which closes the 100 m square in the x/z plane before the graph is
        // cleaned up.
        ScriptInterfaceStreets.cleanupGraph(ScriptInterfaceStreets.createGraphSegments(null,
                new double[] { 0, 0, 0, 100, 0, 0, 100, 0, 100, 0, 0, 100, 0, 0, 0 }), null);
        // The cleaned-up graph is read from the model's first layer.
        layer = (CEStreetLayer) model.getLayers().get(0);
        segs.addAll(layer.getEdges());
        // the top street (z = 0) first, from its corner at the origin
        segs.sort((a, b) -> Float.compare(a.getNode0().getPosition()[2] + a.getNode1().getPosition()[2], b.getNode0().getPosition()[2] + b.getNode1().getPosition()[2]));
        // Both nodes of the top street have z = 0, so x decides which one is the corner. The exact
        // comparison with 0 holds because the coordinates were given as whole numbers.
        corner = segs.get(0).getNode0().getPosition()[0] == 0 ? segs.get(0).getNode0() : segs.get(0).getNode1();
        // The block is the first CEStreetBlock among the layer's objects; get() throws if there is
        // none.
        block = (CEStreetBlock) layer.getLayerObjects(false).stream().filter(o -> o instanceof CEStreetBlock).findFirst().get();
        w = new Workbench(l);
        w.open();
        pane = InspectorPane.of(w);
    }

    @AfterEach
    void close() {
        w.close();
    }

    /**
     * Replaces the whole selection with the given objects in order, then processes events so the
     * pane has reacted before the caller asserts.
     */
    void select(Object... objects) {
        model.getSelectionProvider().setSelection(new LeadStructuredSelection(List.of(objects)));
        w.processEvents();
    }

    /**
     * Flattens the pane into "tab title/adapter class/adapter name" strings, in tab order and then
     * adapter order, so a test can compare the whole pane against a single list.
     */
    List<String> adapters() {
        List<String> out = new ArrayList<>();
        for (InspectorPane.Tab t : pane.getTabs())
            for (IInspectorAdapter<?> a : t.inspector.getAdapters())
                out.add(t.title + "/" + a.getClass().getSimpleName() + "/" + a.getName());
        return out;
    }

    String value(String label) {
        Control c = Workbench.field(pane, label);
        // Text and Combo fields give their text; any other control is cast to Button and gives its
        // checked state as "true" or "false", so a field of another type throws
        // ClassCastException.
        return c instanceof Text t ? t.getText() : c instanceof Combo k ? k.getText() : String.valueOf(((Button) c).getSelection());
    }

    void type(String label, String text) {
        Text t = (Text) Workbench.field(pane, label);
        t.setText(text);
        // setText alone does not commit the field; the DefaultSelection event (what Enter sends)
        // does, and processing events lets the pane refresh afterwards.
        t.notifyListeners(SWT.DefaultSelection, new Event());
        w.processEvents();
    }

    static float width(IDerivable shape) {
        C3DBoundingBox bb = shape.getBoundingBox();
        // ext is read as minimum x, y, z followed by maximum x, y, z. The smaller of the x and z
        // extents is the shape's cross width: 8 for the 100 m top street at its 8 m default.
        return Math.min(bb.ext[3] - bb.ext[0], bb.ext[5] - bb.ext[2]);
    }

    @Test
    void segmentNodeAndBlockShowTheirRowsAndAnEditedWidthRegeneratesAndUndoes() throws Exception {
        CEStreetSegment top = segs.get(0); // (0,0)-(100,0)
        select(top);
        // A segment gets two adapters under the "Segment" tab: the street inspector, and the
        // attribute inspector titled Segment Parameters.
        assertEquals(List.of("Segment/StreetInspector/StreetInspector", "Segment/AttributeSourceInspectorSubst/Segment Parameters"), adapters());
        // Values are shown as text without a trailing ".0" on whole numbers.
        assertEquals("8", value("Segment Width"));
        assertEquals("3.5", value("Lane Width"));
        assertEquals("true", value("Create Shapes"));
        select(corner);
        // Only the second adapter, the node's attribute inspector, is checked here.
        assertEquals("Node/AttributeSourceInspectorSubst/Node Parameters", adapters().get(1));
        assertEquals("Joint", value("Street Type")); // a node of two streets offers Joint and Roundabout
        assertEquals("35", value("Geometry adaption threshold angle between adjacent streets"));
        select(block);
        // A block gets a single attribute-list inspector and nothing else.
        assertEquals(List.of("CEStreetBlock/AttributeListInspector/Block Parameters"), adapters());
        assertTrue(Workbench.labels(pane).containsAll(List.of("Subdivision Type", "Minimum Area For Lots", "Subdivision Seed")));

        select(top);
        // The block's z extent before the edit. Widening the street from 8 to 12 m adds 4 m split
        // over both sides, so the block loses 2 m along z.
        float blockDepth = block.getBoundingBox().ext[5] - block.getBoundingBox().ext[2];
        assertEquals(8, width(top.getDerivables(false)[0]), 1e-3);
        type("Segment Width", "12");
        // The typed text is stored on the segment as a double under the street-width key.
        assertEquals(12.0, model.getAttributeMap().get(top, "/ce/street/streetWidth"));
        assertEquals(12, width(top.getDerivables(false)[0]), 1e-3); // the street shape is regenerated ...
        assertEquals(blockDepth - 2, block.getBoundingBox().ext[5] - block.getBoundingBox().ext[2], 1e-3); // ... and the block
        assertEquals("12", value("Segment Width"));

        // Undo uses the model's undo context; the following event processing lets the pane show
        // the restored value.
        OperationHistoryFactory.getOperationHistory().undo(OperationManager.getUndoContext(model), null, null);
        w.processEvents();
        // After undo the key holds no value at all, yet the pane shows 8 again, so the displayed 8
        // is a default and not a stored value.
        assertNull(model.getAttributeMap().get(top, "/ce/street/streetWidth"));
        assertEquals(8, width(top.getDerivables(false)[0]), 1e-3);
        assertEquals(blockDepth, block.getBoundingBox().ext[5] - block.getBoundingBox().ext[2], 1e-3);
        assertEquals("8", value("Segment Width"));
    }

    @Test
    void streetAndNodeShapesGetTheStreetInspectorBlockShapesNoAttributeInspector() {
        CEStreetSegment top = segs.get(0);
        // Selecting the street's first generated shape brings up the same two inspector types as
        // selecting the segment itself.
        select(top.getDerivables(false)[0]);
        List<IInspectorAdapter<?>> shown = pane.getTabs().get(0).inspector.getAdapters();
        StreetInspector vertices = assertInstanceOf(StreetInspector.class, shown.get(0));
        assertInstanceOf(AttributeSourceInspectorSubst.class, shown.get(1));
        // The first vertex row holds x, y, z of both of the shape's source nodes.
        float[] v = vertices.getVertexRows().get(0); // the shape's source: the segment's two nodes
        // (0,0,0) and (100,0,0) are the top street's nodes.
        assertEquals(List.of(0f, 0f, 0f, 100f, 0f, 0f), List.of(v[0], v[1], v[2], v[3], v[4], v[5]));
        select(corner.getDerivables(false)[0]);
        assertEquals("Node/StreetInspector/StreetInspector", adapters().get(0));
        // A block's lot shape gets a tab titled "Lot" that has no adapters.
        select(block.getDerivables(false)[0]);
        assertEquals("Lot", pane.getTabs().get(0).title);
        assertEquals(List.of(), adapters());
    }

    @Test
    void layerOptionsHideAndShowTheNetworkAndTheBlocksInTheTopView() {
        select(layer);
        // The layer gets a single field inspector exposing its options.
        assertEquals(List.of("CEStreetLayer/AdaptableFieldInspector/CEStreetLayer"), adapters());
        Button network = (Button) Workbench.field(pane, "Show Network"), blocks = (Button) Workbench.field(pane, "Show Blocks");
        // Both options start checked.
        assertTrue(network.getSelection() && blocks.getSelection());
        click(network, false);
        assertFalse(layer.getShowNetwork());
        // With the network hidden, no edges are shown and only the block shapes remain in the
        // view.
        assertEquals(List.of(), w.shown(w.edges()));
        assertTrue(w.shapes().stream().allMatch(s -> s.getDerivableSource() instanceof CEStreetBlock));
        click(network, true);
        click(blocks, false);
        // With the network back on and the blocks off, all four edges return, and the remaining
        // shapes come from streets and nodes only.
        assertEquals(4, w.shown(w.edges()).size());
        assertTrue(w.shapes().stream().noneMatch(s -> s.getDerivableSource() instanceof CEStreetBlock));
        assertFalse(w.shapes().isEmpty());
    }

    void click(Button b, boolean on) {
        // A programmatic setSelection sends no SWT event, so the Selection event is fired by hand
        // for the option to change.
        b.setSelection(on);
        b.notifyListeners(SWT.Selection, new Event());
        w.processEvents();
    }

    @Test
    void severalSelectedStreetsShowOnlyTheValuesTheyShare() {
        select(segs.get(0), segs.get(1));
        // The tab label counts the selected objects.
        assertEquals("Segment (2)", pane.getTabs().get(0).item.getText());
        // Both streets still have the default width, so the shared value is shown.
        assertEquals("8", value("Segment Width"));
        select(segs.get(1));
        // Only the second street's width changes, to 10.
        type("Segment Width", "10");
        select(segs.get(0), segs.get(1));
        // Differing values leave the field empty, while the lane width both streets still share is
        // shown.
        assertEquals("", value("Segment Width"));
        assertEquals("3.5", value("Lane Width"));
    }

    @Test
    void aSidewalkShapeShowsItsSideAndAnEditIsAUserValueOfTheStreet() {
        CEStreetSegment top = segs.get(0);
        Derivable left = null;
        // Picks the street's shape whose sidewalkSide attribute is "Left"; left stays null if no
        // shape matches.
        for (IDerivable d : top.getDerivables(false))
            if ("Left".equals(model.getAttributeMap().getString(d, "sidewalkSide")))
                left = (Derivable) d;
        select(left);
        assertEquals("Sidewalk/AttributeSourceInspectorSubst/Sidewalk Parameters", adapters().get(1));
        assertTrue(Workbench.labels(pane).contains("Left Sidewalk Width"));
        // A sidewalk's attribute inspector shows only its side's width, not the street's.
        assertFalse(Workbench.labels(pane).contains("Segment Width"));
        CEObjectAttributeMap map = model.getAttributeMap();
        // Before the edit the street has no attribute source for the left sidewalk width.
        assertNull(CEModelUtilities.getAttributeSource(top, "/ce/street/sidewalkWidthLeft", map));
        // The edit is made on the sidewalk shape but lands on the street, stored as 3.0 with a
        // user source.
        type("Left Sidewalk Width", "3");
        assertEquals(3.0, map.get(top, "/ce/street/sidewalkWidthLeft"));
        assertTrue(CEObjectAttributeMap.isUser(CEModelUtilities.getAttributeSource(top, "/ce/street/sidewalkWidthLeft", map)));
        assertEquals("3", value("Left Sidewalk Width"));
    }
}
