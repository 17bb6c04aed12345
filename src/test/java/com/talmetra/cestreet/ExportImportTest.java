/*
 * Exercises the polyline text import and the street graph export, both through their wizards and
 * directly through the importer. The window tests start a Workbench, queue their steps with
 * whenOpen and then choose a menu item. Those steps find text fields and buttons in the open
 * dialog's widget tree and fire selection events on them. choose keeps any failure from the steps,
 * closes the dialog so the menu call can return, and rethrows the failure in the test. The direct
 * tests build import params for a temporary file and inspect the resulting street layer, or call
 * helper methods of the wizard and importer classes.
 */
package com.talmetra.cestreet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.talmetra.app.Launcher;
import com.talmetra.app.PolylineImportWizard;
import com.talmetra.app.PolylineImporter;
import com.talmetra.app.Workbench;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.wizards.CEImportParams;
import com.talmetra.cestreet.algos.GraphCleanupAttributes;
import com.talmetra.cestreet.wizards.CEAbstractLayerImporterWithCleanup;
import com.talmetra.cestreet.wizards.GraphExportWizard;

/** File > Export of a street graph to a polyline text file, and File > Import of one with cleanup. */
class ExportImportTest {
    /** The four sides of a 100 m square, each its own polyline: 8 points, 4 of them repeated. */
    static final String SQUARE = "A\t0 0 0\t100 0 0\ttype=\"MINOR\"\nB\t100 0 0\t100 0 -100\nC\t100 0 -100\t0 0 -100\nD\t0 0 -100\t0 0 0\n";

    @Test
    void fileExportWritesTheSelectedLayer() throws Exception {
        Workbench w = window();
        CEStreetLayer layer = square(w.model, "own");
        w.model.getSelectionProvider().setSelection(new StructuredSelection(layer));
        Path out = Files.createTempDirectory("export").resolve("streets.txt");
        choose(w, "Street Graph Export", d -> {
            texts(d.getShell()).get(0).setText(out.toString());
            screenshot(d.getShell(), "/tmp/export-wizard.png");
            press(d, "Finish");
        });

        // One line per segment: its label, then its two end points with four decimals, then
        // attributes such as type.
        List<String> lines = Files.readAllLines(out);
        assertEquals(4, lines.size());
        Set<String> corners = Set.of("0.0000 0.0000 0.0000", "100.0000 0.0000 0.0000", "100.0000 0.0000 -100.0000", "0.0000 0.0000 -100.0000");
        for (String line : lines) {
            String[] f = line.split("\t");
            assertTrue(f[0].startsWith("Side "), line);
            assertTrue(corners.contains(f[1]) && corners.contains(f[2]) && !f[1].equals(f[2]), line);
            // The square's segments come from createSegmentAndAddRoadType, and the export writes
            // their type as MAJOR.
            assertTrue(List.of(f).contains("type=\"MAJOR\""), line);
        }
    }

    @Test
    void fileImportReadsTheFileBackWithCleanup() throws Exception {
        Workbench w = window();
        Path file = Files.createTempFile("square", ".txt");
        Files.writeString(file, SQUARE);
        choose(w, "Polyline Text File", d -> {
            texts(d.getShell()).get(0).setText(file.toString());
            screenshot(d.getShell(), "/tmp/import-wizard-1.png");
            press(d, "Next");
            screenshot(d.getShell(), "/tmp/import-wizard-cleanup.png");
            press(d, "Finish");
        });

        // The imported layer is the model's last layer and takes the file name without .txt as its
        // label.
        CEStreetLayer layer = (CEStreetLayer) w.model.getLayers().get(w.model.getLayers().size() - 1);
        assertEquals(file.getFileName().toString().replace(".txt", ""), layer.getLabel());
        // Cleanup merges the 8 end points of the four polylines into the 4 corners, each joined by
        // two edges.
        assertEquals(4, layer.getNodes().size());
        assertEquals(4, layer.getEdges().size());
        for (CEStreetNode n : layer.getNodes())
            assertEquals(2, layer.getEdges().stream().filter(e -> e.containsNode(n)).count());
        // Only A carries a type in the file; B, C and D come in as MAJOR.
        assertEquals(List.of("MAJOR", "MAJOR", "MAJOR", "MINOR"),
                layer.getEdges().stream().map(e -> w.model.getAttributeMap().getString(e, "type")).sorted().toList());
    }

