/*
 * Drives the street drawing and street editing tools, named by their plugin.xml IDs, in an open
 * workbench by sending synthetic SWT mouse and key events to the top view at model x/z points
 * converted to screen pixels. Setup starts a launcher, opens the window, finds its ToolBarPane and
 * sets the camera to a fixed position and scale, so the pixel distances in the tests match known
 * metres. Tests activate a tool, click or drag, then read the first layer's nodes and edges, the
 * active tool's handles, the option rows and the stored attributes. drawT builds the T junction
 * the editing tests share, and undo and redo use the model's undo context.
 */
package com.talmetra.cestreet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.lib3d2.ui.tools.MultiHandleTool;
import org.corebounce.lib3d2.ui3d.IUI3DHandle;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.IToolOptionRow;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.app.Launcher;
import com.talmetra.app.ToolBarPane;
import com.talmetra.app.Workbench;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cestreet.command.BrushCommand;
import com.talmetra.cestreet.mouse.StreetWidthHandle;

/** The viewport tools of plugin.xml in the window's top view, driven by the mouse and key events the view gets. */
class ToolsTest {
    static final String DRAW = "com.talmetra.cestreet.mouse.graphEditTool", EDIT = "com.talmetra.cestreet.mouse.editStreetTool";
    Workbench w;
    ToolBarPane pane;
    CEModel model;
    IOperationHistory history = OperationHistoryFactory.getOperationHistory();
    /**
     * Fetched once in setup and reused by every undo and redo.
     */
    IUndoContext undo;

    @BeforeEach
    void window() throws Exception {
        Launcher l = new Launcher();
        l.start();
        w = new Workbench(l);
        w.open();
        model = w.model;
        undo = OperationManager.getUndoContext(model);
        pane = pane(w);
        // The third value acts as metres per pixel: at 0.2, the (0.8, 0.6) offset used below is 1
        // m, or 5 pixels.
        w.context.getCamera().set(30, 20, 0.2f);
    }

    static ToolBarPane pane(Workbench w) {
        // The first ToolBarPane among the tool area's children; get() throws if there is none.
        return (ToolBarPane) List.of(w.toolArea.getChildren()).stream().filter(c -> c instanceof ToolBarPane).findFirst().get();
    }

    @AfterEach
    void close() {
        w.close();
    }

    void mouse(int type, float x, float z) {
        Point p = w.toScreen(x, z);
        Event e = new Event();
        e.x = p.x;
        e.y = p.y;
        // Moves carry no button and presses or releases button 1; events are processed after each
        // one, so the tool has handled the event before the next is sent.
        e.button = type == SWT.MouseMove ? 0 : 1;
        w.topView.notifyListeners(type, e);
        w.processEvents();
    }

    void click(float... xz) {
        // Each x, z pair becomes a move, a press and a release at one point, so the tool sees the
        // hover before the click.
        for (int i = 0; i < xz.length; i += 2) {
            mouse(SWT.MouseMove, xz[i], xz[i + 1]);
            mouse(SWT.MouseDown, xz[i], xz[i + 1]);
            mouse(SWT.MouseUp, xz[i], xz[i + 1]);
        }
    }

    void drag(float x0, float z0, float x1, float z1, int steps) {
        mouse(SWT.MouseMove, x0, z0);
        mouse(SWT.MouseDown, x0, z0);
        // Intermediate moves fall at fractions i/steps of the way: with 6 steps the sixth lands on
        // the end point, and the release follows there.
        for (int i = 1; i <= steps; i++)
            mouse(SWT.MouseMove, x0 + (x1 - x0) * i / steps, z0 + (z1 - z0) * i / steps);
        mouse(SWT.MouseUp, x1, z1);
    }

    void key(int code) {
        Event e = new Event();
        e.keyCode = code;
        // No event processing follows a key, unlike mouse events.
        w.topView.notifyListeners(SWT.KeyDown, e);
    }

    CEStreetLayer layer() {
        // Assumes the street layer is the model's first layer.
        return (CEStreetLayer) model.getLayers().get(0);
    }

