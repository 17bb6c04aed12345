/*
 * Drives a launched workbench through its menus and dialogs, the way a user would, and checks the
 * street model after each step. window() builds the street grid through ScriptInterfaceStreets and
 * then opens the window. Each test selects objects by clicking world x/z positions in the top
 * view, chooses menu items by label, and then reads the model, often choosing Undo to check that
 * the step is reverted. Dialogs are driven through callbacks registered before their menu item is
 * chosen. The helpers read and write attributes through the StreetAttributes rows and search
 * widget trees for group headings and the preset list.
 */
package com.talmetra.cestreet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.corebounce.caf.AdaptableField;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.esri.renderer.IRenderer;
import com.talmetra.app.Launcher;
import com.talmetra.app.Workbench;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cestreet.command.BrushAttributes;
import com.talmetra.cestreet.command.BrushCommand;
import com.talmetra.cestreet.command.StreetAttributes;
import com.talmetra.ceshape.CEMeshLayer;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.Derivable;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.cga.AbstractAttributeSourceRow;

/** The window's menu commands, run from their menu items on selections clicked in the top view. */
class WindowCommandsTest {
    /**
     * Set afresh for each test by window(), and the workbench is closed by close(), so no test
     * sees another's edits.
     */
    Workbench w;
    CEModel model;
    CEStreetLayer layer;

    /** The window on a 2 x 2 block grid of 100 m streets (x and z from 0 to 200). */
    @BeforeEach
    void window() throws Exception {
        Launcher l = new Launcher();
        l.start();
        model = l.model;
        // Collects every segment created so that cleanupGraph can process the whole grid in one
        // call.
        List<Object> all = new ArrayList<>();
        // i takes 0, 100 and 200, so three lines run along x and three along z, giving 3 x 3 nodes
        // and 2 x 2 blocks.
        for (int i = 0; i <= 200; i += 100) {
            // Each array holds two x, y, z points. On the very first call all is empty and null is
            // passed as the layer; every later call adds to the model's first layer, which the
            // code relies on that first call having made.
            all.addAll(ScriptInterfaceStreets.createGraphSegments(all.isEmpty() ? null : model.getLayers().get(0), new double[] { 0, 0, i, 200, 0, i }));
            // The line along z at x = i; by this call all already holds segments, and the first
            // layer is passed directly.
            all.addAll(ScriptInterfaceStreets.createGraphSegments(model.getLayers().get(0), new double[] { i, 0, 0, i, 0, 200 }));
        }
        // Run only after all six lines exist; the tests below rely on the crossings being shared
        // nodes, such as the centre node at (100, 100).
        ScriptInterfaceStreets.cleanupGraph(all, null);
        layer = (CEStreetLayer) model.getLayers().get(0);
        // Opened and pumped before any test runs, so a frame exists in lastFrame and clicks have
        // something to pick.
        w = new Workbench(l);
        w.open();
        w.processEvents();
    }

    @AfterEach
    void close() {
        w.close();
    }

    /**
     * add maps to SWT.SHIFT, which extends the selection. The result is the selection's lead
     * element, which is null when the click hits nothing, as at (500, 500).
     */
    Object click(float x, float z, boolean add) {
        w.click(x, z, add ? SWT.SHIFT : 0);
        return model.getSelectionProvider().getSelection().getLeadElement();
    }

    /**
     * Linear search by row name; the first match is read through AbstractAttributeSourceRow. A
     * name with no row gives null rather than failing.
     */
    Object row(IAttributeSourceProvider o, String name) {
        for (IAttributeSourceRow r : StreetAttributes.getAttributeRows(o))
            if (r.getName().equals(name))
                return ((AbstractAttributeSourceRow) r).getValue(o);
        return null;
    }

    /**
     * Writes through every row with that name; a name with no row changes nothing.
     */
    void setRow(IAttributeSourceProvider o, String name, Object value) {
        for (IAttributeSourceRow r : StreetAttributes.getAttributeRows(o))
            if (r.getName().equals(name))
                ((AbstractAttributeSourceRow) r).setValue(o, value);
    }