    @Test
    void intersectTickedOnImportJoinsCrossingPolylines() throws Exception {
        Workbench w = window();
        // A runs along x at z = 0 and B along z at x = 50, so they cross at (50, 0).
        File file = write("A\t0 0 0\t100 0 0\nB\t50 0 -50\t50 0 50\n");
        choose(w, "Polyline Text File", d -> {
            texts(d.getShell()).get(0).setText(file.getPath());
            press(d, "Next");
            // The checkbox is found by its label on the current page. Setting it does not notify
            // the page, so a selection event follows.
            Button intersect = (Button) Workbench.field((Composite) d.getCurrentPage().getControl(), "Intersect Segments");
            intersect.setSelection(true);
            intersect.notifyListeners(SWT.Selection, new Event());
            press(d, "Finish");
        });
        CEStreetLayer layer = (CEStreetLayer) w.model.getLayers().get(w.model.getLayers().size() - 1);
        // With intersection the crossing adds a fifth node and cuts the two polylines into four
        // edges.
        assertEquals(5, layer.getNodes().size());
        assertEquals(4, layer.getEdges().size());
    }

    @Test
    void exportToAMissingFolderIsRefusedOnItsPage() throws Exception {
        Workbench w = window();
        w.model.getSelectionProvider().setSelection(new StructuredSelection(square(w.model, "own")));
        String[] shown = new String[1];
        choose(w, "Street Graph Export", d -> {
            // The folder does not exist, so Finish leaves the dialog open with an error; the
            // message is read before Cancel closes the dialog.
            texts(d.getShell()).get(0).setText("/no/such/folder/streets.txt");
            press(d, "Finish");
            shown[0] = d.getCurrentPage().getErrorMessage();
            press(d, "Cancel");
        });
        assertEquals("The output folder does not exist: /no/such/folder", shown[0]);
    }

    @Test
    void selectionFromLayerGroupsSublayersAndSegmentsCountsEachSegmentOnce() throws Exception {
        Launcher l = new Launcher();
        l.start();
        CEStreetLayer a = square(l.model, "a"), b = square(l.model, "b");
        // b's first child is passed in place of b and must resolve to b's segments.
        Object bNetwork = b.getChildren(b)[0];
        // Inputs: a group holding a, b's child, one of a's segments a second time, and a string
        // that adds nothing.
        Set<CEStreetSegment> found = GraphExportWizard.findStreetSegments(
                new Object[] { new CELayerGroup(List.<CELayer>of(a)), bNetwork, a.getEdges().iterator().next(), "other" });
        // 4 segments from each square; the repeated segment of a counts once.
        assertEquals(8, found.size());
        assertTrue(found.containsAll(a.getEdges()) && found.containsAll(b.getEdges()));
    }

    @Test
    void repeatedClosingPointIsRemovedAndTheRingClosedOnItsFirstNode() throws Exception {
        Launcher l = new Launcher();
        l.start();
        // The polyline ends with its start point repeated twice. The repeats go and the ring
        // closes on its first node: 3 nodes and 3 edges.
        CEStreetLayer ring = importFile(l.model, "R\t0 0 0\t100 0 0\t100 0 -100\t0 0 0\t0 0 0\n", false);
        assertEquals(3, ring.getNodes().size());
        assertEquals(3, ring.getEdges().size());

        // with heights, a closing point at another height stays; two points that repeat leave one
        double[] xy = { 0, 0, 100, 0, 0, 0 };
        // xy holds the points (0,0), (100,0), (0,0). With heights 0, 0, 5 the last point differs
        // from the first, so the same array comes back.
        assertSame(xy, CEAbstractLayerImporterWithCleanup.removeRedundandPointsAtEnd(xy, new double[] { 0, 0, 5 }, 0));
        // With heights 5, 0, 5 the last point equals the first in position and height and is
        // dropped.
        assertArrayEquals(new double[] { 0, 0, 100, 0 }, CEAbstractLayerImporterWithCleanup.removeRedundandPointsAtEnd(xy, new double[] { 5, 0, 5 }, 0));
        // Without heights, the two equal points (1,2) leave one.
        assertArrayEquals(new double[] { 1, 2 }, CEAbstractLayerImporterWithCleanup.removeRedundandPointsAtEnd(new double[] { 1, 2, 1, 2 }, null, 0));
    }