    /** The segment whose nodes lie (within 0.5) at the two x, z points, either way round. */
    CEStreetSegment segment(float x0, float z0, float x1, float z1) {
        for (CEStreetSegment s : layer().getEdges())
            if (near(s.getNode0(), x0, z0) && near(s.getNode1(), x1, z1) || near(s.getNode0(), x1, z1) && near(s.getNode1(), x0, z0))
                return s;
        return null;
    }

    static boolean near(CEStreetNode n, float x, float z) {
        return Math.abs(n.getPosition()[0] - x) < 0.5 && Math.abs(n.getPosition()[2] - z) < 0.5;
    }

    List<String> handles() {
        List<String> names = new ArrayList<>();
        // Simple class names of the active tool's handles in the tool's own order; the cast fails
        // unless the active tool is a MultiHandleTool.
        for (IUI3DHandle h : ((MultiHandleTool<?>) pane.dispatcher.getActiveTool()).getHandles())
            names.add(h.getClass().getSimpleName());
        return names;
    }

    /**
     * A T: (0,0)-(30,0)-(60,0) 10 m wide, then (60,0)-(60,40) and (60,40) back onto the first street at (30,0)
     * 5 m wide, a junction there (its principal streets are the wide ones).
     */
    CEStreetNode drawT() {
        pane.activate(DRAW);
        // The option row titled "Street width"; setValue applies to the streets drawn next.
        IToolOptionRow width = pane.rowControls.keySet().stream().filter(r -> "Street width".equals(r.getTitle())).findFirst().get();
        width.setValue("10");
        click(0, 0, 60, 0);
        width.setValue("5");
        // The chain goes on from (60,0) up to (60,40). The last click lands 0.6 m off the first
        // street and ends on it at (30,0), splitting that street there.
        click(60, 40, 30, 0.6f);
        key(SWT.ESC);
        CEStreetNode e = (CEStreetNode) segment(0, 0, 30, 0).getNode1();
        // Three segments meet at the split node: the two halves of the first street and the 5 m
        // street.
        assertEquals(3, layer().getGraphContext()._getNode2Seg().get(e).size());
        // The user source and the JUNCTION type are both written straight into the attribute map.
        CEModelUtilities.setAttributeSourceNoUpdate(e, "/ce/crossing/type", CEObjectAttributeMap.USER_UUID, model.getAttributeMap());
        model.getAttributeMap().put(e, "/ce/crossing/type", "JUNCTION"); // as the inspector sets it
        return e;
    }

    @Test
    void graphEditToolDrawsChainsOfStreetsByClicks() throws Exception {
        pane.activate(DRAW);
        // One chain of three streets, each click after the first ending a street that starts at
        // the previous point.
        click(0, 0, 60, 0, 60, 40, 0, 40);
        key(SWT.ESC); // ends the chain: the next click starts another one
        click(100, 0, 100, 40);
        key(SWT.CR);
        // Four edges and six nodes: four nodes from the chain and two from the single street.
        assertEquals(4, layer().getEdges().size());
        assertEquals(6, layer().getNodes().size());
        CEStreetSegment a = segment(0, 0, 60, 0), b = segment(60, 0, 60, 40), c = segment(60, 40, 0, 40);
        assertSame(a.getNode1(), b.getNode0());
        // Consecutive streets in a chain share their end node rather than getting a new one each.
        assertSame(b.getNode1(), c.getNode0());
        assertNotNull(segment(100, 0, 100, 40));
        float width = BrushCommand.getAttributes(model).streetParametersGroup.streetWidth;
        // New streets take the width stored in the brush settings.
        assertEquals(width, StreetUtilities.getStreetWidth(a), 1e-4);

        CEStreetLayer layer = layer();
        history.undo(undo, null, null); // each street is one operation
        assertEquals(3, layer.getEdges().size());
        // Starts a new chain at (100,60) with one street.
        click(100, 60, 140, 60);
        history.undo(undo, null, null); // an undo while a chain is drawn drops the chain
        click(140, 100);
        // A single click after that undo draws nothing, so the count stays at 3.
        assertEquals(3, layer.getEdges().size());
        // Undoing until nothing is left removes every street that was drawn.
        while (history.canUndo(undo))
            history.undo(undo, null, null);
        assertEquals(0, layer.getEdges().size());
    }