    /** Chooses the menu item and runs the action on its dialog; waits until the action is done. */
    void dialog(String item, Consumer<Shell> action) {
        // An array so the callback can set the flag, since a lambda can only capture effectively
        // final locals.
        boolean[] done = { false };
        // Registered before choose so it is in place when the menu item opens its dialog.
        w.onNextDialog(s -> {
            action.accept(s);
            // The action often closes the shell itself with OK, Finish or Cancel, so close only
            // what is still open.
            if (!s.isDisposed())
                s.close();
            done[0] = true;
        });
        w.choose(item);
        // Pumps events until done is set; a dialog that never opens or never returns within the
        // limit of 60000 fails here.
        assertTrue(w.processEventsUntil(() -> done[0], 60000));
    }

    /**
     * Casts the labelled field to Text, so a field of another widget type throws
     * ClassCastException.
     */
    static void set(Shell s, String field, String value) {
        ((Text) Workbench.field(s, field)).setText(value);
    }

    /** The group headings of a dialog. */
    static List<String> headings(org.eclipse.swt.widgets.Composite c) {
        // Depth first in widget order; a Group is itself a Composite, so its heading comes before
        // those of any groups nested in it.
        List<String> out = new ArrayList<>();
        for (Control k : c.getChildren()) {
            if (k instanceof org.eclipse.swt.widgets.Group g)
                out.add(g.getText());
            if (k instanceof org.eclipse.swt.widgets.Composite cc)
                out.addAll(headings(cc));
        }
        return out;
    }

    /** The preset list of an algorithm dialog. */
    static Combo presets(org.eclipse.swt.widgets.Composite c) {
        // Recognised only by an item count of eight; any Combo with another count is passed over.
        for (Control k : c.getChildren()) {
            if (k instanceof Combo combo && combo.getItemCount() == 8)
                return combo;
            // A subtree that holds a match is searched a second time to return that match.
            if (k instanceof org.eclipse.swt.widgets.Composite cc && presets(cc) != null)
                return presets(cc);
        }
        return null;
    }

    // the jobs

    @Test
    void reverseDirectionFromItsMenuAndUndo() {
        // (50, 0) lies midway along the street from (0, 0) to (100, 0), so the segment itself is
        // picked.
        CEStreetSegment s = (CEStreetSegment) click(50, 0, false);
        CEStreetNode from = s.getNode0(), to = s.getNode1();
        w.choose("Reverse Direction");
        assertEquals(to, s.getNode0());
        assertEquals(from, s.getNode1());
        // Undo restores the original order; checking node0 is enough to show the swap is reverted.
        w.choose("Undo");
        assertEquals(from, s.getNode0());
    }

    @Test
    void streetCreationSettingsAreStoredAndUsedByStreetsCreatedLater() {
        // Filled inside the callback because the shell is gone once dialog returns.
        List<String> labels = new ArrayList<>(), groups = new ArrayList<>();
        dialog("Street Creation Settings...", s -> {
            labels.addAll(Workbench.labels(s));
            groups.addAll(headings(s));
            set(s, "Street width", "12");
            Workbench.press(s, "OK");
        });
        // A TreeSet removes duplicate names, for example a name that is declared on both a field
        // and a method.
        java.util.Set<String> fields = new java.util.TreeSet<>();
        BrushAttributes b = new BrushAttributes();
        // The four groups of a fresh BrushAttributes; getDeclaredFields and getDeclaredMethods see
        // only members declared on each group's own class.
        for (Object group : new Object[] { b.generalGroup, b.streetParametersGroup, b.blockGenerationGroup, b.modelGenerationGroup }) {
            for (java.lang.reflect.Field f : group.getClass().getDeclaredFields())
                if (f.isAnnotationPresent(AdaptableField.class))
                    fields.add(f.getAnnotation(AdaptableField.class).name());
            for (java.lang.reflect.Method m : group.getClass().getDeclaredMethods())
                if (m.isAnnotationPresent(AdaptableField.class))
                    fields.add(m.getAnnotation(AdaptableField.class).name());
        }
        // Twelve distinct annotated names; each must appear as a label in the dialog, and the
        // failure message lists the labels shown.
        assertEquals(12, fields.size());
        assertTrue(labels.containsAll(fields), labels.toString());
        assertEquals(List.of("General", "Street Parameters", "Block Generation", BrushAttributes.F_MODEL_GENERATION), groups);
        // OK stored the typed 12 in the model's brush attributes.
        assertEquals(12f, BrushCommand.getAttributes(model).streetParametersGroup.streetWidth);
        // a street drawn as the creation tool draws it takes the stored width
        GraphOperations.AddGraphSegmentState state = new GraphOperations.AddGraphSegmentState(model, BrushCommand.getAttributes(model),
                new GraphOperations.AddGraphSegmentHelper(model, layer, null, null, new Vector3Df(260, 0, 0), null, null, new Vector3Df(260, 0, 200)));
        // The new street runs from (260, 0) to (260, 200), beside the grid, and is committed with
        // the stored attributes.
        GraphOperations.addGraphSegment(OperationManager.OP.COMMIT, model, state);
        // get() throws if the operation added no segment.
        CEStreetSegment created = (CEStreetSegment) state.getAddedIC3DObjects().stream().filter(o -> o instanceof CEStreetSegment).findFirst().get();
        // The row reads back as a Double, so 12.0 rather than the stored 12f.
        assertEquals(12.0, row(created, "streetWidth"));
    }

