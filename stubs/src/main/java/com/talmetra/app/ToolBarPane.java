// Stands in for the host application's tool bar, tool options bar and the viewport's tool drawing; not part
// of the plug-in. A plain SWT row above the window's top view: one item per tool that plugin.xml registers
// (org.corebounce.ui.tools) besides plain selection, the option rows of the active tool, and the top view's
// mouse and key events handed to the active tool through a TopViewToolDispatcher, whose overlay lines,
// snap position and handle render nodes are drawn on top of the view.
package com.talmetra.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.ui.tools.MultiHandleTool;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

/**
 * Puts a row of radio tool items above the workbench's top view, one for plain selection and one
 * per tool that the dispatcher registers from the extension list, and rebuilds the option controls
 * whenever a tool is activated. Top-view key presses, and mouse events of button 0 or 1, go to the
 * active tool through the dispatcher. A press the tool does not take picks and selects instead,
 * and the view refreshes when the redraw count changes or on any event that is not a move. Option
 * rows refresh asynchronously on each option-change callback, but a focused text field keeps its
 * text. The overlay maps the tool's lines, its snap marker and its handles' recorded draw calls to
 * the screen through x and z only, draws them with SWT at an alpha of at least 40, and then
 * removes those calls from the renderer's recording.
 */
public class ToolBarPane extends Composite {
    public final Workbench workbench;
    public final TopViewToolDispatcher dispatcher;
    public final ToolBar toolBar;
    /** The option rows of the active tool. */
    public final Composite options;
    /** The controls of each shown option row (value field, toggle, extra action), by row. */
    public final Map<IToolOptionRow, List<Control>> rowControls = new java.util.LinkedHashMap<>();

    /** Adds the tool bar to the window's tool area and connects the top view to the tools. */
    public static ToolBarPane add(Workbench wb) {
        ToolBarPane pane = new ToolBarPane(wb);
        pane.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        wb.toolArea.layout(true, true);
        return pane;
    }