    @Test
    void editStreetToolShowsHandlesAndItsWidthHandleSetsTheWidth() throws Exception {
        CEStreetNode e = drawT();
        pane.activate(EDIT);
        model.getSelectionProvider().setSelection(new StructuredSelection(e));
        w.processEvents();
        // At the junction node: two principal-street handles, three rotate handles and one move
        // handle, in this order.
        assertEquals(List.of("PrincipleStreetHandle", "PrincipleStreetHandle", "CurveRotateHandle", "CurveRotateHandle", "CurveRotateHandle",
                "CurveMoveHandle"), handles());

        CEStreetSegment s = segment(30, 0, 60, 0);
        model.getSelectionProvider().setSelection(new StructuredSelection(s));
        w.processEvents();
        // On a segment: two rotate handles, the width handle at index 2 and two move handles.
        assertEquals(List.of("CurveRotateHandle", "CurveRotateHandle", "StreetWidthHandle", "CurveMoveHandle", "CurveMoveHandle"), handles());

        float w0 = StreetUtilities.getStreetWidth(s);
        // The point at parameter 0.5 of the segment's offset cubic, used as its middle.
        float[] mid = s.getOffsetCubic().cubic.eval(0.5f, new org.corebounce.math.Vector3Df()).c;
        w.context.getCamera().set(mid[0], 0, 0.05f); // zoomed in: the street's edges have their handles
        // the left edge (node 0 to node 1 runs +x, so left is -z) grabbed just inside and pulled 2 m out: it follows the pointer by 2.1 m
        drag(mid[0] - 0.2f, mid[2] - w0 / 2 + 0.1f, mid[0] - 0.2f, mid[2] - w0 / 2 - 2, 6);
        assertEquals(w0 + 2.1f, StreetUtilities.getStreetWidth(s), 0.05f);
        // Only one edge moves, so the centre shifts by half the widening: 2.1 / 2 = 1.05.
        assertEquals(1.05f, StreetUtilities.getStreetOffset(s), 0.025f); // the right edge stays
        history.undo(undo, null, null);
        assertEquals(w0, StreetUtilities.getStreetWidth(s), 1e-4);
        // Undo restores both the width and a zero offset.
        assertEquals(0f, StreetUtilities.getStreetOffset(s), 1e-4);
    }

    @Test
    void toolOptionRowsShowAndChangeTheStoredStreetCreationSettings() throws Exception {
        pane.activate(DRAW);
        Set<String> titles = new TreeSet<>();
        for (IToolOptionRow r : pane.rowControls.keySet())
            if (r.getTitle() != null)
                titles.add(r.getTitle());
        assertTrue(titles.containsAll(List.of("Street width", "Left sidewalk width", "Right sidewalk width", "Rule file", "Align terrain",
                "Intersect Segments", "Snapping", "Re-use settings from neighbors", "Apply rule-based model generation")), titles::toString);
        Text width = (Text) control("Street width", Text.class);
        // The stored default width is shown as "7.0".
        assertEquals("7.0", width.getText());
        width.setText("12.5");
        // The DefaultSelection event commits the text to the stored settings.
        width.notifyListeners(SWT.DefaultSelection, new Event());
        Launcher l2 = new Launcher(); // the tool in a second window, on a model of its own, leaves this window's rows on this model
        l2.start();
        Workbench w2 = new Workbench(l2);
        pane(w2).activate(DRAW);
        w2.close();
        Button align = (Button) control("Align terrain", Button.class);
        boolean was = align.getSelection();
        // A programmatic setSelection sends no event, so Selection is fired by hand to apply the
        // toggle.
        align.setSelection(!was);
        align.notifyListeners(SWT.Selection, new Event());
        assertEquals(12.5f, BrushCommand.getAttributes(model).streetParametersGroup.streetWidth);
        assertEquals(!was, BrushCommand.getAttributes(model).generalGroup.alignTerrain);
        // Each model keeps its own settings: 12.5 here, and the untouched default of 7 on the
        // second model.
        assertEquals(7f, BrushCommand.getAttributes(l2.model).streetParametersGroup.streetWidth);
        click(0, 0, 50, 0);
        assertEquals(12.5f, StreetUtilities.getStreetWidth(segment(0, 0, 50, 0)), 1e-4); // streets drawn now use it
    }