    @Test
    void copyAndPasteSegmentNodeAndBlockAttributes() {
        // Copy source: the bottom street at (50, 0), widened to 16 before its attributes are
        // copied.
        CEStreetSegment a = (CEStreetSegment) click(50, 0, false);
        setRow(a, "streetWidth", 16.0);
        w.choose("Segment Attributes");
        // Target: the top street between x = 100 and x = 200.
        CEStreetSegment t = (CEStreetSegment) click(150, 200, false);
        w.choose("Paste Street Attributes");
        assertEquals(16.0, row(t, "streetWidth"));
        w.choose("Undo");
        // Undo restores 8.0, the width the grid streets were built with.
        assertEquals(8.0, row(t, "streetWidth"));

        // The centre node is copied to the corner node at (200, 200).
        CEStreetNode n = (CEStreetNode) click(100, 100, false);
        setRow(n, "type", "ROUNDABOUT");
        w.choose("Node Attributes");
        CEStreetNode m = (CEStreetNode) click(200, 200, false);
        w.choose("Paste Street Attributes");
        assertEquals("ROUNDABOUT", row(m, "type"));
        // a junction shape stands for its node
        CEStreetNode j = (CEStreetNode) ((Derivable) click(195, 95, false)).getDerivableSource();
        w.choose("Paste Street Attributes");
        assertEquals("ROUNDABOUT", row(j, "type"));

        // a click in a block selects one of its shapes; copying from it copies its block's values,
        // pasting onto it pastes onto the block, and Undo makes the block's lots again
        setRow((CEStreetBlock) ((Derivable) click(50, 50, false)).getDerivableSource(), "lotWidthMin", 30.0);
        click(50, 50, false);
        w.choose("Block Attributes");
        // Target block centred at (150, 150); its lot count is taken before the paste to compare
        // against.
        Derivable k2 = (Derivable) click(150, 150, false);
        CEStreetBlock target = (CEStreetBlock) k2.getDerivableSource();
        int lots = target.getDerivables(false).length;
        w.choose("Paste Street Attributes");
        assertEquals(30.0, row(target, "lotWidthMin"));
        // A larger minimum lot width leaves fewer lots in the same block.
        assertTrue(target.getDerivables(false).length < lots);
        w.choose("Undo");
        assertEquals(lots, target.getDerivables(false).length);
    }