    @Test
    void cleanupOnImportMergesDuplicateNodesAndItsPagesFollowTheChoices() throws Exception {
        Launcher l = new Launcher();
        l.start();
        // Without cleanup each polyline keeps its own two nodes: 8 nodes for 4 edges.
        CEStreetLayer raw = importFile(l.model, SQUARE, false);
        assertEquals(8, raw.getNodes().size());
        assertEquals(4, raw.getEdges().size());
        assertEquals(4, importFile(l.model, SQUARE, true).getNodes().size());

        Shell shell = new Shell(Display.getDefault());
        // The wizard comes from the launcher's import wizard registry. The dialog opens without
        // blocking so the test can walk its pages.
        PolylineImportWizard wizard = (PolylineImportWizard) l.importWizards.get("Polyline Text File").get();
        WizardDialog d = new WizardDialog(shell, wizard);
        d.setBlockOnOpen(false);
        d.open();
        List<String> titles = new ArrayList<>();
        // Ticking bridges puts the bridge attribute page before the cleanup page.
        check(d, PolylineImportWizard.RUN_BRIDGES, true);
        for (var p = wizard.getNextPage(wizard.getStartingPage()); p != null; p = wizard.getNextPage(p))
            titles.add(p.getTitle());
        assertEquals(List.of(I18N.GENERATE_BRIDGES_ATTRIBUTES.value(), I18N.CLEANUP_GRAPH.value()), titles);
        // With cleanup unticked, the page after the first next page has no next page, so only the
        // bridge page follows.
        check(d, PolylineImportWizard.RUN_CLEANUP, false);
        assertNull(wizard.getNextPage(wizard.getStartingPage().getNextPage()));
        d.close();
        shell.dispose();
    }

    @Test
    void geographicFileIsProjectedIntoTheScene() throws Exception {
        Launcher l = new Launcher();
        l.start();
        // lon 9 is the central meridian of UTM zone 32: easting 500000; 0.009 degrees of latitude
        // at the equator are 0.009 * 110574.3 m * 0.9996 = 994.77 m of northing
        CEImportParams p = params(write("G\t9 10 0\t9 10 -0.009\n"), false);
        p.put(PolylineImporter.PARAM_FILE_CRS, "EPSG:4326");
        CEStreetLayer layer = ((PolylineImporter) CELayerFactory.getImporter(PolylineImporter.EXTENSION)).importFile(l.model, p, null);
        // Sorted by z descending, so the point at the file's 0 comes first whatever order the
        // layer keeps its nodes in.
        List<float[]> pos = layer.getNodes().stream().map(n -> n.getPosition()).sorted((u, v) -> Float.compare(v[2], u[2])).toList();
        assertArrayEquals(new float[] { 500000, 10, 0 }, pos.get(0), 0.1f);
        assertArrayEquals(new float[] { 500000, 10, -994.77f }, pos.get(1), 0.1f);
    }

    // the jobs' own setting: the window, a layer, a file

    static Workbench window() throws Exception {
        // A started launcher wrapped in a Workbench, whose menu items tests choose by label.
        Launcher l = new Launcher();
        l.start();
        return new Workbench(l);
    }

    /**
     * A labelled street layer with four corner nodes at y = 0, each shared by two sides, and one
     * segment per side labelled Side 0 to Side 3. (i + 1) % 4 closes the ring back on the first
     * node, and all four segments go in with one modify call.
     */
    static CEStreetLayer square(CEModel model, String label) {
        CEStreetLayer layer = new CEStreetLayer();
        layer.setLabel(label);
        model.addLayer(layer);
        float[][] xz = { { 0, 0 }, { 100, 0 }, { 100, -100 }, { 0, -100 } };
        List<CEStreetNode> nodes = new ArrayList<>();
        for (float[] p : xz)
            nodes.add(GraphOperations.createNode(model, p[0], 0, p[1], "Node"));
        List<CEStreetSegment> segs = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            segs.add(GraphOperations.createSegmentAndAddRoadType(model, nodes.get(i), nodes.get((i + 1) % 4), "Side " + i));
        layer.modify(segs, null, false);
        return layer;
    }

    /**
     * Writes the text to a new temporary .txt file and returns it for the importer.
     */
    static File write(String text) throws Exception {
        Path file = Files.createTempFile("polylines", ".txt");
        Files.writeString(file, text);
        return file.toFile();
    }