    @Test
    void streetsSplitWhereTheyCrossKeepTheToolsRuleFile() {
        pane.activate(DRAW);
        Text rule = (Text) control("Rule file", Text.class);
        rule.setText("rules/street.cga");
        // Committed like the width, through DefaultSelection.
        rule.notifyListeners(SWT.DefaultSelection, new Event());
        click(0, 0, 60, 0);
        key(SWT.ESC);
        click(30, -20, 30, 20); // Intersect (on) splits both streets at (30, 0)
        key(SWT.ESC);
        // Two crossing streets split at (30,0) give four edges.
        assertEquals(4, layer().getEdges().size());
        for (CEStreetSegment s : layer().getEdges())
            for (IDerivable d : s.getDerivables(false))
                assertEquals("rules/street.cga", d.getRuleBase());
    }

    Control control(String title, Class<?> type) {
        for (IToolOptionRow r : pane.rowControls.keySet())
            if (title.equals(r.getTitle()))
                for (Control c : pane.rowControls.get(r))
                    if (type.isInstance(c))
                        return c;
        return null;
    }

    @Test
    void clicksSnapToNodesAndTheLengthConstraintFixesTheLength() {
        pane.activate(DRAW);
        click(0, 0, 60, 0);
        key(SWT.ESC);
        click(60.8f, 0.6f, 60, 40); // 5 pixels from the node (60, 0): the new street starts there
        key(SWT.ESC);
        // Three nodes show that the second street reused the node at (60,0).
        assertEquals(3, layer().getNodes().size());
        assertSame(segment(0, 0, 60, 0).getNode1(), segment(60, 0, 60, 40).getNode0());
        float[] box = segment(0, 0, 60, 0).getNode1().getBoundingBox().ext; // the node with its corner shapes
        // box[3] is taken as maximum x and box[2] as minimum z, so the click lands 0.3 m inside a
        // corner of the node's shapes.
        click(box[3] - 0.3f, box[2] + 0.3f, 80, -20); // in its shapes but metres from it: a street of its own
        key(SWT.ESC);
        // Two new nodes: the click inside the shapes did not snap to the node.
        assertEquals(5, layer().getNodes().size());

        Text length = (Text) control("Segment Length", Text.class);
        length.setText("25");
        length.notifyListeners(SWT.DefaultSelection, new Event());
        // 25 m along the direction from (0,20) towards (40,20) ends at (25,20).
        click(0, 20, 40, 20); // the second point is pulled to 25 m along the pointer's direction
        key(SWT.ESC);
        assertNotNull(segment(0, 20, 25, 20));
    }

    @Test
    void widthHandlesFollowTheZoom() {
        drawT();
        CEStreetSegment s = segment(30, 0, 60, 0);
        pane.activate(EDIT);
        model.getSelectionProvider().setSelection(new StructuredSelection(s));
        w.processEvents();
        // The width handle sits at index 2, as the segment's handle list shows.
        StreetWidthHandle h = (StreetWidthHandle) ((MultiHandleTool<?>) pane.dispatcher.getActiveTool()).getHandles().get(2);
        float[] mid = s.getOffsetCubic().cubic.eval(0.5f, new org.corebounce.math.Vector3Df()).c;
        // outer is the distance from the centre line to the far side of the left sidewalk.
        float w0 = StreetUtilities.getStreetWidth(s), outer = w0 / 2 + StreetUtilities.getSidewalkWidth(s, true);
        // zoomed in, the street edge has its own handle; zoomed out, only the handle scaling everything shows
        w.context.getCamera().set(mid[0], 0, 0.05f);
        // A hit returns 1 and a miss Float.MAX_VALUE. At 0.05 m/pixel the point just inside the
        // street edge hits the edge's handle; at 0.5 the same point misses.
        assertEquals(1f, hit(h, mid[0] - 0.2f, mid[2] - w0 / 2 + 0.1f));
        w.context.getCamera().set(mid[0], 0, 0.5f);
        assertEquals(Float.MAX_VALUE, hit(h, mid[0] - 0.2f, mid[2] - w0 / 2 + 0.1f));
        // Zoomed out, a point 2 m beyond the outer sidewalk edge hits the scale handle.
        assertEquals(1f, hit(h, mid[0] - 0.2f, mid[2] - outer - 2));
    }