    @Test
    void shapeCommandsResetConvertComputeFirstEdgesAndAlign() {
        // Three units off the centre line of the bottom street, which picks the street's shape
        // rather than the segment.
        Derivable street = (Derivable) click(50, 3, false);
        model.getAttributeMap().put(street, "/ce/rule/startRule", "Other");
        w.choose("Reset Street Shape Attributes");
        assertEquals("Street", street.getStartRule());

        // (15, 15) picks a lot in the corner of the lower left block; converting it puts one
        // object on a new last layer, which must be a mesh layer.
        click(15, 15, false);
        w.choose("Convert to Static Shapes");
        CELayer statics = model.getLayers().get(model.getLayers().size() - 1);
        assertInstanceOf(CEMeshLayer.class, statics);
        assertEquals(1, statics.getLayerObjects().size());
        CESingleDerivableSource lot = (CESingleDerivableSource) click(15, 15, false);
        // Shift adds the bottom street, so both the static lot and a street are selected.
        click(50, 0.5f, true);
        w.choose("Compute First Street Edges");
        double[] widths = (double[]) model.getAttributeMap().get(lot, "/ce/shape/streetWidth");
        assertEquals(lot.getEdgeCount(), widths.length);
        // At least one edge takes 8, the width of the grid streets.
        assertTrue(java.util.Arrays.stream(widths).anyMatch(x -> x == 8));

        CEStreetNode n = (CEStreetNode) click(100, 100, false);
        dialog("Align Graph to Terrain...", s -> {
            set(s, "Offset", "5");
            Workbench.press(s, "Finish");
        });
        // Only y changes: the 5 typed as Offset lifts the centre node to height 5.
        assertEquals(5f, n.getPosition()[1]);
        w.choose("Undo");
        assertEquals(0f, n.getPosition()[1]);
    }

    @Test
    void growStreetsStaysOpenAndGrowsFurtherOnEachFinish() {
        // The node on the right edge of the grid at (200, 100) is the one selected for growing.
        click(200, 100, false);
        int before = layer.getEdges().size();
        List<Integer> counts = new ArrayList<>();
        dialog("Grow Streets...", s -> {
            assertEquals(List.of("Basic Settings", "Pattern Specific Settings", "Advanced Settings", "Environment Settings", "Street Width Settings"),
                    headings(s));
            Combo presets = presets(s);
            assertEquals(8, presets.getItemCount());
            // select() fires no selection event by itself, so the listener is notified explicitly
            // to apply preset 1.
            presets.select(1);
            presets.notifyListeners(SWT.Selection, null);
            set(s, "Number of streets", "10");
            // Two presses of Finish; each must add edges while the dialog stays open.
            for (int i = 0; i < 2; i++) {
                Workbench.press(s, "Finish");
                counts.add(layer.getEdges().size());
                assertFalse(s.isDisposed());
            }
        });
        assertTrue(counts.get(0) > before);
        assertTrue(counts.get(1) > counts.get(0));
    }

    @Test
    void algorithmDialogsRunOnTheSelection() {
        click(25, 0, false);
        String[] message = { null };
        dialog("Analyze Graph...", s -> {
            // The wizard is stored as the shell's data, and its message names the computed
            // attributes.
            message[0] = ((WizardDialog) s.getData()).getMessage();
            Workbench.press(s, "Finish");
        });
        assertTrue(message[0].contains("integrationGlobal"), message[0]);
        assertTrue(model.getAttributeMap().get((CEStreetSegment) click(50, 0, false), "integrationGlobal") instanceof Double);

        // A new street from (150, -40) to (150, 40) crosses the bottom street at (150, 0); refresh
        // draws it so it can be picked.
        ScriptInterfaceStreets.createGraphSegments(layer, new double[] { 150, 0, -40, 150, 0, 40 });
        w.refresh();
        click(150, -30, false);
        // Shift adds the crossed bottom segment, so both crossing segments are cleaned up
        // together.
        click(175, 0, true);
        int nodes = layer.getNodes().size();
        dialog("Cleanup Graph...", s -> Workbench.press(s, "Finish"));
        // Exactly one node is added, at the crossing point.
        assertEquals(nodes + 1, layer.getNodes().size());
    }