    /**
     * Import parameters for the file, with cleanup on or off and one fixed set of cleanup
     * attributes.
     */
    static CEImportParams params(File file, boolean cleanup) {
        CEImportParams p = new CEImportParams();
        p.put("File", file.getPath());
        p.put(PolylineImportWizard.RUN_CLEANUP, cleanup);
        p.put("Cleanup Attributes", new GraphCleanupAttributes(false, false, 0, 0, true, 1, 1, false));
        return p;
    }

    /**
     * Imports through the importer registered for the polyline extension, without the wizard.
     */
    static CEStreetLayer importFile(CEModel model, String text, boolean cleanup) throws Exception {
        return ((PolylineImporter) CELayerFactory.getImporter(PolylineImporter.EXTENSION)).importFile(model, params(write(text), cleanup), null);
    }

    // driving a wizard dialog as a user does, once the window has opened it

    /** Chooses the menu item and, once its wizard dialog is open, takes the steps; a failed step closes it. */
    static void choose(Workbench w, String item, Consumer<WizardDialog> steps) {
        // The steps run from the display's event queue during w.choose, so a failure cannot
        // propagate from there. It is kept in this array, and the dialog is closed so the menu
        // call can finish.
        Throwable[] failure = new Throwable[1];
        whenOpen(w.display, d -> {
            try {
                steps.accept(d);
            } catch (Throwable t) {
                failure[0] = t;
                d.close();
            }
        });
        w.choose(item);
        // Errors, assertion failures among them, are rethrown as they are; any other throwable is
        // wrapped in an AssertionError.
        if (failure[0] instanceof Error e)
            throw e;
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    /**
     * Queues a check on the display. The first visible, undisposed shell whose data is a
     * WizardDialog gets the steps once. If none is open yet, the check queues itself again, and it
     * keeps doing so until one appears.
     */
    static void whenOpen(Display display, Consumer<WizardDialog> steps) {
        display.asyncExec(() -> {
            for (Shell s : display.getShells())
                if (s.getData() instanceof WizardDialog d && !s.isDisposed() && s.isVisible()) {
                    steps.accept(d);
                    return;
                }
            whenOpen(display, steps);
        });
    }

    /**
     * Collects Text controls depth first in child order; tests take index 0 as the dialog's first
     * text field, the file path.
     */
    static List<Text> texts(Composite c) {
        List<Text> out = new ArrayList<>();
        for (Control child : c.getChildren()) {
            if (child instanceof Text t)
                out.add(t);
            if (child instanceof Composite sub)
                out.addAll(texts(sub));
        }
        return out;
    }

    /**
     * Finds the first button, depth first, whose label starts with the given text once the &
     * mnemonic markers are removed, so a prefix of the label is enough; returns null if no button
     * matches.
     */
    static Button button(Composite c, String label) {
        for (Control child : c.getChildren()) {
            if (child instanceof Button b && b.getText().replace("&", "").startsWith(label))
                return b;
            if (child instanceof Composite sub && button(sub, label) != null)
                return button(sub, label);
        }
        return null;
    }

    /**
     * Fails the test if the button is missing or disabled, then fires a selection event to its
     * listeners, which is what the wizard reacts to.
     */
    static void press(WizardDialog d, String label) {
        Button b = button(d.getShell(), label);
        assertNotNull(b, label);
        assertTrue(b.isEnabled(), label + " is disabled");
        b.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Sets a checkbox and fires the selection event so listeners see the new state.
     */
    static void check(WizardDialog d, String label, boolean on) {
        Button b = button(d.getShell(), label);
        b.setSelection(on);
        b.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Sets a fixed size, lays the shell out and dispatches pending events so it has painted. It
     * then copies the shell's area into an image saved as PNG at the path, disposing the GC and
     * the image after use.
     */
    static void screenshot(Shell shell, String path) {
        shell.setSize(620, 540);
        shell.layout(true, true);
        while (shell.getDisplay().readAndDispatch()) {
        }
        Image image = new Image(shell.getDisplay(), shell.getSize().x, shell.getSize().y);
        GC gc = new GC(shell);
        gc.copyArea(image, 0, 0);
        gc.dispose();
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] { image.getImageData() };
        loader.save(path, SWT.IMAGE_PNG);
        image.dispose();
    }
}