    @Test
    void scaleHandleOfAStreetWithoutWidthScalesItsSidewalks() {
        pane.activate(DRAW);
        // Streets drawn from here on have width 0.
        pane.rowControls.keySet().stream().filter(r -> "Street width".equals(r.getTitle())).findFirst().get().setValue("0");
        click(0, 0, 60, 0);
        key(SWT.ESC);
        CEStreetSegment s = segment(0, 0, 60, 0);
        pane.activate(EDIT);
        model.getSelectionProvider().setSelection(new StructuredSelection(s));
        w.processEvents();
        float[] mid = s.getOffsetCubic().cubic.eval(0.5f, new org.corebounce.math.Vector3Df()).c;
        float sw = StreetUtilities.getSidewalkWidth(s, true);
        // At 0.05 m/pixel, 1 m is 20 pixels.
        w.context.getCamera().set(mid[0], 0, 0.05f);
        // the near scale handle, 20 pixels (1 m) beyond the left sidewalk, pulled 1 m further out
        drag(mid[0], mid[2] - sw - 1, mid[0], mid[2] - sw - 2, 4);
        // A zero width stays zero under scaling.
        assertEquals(0f, StreetUtilities.getStreetWidth(s));
        // The sidewalk scales by the ratio of release distance to grab distance from the centre,
        // (sw + 2) / (sw + 1). For example, with sw = 2 it becomes 2·4/3 ≈ 2.67.
        assertEquals(sw * (sw + 2) / (sw + 1), StreetUtilities.getSidewalkWidth(s, true), 0.01f);
    }

    float hit(StreetWidthHandle h, float x, float z) {
        Point p = w.toScreen(x, z);
        // intersects gives the value the tests compare: 1 for a hit, Float.MAX_VALUE for a miss.
        return h.intersects(w.context, pane.dispatcher, pane.dispatcher.pointer(p.x, p.y), 8);
    }

    @Test
    void principalStreetsAreChosenKeptByRedoAndResetAtTheNode() throws Exception {
        CEStreetNode e = drawT();
        pane.activate(EDIT);
        // At 0.25 m/pixel, the 50 pixels used below are 12.5 m from the node.
        w.context.getCamera().set(30, 0, 0.25f);
        model.getSelectionProvider().setSelection(new StructuredSelection(e));
        w.processEvents();
        // The principal pair chosen automatically, before any handle is dragged.
        Set<CEStreetSegment> auto = principal(e);
        CEStreetSegment other = null, grabbed = null;
        for (CEStreetSegment s : layer().getGraphContext()._getNode2Seg().get(e))
            if (!auto.contains(s))
                other = s;
        for (CEStreetSegment s : auto) // the principal street nearest in angle to the other one
            if (grabbed == null || angle(e, s, other) < angle(e, grabbed, other))
                grabbed = s;
        CEStreetSegment kept = null;
        // The principal street that stays in the pair after the turn.
        for (CEStreetSegment s : auto)
            if (s != grabbed)
                kept = s;

        // its handle, 50 pixels from the node along it, turned about the node onto the other street
        turn(e, 50, direction(e, grabbed), direction(e, other));
        // The turn swaps the grabbed principal street for the other one.
        assertEquals(Set.of(kept, other), principal(e));
        // The marker name depends on which end of the other street is the node.
        String key = other.getNode0() == e ? "principleStreetStart" : "principleStreetEnd";
        assertTrue(model.getAttributeMap().getBooleanVal(other, key));
        history.undo(undo, null, null);
        // Undo makes the junction automatic again and clears the markers on every segment at the
        // node.
        assertTrue(StreetUtilities.isAutomaticJunction(e, new FrozenAttributes(model)));
        for (CEStreetSegment s : layer().getGraphContext()._getNode2Seg().get(e)) // the marker set and cleared in the drag is gone too
            assertFalse(model.getAttributeMap().getBooleanVal(s, s.getNode0() == e ? "principleStreetStart" : "principleStreetEnd"));
        history.redo(undo, null, null); // redo writes the chosen markers again
        assertEquals(Set.of(kept, other), principal(e));
        assertTrue(model.getAttributeMap().getBooleanVal(other, key));
        // on the manual junction, a handle turned away and back in one drag: undo keeps the markers it had
        turn(e, 50, direction(e, other), direction(e, grabbed), direction(e, other));
        history.undo(undo, null, null);
        // After undo the markers from before this drag remain.
        assertEquals(Set.of(kept, other), principal(e));

        // pulled next to the node: automatic again
        float[] d = direction(e, other);
        float[] p = e.getPosition();
        // From 12.5 m to 2.5 m from the node along the other street (50 and 10 pixels at 0.25
        // m/pixel).
        drag(p[0] + 50 * 0.25f * d[0], p[2] + 50 * 0.25f * d[1], p[0] + 10 * 0.25f * d[0], p[2] + 10 * 0.25f * d[1], 2);
        assertTrue(StreetUtilities.isAutomaticJunction(e, new FrozenAttributes(model)));
        assertEquals(auto, principal(e));
    }