    public ToolBarPane(Workbench wb) {
        super(wb.toolArea, SWT.NONE);
        workbench = wb;
        dispatcher = new TopViewToolDispatcher(wb.model, wb.context);
        try {
            dispatcher.registerTools(wb.launcher.extensions.getOrDefault("org.corebounce.ui.tools", List.of()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("a tool of plugin.xml cannot be created", e);
        }
        setLayout(new RowLayout(SWT.HORIZONTAL));
        toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        item(null, "Select");
        for (String id : dispatcher.getTools().keySet())
            item(id, dispatcher.getToolName(id));
        toolBar.getItem(0).setSelection(true);
        new Label(this, SWT.SEPARATOR | SWT.VERTICAL).setLayoutData(new RowData(SWT.DEFAULT, 24));
        options = new Composite(this, SWT.NONE);
        options.setLayout(new RowLayout(SWT.HORIZONTAL));
        dispatcher.addToolOptionListener((tool, row) -> getDisplay().asyncExec(this::updateRows));

        wb.topView.addListener(SWT.MouseMove, this::mouse);
        wb.topView.addListener(SWT.MouseDown, this::mouse);
        wb.topView.addListener(SWT.MouseUp, this::mouse);
        wb.topView.addListener(SWT.MouseDoubleClick, this::mouse);
        wb.topView.addListener(SWT.KeyDown, e -> {
            if (dispatcher.keyPressed(e.keyCode))
                workbench.refresh();
        });
        wb.overlays.add(this::paint);
        addDisposeListener(e -> dispatcher.dispose());
    }

    private void item(String id, String name) {
        ToolItem item = new ToolItem(toolBar, SWT.RADIO);
        item.setText(name);
        item.setData(id);
        item.addListener(SWT.Selection, e -> {
            if (item.getSelection())
                activate(id);
        });
    }

    /** Makes the registered tool of that id active (null: plain selection) and shows its option rows. */
    public void activate(String id) {
        for (ToolItem i : toolBar.getItems())
            i.setSelection(id == null ? i.getData() == null : id.equals(i.getData()));
        dispatcher.setActiveTool(id);
        // with a tool active, the tool gets the clicks; a press it does not take selects (below)
        workbench.clickSelects = id == null;
        showRows();
        workbench.topView.setFocus();
        workbench.refresh();
    }

    // ------------------------------------------------------------ events

    private void mouse(Event e) {
        if (dispatcher.getActiveTool() == null || e.button > 1)
            return;
        int before = dispatcher.getRedrawCount();
        switch (e.type) {
            case SWT.MouseMove -> dispatcher.mouseMove(e.x, e.y, e.stateMask);
            case SWT.MouseDown -> {
                workbench.topView.setFocus();
                if (!dispatcher.mouseDown(e.x, e.y, e.stateMask, false))
                    workbench.select(workbench.pick(e.x, e.y, 12), (e.stateMask & SWT.SHIFT) != 0);
            }
            // the second press of a double click begins a handle again, as a double click
            case SWT.MouseDoubleClick -> {
                if (dispatcher.getActiveTool() instanceof MultiHandleTool)
                    dispatcher.mouseDown(e.x, e.y, e.stateMask, true);
            }
            case SWT.MouseUp -> dispatcher.mouseUp(e.x, e.y, e.stateMask);
            default -> {
            }
        }
        if (dispatcher.getRedrawCount() != before || e.type != SWT.MouseMove)
            workbench.refresh();
    }

    // ------------------------------------------------------------ option rows

    private void showRows() {
        for (Control c : options.getChildren())
            c.dispose();
        rowControls.clear();
        ITool tool = dispatcher.getActiveTool();
        for (IToolOptionRow row : tool == null ? List.<IToolOptionRow> of() : tool.getToolOptions())
            rowControls.put(row, row(row));
        updateRows();
        layout(true, true);
        workbench.shell.layout(true, true);
    }

    private List<Control> row(IToolOptionRow row) {
        List<Control> controls = new ArrayList<>();
        ToolOptionRow r = row instanceof ToolOptionRow t ? t : null;
        switch (row.getType()) {
            case SEPARATOR -> controls.add(separator());
            case TOOLBAR -> controls.add(new ToolBar(options, SWT.FLAT)); // its menu contributions: none are registered
            default -> {
                boolean toggle = row.getType() == ToolOptionRow.Type.TOGGLE || (r != null && r.getToggleId() != null);
                boolean value = row.getType() == ToolOptionRow.Type.VALUE;
                if (toggle) {
                    Button b = new Button(options, SWT.CHECK);
                    b.setText(row.getTitle());
                    b.setToolTipText(row.getTooltip());
                    b.addListener(SWT.Selection, e -> {
                        row.setToggleValue(b.getSelection());
                        updateRows();
                    });
                    controls.add(b);
                } else {
                    Label l = new Label(options, SWT.NONE);
                    l.setText(row.getTitle());
                    l.setToolTipText(row.getTooltip());
                }
                if (value) {
                    Text t = new Text(options, SWT.BORDER);
                    t.setLayoutData(new RowData(r != null && r.getExtraAction() != null ? 160 : 50, SWT.DEFAULT));
                    t.addListener(SWT.DefaultSelection, e -> setValue(row, t.getText()));
                    t.addListener(SWT.FocusOut, e -> setValue(row, t.getText()));
                    controls.add(t);
                }
                if (r != null && r.getExtraAction() instanceof SelectionListener action) {
                    Button b = new Button(options, SWT.PUSH);
                    b.setText(r.getExtraActionLabel() != null ? r.getExtraActionLabel() : "...");
                    b.setToolTipText(r.getExtraActionComment());
                    b.setEnabled(r.isExtraActionEnabled());
                    b.addListener(SWT.Selection, e -> {
                        try {
                            action.widgetSelected(new SelectionEvent(e));
                        } catch (RuntimeException x) { // e.g. no workspace for the rule file's browser
                            workbench.status.setText(row.getTitle() + ": " + x.getMessage());
                        }
                        updateRows();
                    });
                    controls.add(b);
                }
            }
        }
        return controls;
    }

    private Label separator() {
        Label l = new Label(options, SWT.SEPARATOR | SWT.VERTICAL);
        l.setLayoutData(new RowData(SWT.DEFAULT, 20));
        return l;
    }

    private void setValue(IToolOptionRow row, String text) {
        if (!text.equals(format(row.getValue())))
            row.setValue(text);
        updateRows();
    }

    private static String format(Object v) {
        return v == null ? "" : v.toString();
    }

    /** Shows the current value and toggle of every row (a field being typed in keeps its text). */
    public void updateRows() {
        for (Map.Entry<IToolOptionRow, List<Control>> e : rowControls.entrySet())
            for (Control c : e.getValue()) {
                if (c.isDisposed())
                    continue;
                if (c instanceof Button b && (b.getStyle() & SWT.CHECK) != 0)
                    b.setSelection(e.getKey().getToggleValue());
                else if (c instanceof Text t && !t.isFocusControl())
                    t.setText(format(e.getKey().getValue()));
            }
    }

    // ------------------------------------------------------------ drawing

    /** The overlay of the top view: the tool's lines, its snap position and its handles' render nodes. */
    private void paint(GC gc) {
        ITool tool = dispatcher.getActiveTool();
        if (tool == null)
            return;
        C3DContext ctx = dispatcher.getContext();
        for (C3DLine line : dispatcher.getUIRoot().getLineRenderNodes()) {
            gc.setLineWidth(2);
            withColor(gc, line.getColor(), () -> {
                for (int i = 0; i + 1 < line.getPointCount(); i++) {
                    Point a = screen(line.get(i).c), b = screen(line.get(i + 1).c);
                    gc.drawLine(a.x, a.y, b.x, b.y);
                }
            });
        }
        SnapResults snap = dispatcher.getSnapper().getLastResults();
        if (snap != null && snap.getSnapPosition() != null) {
            Point p = screen(snap.getSnapPosition().c);
            gc.setLineWidth(1);
            withColor(gc, ctx.constraintColor, () -> gc.drawRectangle(p.x - 5, p.y - 5, 10, 10));
        }
        if (!(tool instanceof MultiHandleTool<?> handles))
            return;
        IRenderer.Recording renderer = ctx.getRenderer();
        List<IRenderer.Recording.DrawCall> calls = renderer.getDrawCalls();
        int from = calls.size();
        for (C3DNode n : handles.getRenderNodes())
            n.draw((GL4) null, ctx, new MatricesStack(), new IRenderer.State());
        List<IRenderer.Recording.DrawCall> drawn = new ArrayList<>(calls.subList(Math.min(from, calls.size()), calls.size()));
        calls.subList(Math.min(from, calls.size()), calls.size()).clear();
        for (IRenderer.Recording.DrawCall c : drawn)
            draw(gc, c);
    }

    private void draw(GC gc, IRenderer.Recording.DrawCall c) {
        float[] v = c.vertices;
        if (v == null || v.length < 6)
            return;
        Object col = c.state == null ? null : c.state.get("color");
        C3DColor color = col instanceof C3DColor cc ? cc : new C3DColor(0.9f, 0.5f, 0.1f);
        int[] poly = new int[2 * (v.length / 3)];
        for (int i = 0; i < v.length / 3; i++) {
            Point p = screen(new float[] { v[3 * i], v[3 * i + 1], v[3 * i + 2] });
            poly[2 * i] = p.x;
            poly[2 * i + 1] = p.y;
        }
        withColor(gc, color, () -> {
            if (c.mode == GL4.GL_LINES || c.mode == GL4.GL_LINE_STRIP) {
                gc.setLineWidth(c.state.get("lineWidth") instanceof Float w ? Math.round(w) / 2 + 1 : 2);
                gc.setLineStyle(c.state.get("lineStipple") != null ? SWT.LINE_DASH : SWT.LINE_SOLID);
                for (int i = 0; i + 3 < poly.length; i += c.mode == GL4.GL_LINES ? 4 : 2)
                    gc.drawLine(poly[i], poly[i + 1], poly[i + 2], poly[i + 3]);
                gc.setLineStyle(SWT.LINE_SOLID);
            } else if (c.mode == GL4.GL_TRIANGLE_FAN) {
                int[] rim = java.util.Arrays.copyOfRange(poly, 2, poly.length);
                gc.fillPolygon(rim);
            } else if (c.mode == GL4.GL_TRIANGLES && poly.length % 6 == 0 && poly.length != 8) {
                for (int i = 0; i + 5 < poly.length; i += 6)
                    gc.fillPolygon(java.util.Arrays.copyOfRange(poly, i, i + 6));
            } else {
                // a quad (runtime triangulation) or polygon
                gc.fillPolygon(poly);
                gc.setLineWidth(1);
                gc.drawPolygon(poly);
            }
        });
    }

    private void withColor(GC gc, C3DColor c, Runnable r) {
        Color color = new Color(getDisplay(), rgb(c.r), rgb(c.g), rgb(c.b));
        int alpha = gc.getAlpha();
        try {
            gc.setForeground(color);
            gc.setBackground(color);
            gc.setAlpha(Math.max(40, rgb(c.a)));
            r.run();
        } finally {
            gc.setAlpha(alpha);
            color.dispose();
        }
    }

    private static int rgb(float f) {
        return Math.max(0, Math.min(255, Math.round(f * 255)));
    }

    private Point screen(float[] p) {
        return workbench.toScreen(p[0], p[2]);
    }
}