    @Test
    void deleteTakesTheBlocksBesideAndPasteKeepsCopiedBlocks() {
        // (100, 50) lies on the middle street along z, between the two lower blocks.
        CEStreetSegment s = (CEStreetSegment) click(100, 50, false);
        CEStreetBlock beside = s.getBlocks()[0];
        setRow(beside, "lotAreaMin", 300.0);
        // Snapshots of the block list and lot layout, to check that Undo brings back the same
        // objects.
        List<CEStreetBlock> blocks = new ArrayList<>(layer.getAllBlocks());
        String lots = lots(beside);
        w.choose("Delete");
        assertFalse(layer.getEdges().contains(s));
        // The block count drops from four to three with the segment gone.
        assertEquals(3, layer.getAllBlocks().size());
        w.choose("Undo");
        assertTrue(layer.getEdges().contains(s));
        // the same blocks come back, with their own settings and lots
        assertEquals(4, layer.getAllBlocks().size());
        assertTrue(layer.getAllBlocks().containsAll(blocks));
        assertEquals(300.0, row(beside, "lotAreaMin"));
        assertEquals(lots, lots(beside));

        // A block shape is selected, copied and pasted; the paste lands on a new last layer
        // holding four edges and one block.
        click(150, 150, false);
        w.choose("Copy");
        w.choose("Paste");
        CEStreetLayer pasted = (CEStreetLayer) model.getLayers().get(model.getLayers().size() - 1);
        assertNotEquals(layer, pasted);
        assertEquals(4, pasted.getEdges().size());
        assertEquals(1, pasted.getAllBlocks().size());
        w.choose("Undo");
        assertEquals(0, pasted.getEdges().size());
        // Undo empties the pasted layer and removes it from the model.
        assertFalse(model.getLayers().contains(pasted));
    }

    /**
     * The bounding box centre x, z of each lot, sorted so that lot order does not matter; two
     * layouts compare equal as strings.
     */
    static String lots(CEStreetBlock b) {
        List<String> out = new ArrayList<>();
        for (com.esri.prt.clients.ce.IDerivable d : b.getDerivables(false))
            out.add(d.getBoundingBox().getCenter().x() + "," + d.getBoundingBox().getCenter().z());
        java.util.Collections.sort(out);
        return out.toString();
    }

    // the rules

    @Test
    void reverseDirectionIsEnabledByItsPropertyTesterOnlyOnSegments() {
        // With nothing selected, and then with only a node selected, the command is disabled, and
        // choosing it throws IllegalStateException.
        String id = "com.talmetra.cestreet.commands.reverseDirection";
        assertFalse(w.isEnabled(id));
        click(100, 100, false);
        assertFalse(w.isEnabled(id));
        assertThrows(IllegalStateException.class, () -> w.choose("Reverse Direction"));
        click(50, 0, false);
        assertTrue(w.isEnabled(id));
        String first = "com.talmetra.cestreet.commands.computeFirstStreetEdges";
        // With only a segment selected, Compute First Street Edges stays disabled.
        assertFalse(w.isEnabled(first));
    }

    @Test
    void deleteOfALotKeepsItsBlockWithItsSettingsAndLots() {
        // A lot in the upper right block is deleted; its block, type and lot layout must all be
        // unchanged afterwards.
        CEStreetBlock b = (CEStreetBlock) ((Derivable) click(150, 150, false)).getDerivableSource();
        Object type = row(b, "type");
        String lots = lots(b);
        w.choose("Delete");
        assertTrue(layer.getAllBlocks().contains(b));
        assertEquals(type, row(b, "type"));
        assertEquals(lots, lots(b));
        w.choose("Undo");
        assertEquals(lots, lots(b));
    }

    @Test
    void edgeAttributesRearParallelToFrontIsTheEdgeOppositeTheFront() {
        // the lots of a block with an inner lot, as static shapes
        CEStreetBlock b = (CEStreetBlock) ((Derivable) click(50, 50, false)).getDerivableSource();
        // The empty spot at (500, 500) clears the selection, and shift clicks at each lot's centre
        // then select all lots of the block.
        click(500, 500, false);
        for (com.esri.prt.clients.ce.IDerivable d : b.getDerivables(false))
            click(d.getBoundingBox().getCenter().x(), d.getBoundingBox().getCenter().z(), true);
        w.choose("Convert to Static Shapes");
        CESingleDerivableSource lot = (CESingleDerivableSource) click(50, 50, false);
        dialog("Compute Edge Attributes...", s -> {
            Combo c = (Combo) Workbench.field(s, "Precedence for Rear Edges");
            // Like select() on the preset list, this needs an explicit notification to take
            // effect.
            c.select(c.indexOf("Parallel to Front Edge"));
            c.notifyListeners(SWT.Selection, null);
            Workbench.press(s, "Finish");
        });
        // One orientation label per edge; the FRONT and REAR edges must match in length within
        // 0.01.
        List<String> o = List.of((String[]) model.getAttributeMap().get(lot, "/ce/edges/orientation"));
        assertEquals(lot.getEdge(o.indexOf("FRONT")).getLength(), lot.getEdge(o.indexOf("REAR")).getLength(), 0.01);
    }