    /** Unit x, z direction from the node along the straight segment. */
    static float[] direction(CEStreetNode n, CEStreetSegment s) {
        float[] a = n.getPosition(), b = (s.getNode0() == n ? s.getNode1() : s.getNode0()).getPosition();
        // A segment of zero length gives l = 0 and components of NaN.
        float dx = b[0] - a[0], dz = b[2] - a[2], l = (float) Math.hypot(dx, dz);
        return new float[] { dx / l, dz / l };
    }

    static double angle(CEStreetNode n, CEStreetSegment a, CEStreetSegment b) {
        float[] u = direction(n, a), v = direction(n, b);
        // The dot product is clamped to [-1, 1] because rounding can push it just outside, where
        // acos returns NaN; the result is between 0 and π.
        return Math.acos(Math.max(-1, Math.min(1, u[0] * v[0] + u[1] * v[1])));
    }

    /** Drags from pixels along the first direction about the node to the same distance along each next one, in steps of at most 30 degrees. */
    void turn(CEStreetNode n, float pixels, float[]... dirs) {
        // Converts the pixel distance to model units with the camera's current scale.
        float r = pixels * w.context.getCamera().getUnitsPerPixel();
        float[] p = n.getPosition(), from = dirs[0], to = dirs[dirs.length - 1];
        mouse(SWT.MouseMove, p[0] + r * from[0], p[2] + r * from[1]);
        mouse(SWT.MouseDown, p[0] + r * from[0], p[2] + r * from[1]);
        mouse(SWT.MouseMove, p[0] + 0.95f * r * from[0], p[2] + 0.95f * r * from[1]); // the first move stays on the handle's street
        for (int j = 1; j < dirs.length; j++) {
            // IEEEremainder brings the angle difference into [-π, π], so the turn goes the short
            // way. For example, from 170° to -170° it is +20° rather than -340°.
            double a0 = Math.atan2(dirs[j - 1][1], dirs[j - 1][0]), da = Math.IEEEremainder(Math.atan2(dirs[j][1], dirs[j][0]) - a0, 2 * Math.PI);
            // Steps of at most 30°: 90° needs 3 moves, and an unchanged direction needs none.
            int steps = (int) Math.ceil(Math.abs(da) / Math.toRadians(30));
            for (int i = 1; i <= steps; i++)
                mouse(SWT.MouseMove, p[0] + r * (float) Math.cos(a0 + da * i / steps), p[2] + r * (float) Math.sin(a0 + da * i / steps));
        }
        // The release falls at the final direction, at the full radius.
        mouse(SWT.MouseUp, p[0] + r * to[0], p[2] + r * to[1]);
    }

    Set<CEStreetSegment> principal(CEStreetNode n) {
        List<CEStreetSegment> segs = layer().getGraphContext()._getNode2Seg().get(n);
        // Two indices into the node's segment list, naming the principal pair.
        int[] ps = StreetUtilities.getPrincipleStByGraphOrder(n, new FrozenAttributes(model), layer().getGraphContext()._getNode2Seg());
        return Set.of(segs.get(ps[0]), segs.get(ps[1]));
    }
}