    @Test
    void settingsDialogStartsFromTheLastConfirmedValuesAndResets() {
        // The first dialog confirms 1.5 with OK.
        dialog("Street Creation Settings...", s -> {
            set(s, "Left sidewalk width", "1.5");
            Workbench.press(s, "OK");
        });
        String[] shown = new String[2];
        // The second dialog opens showing 1.5; Reset shows 3.0, and Cancel leaves the confirmed
        // 1.5 stored.
        dialog("Street Creation Settings...", s -> {
            shown[0] = ((Text) Workbench.field(s, "Left sidewalk width")).getText();
            Workbench.press(s, "Reset");
            shown[1] = ((Text) Workbench.field(s, "Left sidewalk width")).getText();
            Workbench.press(s, "Cancel");
        });
        assertArrayEquals(new String[] { "1.5", "3.0" }, shown);
        assertEquals(1.5f, BrushCommand.getAttributes(model).streetParametersGroup.sidewalkWidthLeft);
    }

    @Test
    void topViewDrawsTheRenderUnitsShapesAndAClickPicksTheNearestObject() {
        // Only draw calls that carry vertex data in triangle mode count; 9 floats make one
        // triangle, three vertices of x, y, z.
        int triangles = 0;
        for (IRenderer.Recording.DrawCall c : w.lastFrame)
            if (c.vertices != null && c.mode == javax.media.opengl.GL4.GL_TRIANGLES)
                triangles += c.vertices.length / 9;
        assertTrue(triangles > 100, "triangles " + triangles);
        // Just off the centre node picks the node, one unit off the bottom street picks the
        // segment, and the middle of a block picks a lot shape.
        assertInstanceOf(CEStreetNode.class, click(101, 101, false));
        assertInstanceOf(CEStreetSegment.class, click(50, 1, false));
        assertInstanceOf(Derivable.class, click(50, 50, false));
        click(50, 1, true);
        assertEquals(2, model.getSelectionProvider().getSelectedObjects().length);
        assertEquals(null, click(500, 500, false));
    }

    /** The vertices that the last frame's triangle draw calls hand the renderer. */
    int drawnTriangleVertices() {
        // Sums the count of each triangle draw call rather than its vertex array, so ranges zeroed
        // out in the buffers still count.
        int n = 0;
        for (IRenderer.Recording.DrawCall c : w.lastFrame)
            if (c.mode == javax.media.opengl.GL4.GL_TRIANGLES)
                n += c.count;
        return n;
    }

    @Test
    void streetsEditedOverAndOverKeepTheDrawnBuffersBounded() {
        // 150 more streets, 10 in a row; two groups of 60 are edited in turn
        List<CEStreetSegment> streets = new ArrayList<>();
        // Fifteen rows at z = 0, 40, up to 560, each through 11 points from x = 300 to 800 in
        // steps of 50, so 10 streets per row and 150 in all; y stays 0.
        for (int i = 0; i < 15; i++) {
            double[] v = new double[33];
            for (int j = 0; j < 11; j++) {
                v[3 * j] = 300 + 50 * j;
                v[3 * j + 2] = 40 * i;
            }
            streets.addAll(ScriptInterfaceStreets.createGraphSegments(layer, v));
        }
        w.refresh();
        int first = drawnTriangleVertices();
        String shown = w.summary();
        for (int k = 0; k < 20; k++) {
            // Even rounds widen streets 0 to 59 and odd rounds streets 60 to 119, with widths
            // cycling 8, 9, 10, 11; the last 30 are never edited.
            for (CEStreetSegment s : streets.subList(60 * (k % 2), 60 * (k % 2) + 60))
                model.getAttributeMap().put(s, "/ce/street/streetWidth", 8 + k % 4);
            w.refresh();
            // removed shapes leave zeroed ranges until the buffers are compacted (2 x at most here)
            assertTrue(drawnTriangleVertices() < 3 * first, k + ": " + drawnTriangleVertices() + " drawn, " + first + " at first");
        }
        // and compacting keeps every shape
        assertEquals(shown, w.summary());
    }
}
