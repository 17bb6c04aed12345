// Stands in for the host application's workbench window; not part of the plug-in. A plain SWT window:
// a menu of the command handlers that plugin.xml registers (run as Eclipse runs handlers), Edit > Undo,
// Redo, Copy, Paste and Delete, and a top view (x/z plane) of what the registered render units draw.
package com.talmetra.app;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;
import org.corebounce.lib3d2.units.C3DBufferContentUnit;
import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.lib3d2.units.IC3DRenderUnitFactory;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.core.commands.Category;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.IParameterValues;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper.ParameterHelper;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.ceui.EditOperations;
import com.talmetra.ceui.commands.CEAbstractCommand;

/**
 * The window. Other parts of the window hook in through its public members: {@link #shell},
 * {@link #menuBar} and {@link #menu(String)}, {@link #toolArea} (a row above the view for tool bars),
 * {@link #body} (a sash: the top view first, panes beside it), {@link #topView} with {@link #toScreen} /
 * {@link #toWorld}, {@link #overlays} (painters after the model), {@link #clickSelects}, {@link #refresh()}
 * and {@link #refreshListeners}, {@link #model} and {@link #launcher}.
 */
public class Workbench {
    public static final String SELECTION_ID = "selection";

    public final Launcher launcher;
    public final CEModel model;
    public final Display display;
    public final Shell shell;
    public final Menu menuBar;
    /** A row above the top view; empty until a part (a tool bar) adds to it. */
    public final Composite toolArea;
    /** The top view first; panes (an inspector) are added beside it. */
    public final SashForm body;
    public final Canvas topView;
    public final Label status;
    /** The top view's 3D context (camera, visible objects, selection, recording renderer). */
    public final C3DContext context = new C3DContext();
    public final C3DRenderCore renderCore = new C3DRenderCore();
    /** The registered commands and their handlers, by command id, in plugin.xml order. */
    public final Map<String, Command> commands = new LinkedHashMap<>();
    public final Map<String, IHandler> handlers = new LinkedHashMap<>();
    /** The menu item of each command (parameterised commands: of each parameter value, id?param=value). */
    public final Map<String, MenuItem> commandItems = new LinkedHashMap<>();
    /** Called after each refresh (redraw, menu enablement). */
    public final List<Runnable> refreshListeners = new ArrayList<>();
    /** Painters of the top view, called after the model is drawn. */
    public final List<Consumer<GC>> overlays = new ArrayList<>();
    /** Whether a left click in the top view selects the nearest object (a tool may turn this off). */
    public boolean clickSelects = true;
    /** The draw calls of the last frame with their vertices. */
    public List<IRenderer.Recording.DrawCall> lastFrame = new ArrayList<>();
    /** The last failure of a menu action (shown in the status line), or null. */
    public RuntimeException lastError;

    private final Map<String, Element> enabledWhen = new LinkedHashMap<>();
    private final Map<String, PropertyTester> testers = new LinkedHashMap<>();
    private final CommandManager commandManager = new CommandManager();
    private final Map<String, Menu> menus = new LinkedHashMap<>();
    private final MatricesStack matrices = new MatricesStack();
    private List<Object> clipboard = List.of();
    private boolean fitted;

    public Workbench(Launcher launcher) throws Exception {
        this.launcher = launcher;
        this.model = launcher.model;
        display = Display.getDefault();
        shell = new Shell(display, SWT.SHELL_TRIM);
        shell.setText("Streets");
        shell.setLayout(new GridLayout(1, false));
        menuBar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(menuBar);
        toolArea = new Composite(shell, SWT.NONE);
        toolArea.setLayout(new GridLayout(1, false));
        GridData td = new GridData(SWT.FILL, SWT.TOP, true, false);
        toolArea.setLayoutData(td);
        body = new SashForm(shell, SWT.HORIZONTAL);
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        topView = new Canvas(body, SWT.DOUBLE_BUFFERED | SWT.BORDER);
        status = new Label(shell, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        shell.setSize(1000, 750);

        menu("File");
        buildEditMenu();
        registerCommands();
        for (Element e : launcher.extensions.getOrDefault("org.corebounce.lib3d2.renderUnitFactories", List.of()))
            ((IC3DRenderUnitFactory) newInstance(e.getAttribute("class"))).insertRenderUnit(renderCore, (IC3DOriginProvider) model);
        model.getSelectionProvider().addSelectionChangedListener(e -> {
            LeadStructuredSelection s = model.getSelectionProvider().getSelection();
            context.setSelection(s.toList(), s.getLeadElement());
            display.asyncExec(() -> {
                if (!shell.isDisposed())
                    refresh();
            });
        });
        topView.addListener(SWT.Paint, e -> paint(e.gc));
        topView.addListener(SWT.Resize, e -> refresh());
        topView.addListener(SWT.MouseDown, e -> {
            if (e.button == 1 && clickSelects)
                select(pick(e.x, e.y, 12), (e.stateMask & SWT.SHIFT) != 0);
        });
        topView.addListener(SWT.MouseVerticalWheel, e -> {
            float[] w = toWorld(e.x, e.y);
            float upp = context.getCamera().getUnitsPerPixel() * (e.count > 0 ? 0.8f : 1.25f);
            Vector3Df c = context.getCamera().getCenter();
            context.getCamera().set(w[0] + (c.x() - w[0]) * (e.count > 0 ? 0.8f : 1.25f), w[1] + (c.z() - w[1]) * (e.count > 0 ? 0.8f : 1.25f), upp);
            refresh();
        });
        addParts();
    }

    /** Other parts of the window add themselves here, one line each. */
    private void addParts() {
        ImportExportMenu.add(this);
        InspectorPane.add(this);
        ToolBarPane.add(this);
    }

    // menus

    /** The top-level menu of that title, created (at the end of the bar) when absent. */
    public Menu menu(String title) {
        Menu m = menus.get(title);
        if (m == null) {
            MenuItem header = new MenuItem(menuBar, SWT.CASCADE);
            header.setText(title);
            m = new Menu(shell, SWT.DROP_DOWN);
            header.setMenu(m);
            m.addListener(SWT.Show, e -> updateEnablement());
            menus.put(title, m);
        }
        return m;
    }

    /** Adds a push item that runs the action and then refreshes the window. */
    public MenuItem addItem(Menu menu, String text, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> {
            try {
                action.run();
            } catch (RuntimeException ex) {
                report(text, ex);
            }
            refresh();
        });
        return item;
    }

    /** The menu item with that text in any menu, or null. */
    public MenuItem findItem(String text) {
        for (Menu m : menus.values()) {
            MenuItem i = findItem(m, text);
            if (i != null)
                return i;
        }
        return null;
    }

    /** The item of that text; "Undo" and "Redo" also find "Undo <operation>". */
    private static MenuItem findItem(Menu m, String text) {
        for (MenuItem i : m.getItems()) {
            if (text.equals(i.getText()) || (text.equals("Undo") || text.equals("Redo")) && i.getText().startsWith(text + " "))
                return i;
            if (i.getMenu() != null) {
                MenuItem sub = findItem(i.getMenu(), text);
                if (sub != null)
                    return sub;
            }
        }
        return null;
    }

    /** Chooses a menu item as a user does: checks that it is enabled and sends it a selection event. */
    public void choose(String text) {
        updateEnablement();
        MenuItem item = findItem(text);
        if (item == null)
            throw new IllegalArgumentException("no menu item " + text);
        if (!item.isEnabled())
            throw new IllegalStateException("menu item " + text + " is disabled");
        Event e = new Event();
        e.widget = item;
        e.display = display;
        lastError = null;
        item.notifyListeners(SWT.Selection, e);
        if (lastError != null)
            throw lastError;
    }

    private void buildEditMenu() {
        Menu edit = menu("Edit");
        MenuItem undo = addItem(edit, "Undo", this::undo);
        MenuItem redo = addItem(edit, "Redo", this::redo);
        new MenuItem(edit, SWT.SEPARATOR);
        MenuItem copy = addItem(edit, "Copy", this::copy);
        MenuItem paste = addItem(edit, "Paste", this::paste);
        MenuItem delete = addItem(edit, "Delete", this::delete);
        refreshListeners.add(() -> {
            IOperationHistory h = OperationHistoryFactory.getOperationHistory();
            IUndoContext c = OperationManager.getUndoContext(model);
            undo.setEnabled(h.canUndo(c));
            undo.setText(h.canUndo(c) ? "Undo " + h.getUndoOperation(c).getLabel() : "Undo");
            redo.setEnabled(h.canRedo(c));
            redo.setText(h.canRedo(c) ? "Redo " + h.getRedoOperation(c).getLabel() : "Redo");
            boolean any = !model.getSelectionProvider().getSelection().isEmpty();
            copy.setEnabled(any);
            delete.setEnabled(any);
            paste.setEnabled(!clipboard.isEmpty());
        });
    }

    // commands

    /** Defines the commands of plugin.xml and gives each its handler, with a menu item per handler. */
    private void registerCommands() throws Exception {
        for (Element e : launcher.extensions.getOrDefault("org.eclipse.core.expressions.propertyTesters", List.of()))
            for (String p : e.getAttribute("properties").split(","))
                testers.put(e.getAttribute("namespace") + "." + p.trim(), (PropertyTester) newInstance(e.getAttribute("class")));
        Map<String, Element> definitions = new LinkedHashMap<>();
        for (Element e : launcher.extensions.getOrDefault("org.eclipse.ui.commands", List.of())) {
            if (e.getTagName().equals("category"))
                commandManager.getCategory(e.getAttribute("id")).define(e.getAttribute("name"), e.getAttribute("description"));
            else if (e.getTagName().equals("command"))
                definitions.put(e.getAttribute("id"), e);
        }
        for (Element h : launcher.extensions.getOrDefault("org.eclipse.ui.handlers", List.of())) {
            String id = h.getAttribute("commandId");
            Element def = definitions.get(id);
            if (def == null)
                continue;
            List<IParameter> params = new ArrayList<>();
            for (Element p : children(def, "commandParameter"))
                params.add(parameter(p));
            Category category = commandManager.getCategory(def.getAttribute("categoryId"));
            Command command = commandManager.getCommand(id);
            command.define(def.getAttribute("name"), def.getAttribute("description"), category, params.toArray(new IParameter[0]));
            IHandler handler = (IHandler) newInstance(h.getAttribute("class"));
            if (handler instanceof CEAbstractCommand c)
                c.setCommandInfo(def.getAttribute("name"), def.getAttribute("description"));
            command.setHandler(handler);
            commands.put(id, command);
            handlers.put(id, handler);
            for (Element w : children(h, "enabledWhen"))
                enabledWhen.put(id, w);
            Menu menu = menu(category.getName());
            if (params.isEmpty()) {
                commandItems.put(id, addItem(menu, command.getName(), () -> execute(id, Map.of())));
            } else {
                // one item per value of the (first) parameter, in a sub-menu
                MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
                cascade.setText(command.getName());
                Menu sub = new Menu(shell, SWT.DROP_DOWN);
                cascade.setMenu(sub);
                commandItems.put(id, cascade);
                IParameter p = params.get(0);
                for (Map.Entry<?, ?> v : ((Map<?, ?>) p.getValues().getParameterValues()).entrySet()) {
                    String value = String.valueOf(v.getValue());
                    commandItems.put(id + "?" + p.getId() + "=" + value,
                            addItem(sub, String.valueOf(v.getKey()), () -> execute(id, Map.of(p.getId(), value))));
                }
            }
        }
    }

    /**
     * A command parameter of plugin.xml. Its values: those of its values class if it names one, else, as
     * the copy-attributes type names a constant of the handler's getType, the constants of the enum its id
     * ends with ("...type" gives the enum Type of the transfer the handler uses).
     */
    private static IParameter parameter(Element p) {
        String id = p.getAttribute("id");
        return new IParameter() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getName() {
                return p.getAttribute("name");
            }

            @Override
            public IParameterValues getValues() {
                return () -> {
                    Map<String, String> values = new LinkedHashMap<>();
                    if (p.hasAttribute("values")) {
                        try {
                            return ((IParameterValues) newInstance(p.getAttribute("values"))).getParameterValues();
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    // Eclipse reads a parameter's values only from its values class. Without one,
                    // this stub makes up the constants of AttributesTransfer.Type for ids ending
                    // in .type, and an empty map for all other ids.
                    if (id.endsWith(".type"))
                        for (Enum<?> c : com.talmetra.ceui.commands.attributes.AttributesTransfer.Type.values())
                            values.put(label(c.name()), c.name());
                    return values;
                };
            }

            @Override
            public boolean isOptional() {
                // An absent optional attribute parses as false here. Eclipse takes a command
                // parameter as optional unless plugin.xml sets optional to false.
                return Boolean.parseBoolean(p.getAttribute("optional"));
            }
        };
    }

    /** BLOCK_ATTRIBUTES gives "Block Attributes". */
    private static String label(String constant) {
        StringBuilder b = new StringBuilder();
        for (String w : constant.split("_"))
            b.append(b.length() > 0 ? " " : "").append(w.charAt(0)).append(w.substring(1).toLowerCase());
        return b.toString();
    }

    /** Runs a command as Eclipse runs a handler: executeWithChecks with an ExecutionEvent holding the parameters and an SWT event. */
    public Object execute(String commandId, Map<String, String> parameters) {
        Command command = commands.get(commandId);
        if (command == null)
            throw new IllegalArgumentException("no command " + commandId);
        if (!isEnabled(commandId))
            throw new IllegalStateException(commandId + " is not enabled");
        Event trigger = new Event();
        trigger.display = display;
        trigger.widget = commandItems.get(commandId);
        try {
            Object r = command.executeWithChecks(new ExecutionEvent(command, new LinkedHashMap<>(parameters), trigger, null));
            refresh();
            return r;
        } catch (Exception e) {
            throw e instanceof RuntimeException r ? r : new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Enabled as Eclipse enables a handler's item: its isEnabled() and, where plugin.xml has one, its enabledWhen expression. */
    public boolean isEnabled(String commandId) {
        IHandler h = handlers.get(commandId);
        try {
            if (h == null || !h.isEnabled())
                return false;
        } catch (RuntimeException e) {
            // as the workbench does: a handler that fails to tell its state is logged and disabled
            System.err.println("enablement of " + commandId + " failed: " + e);
            return false;
        }
        Element when = enabledWhen.get(commandId);
        return when == null || evaluateAll(when);
    }

    private boolean evaluateAll(Element parent) {
        for (Element e : children(parent, null))
            if (!evaluate(e))
                return false;
        return true;
    }

    /**
     * The expressions that plugin.xml uses: test (of the selection's lead, or first, object; false with
     * nothing selected), and, or, not.
     */
    private boolean evaluate(Element e) {
        switch (e.getTagName()) {
        case "and":
            return evaluateAll(e);
        case "or":
            for (Element c : children(e, null))
                if (evaluate(c))
                    return true;
            return false;
        case "not":
            return !evaluateAll(e);
        case "test":
            PropertyTester t = testers.get(e.getAttribute("property"));
            LeadStructuredSelection s = model.getSelectionProvider().getSelection();
            Object receiver = s.getLeadElement() != null ? s.getLeadElement() : s.getFirstElement();
            if (t == null || receiver == null)
                return false;
            String p = e.getAttribute("property");
            // Any value attribute becomes a Boolean here, so a value other than true or false is
            // tested as false. Eclipse converts a value by its form (a boolean, a number or a
            // string).
            Object expected = e.hasAttribute("value") ? (Object) Boolean.valueOf(e.getAttribute("value")) : null;
            // The args attribute of a test is not read here, and the tester always gets an empty
            // array. Eclipse passes the arguments that plugin.xml gives.
            return t.test(receiver, p.substring(p.lastIndexOf('.') + 1), new Object[0], expected);
        // Only and, or, not and test are evaluated here. Other Eclipse expression elements, such
        // as with, iterate, instanceof, adapt or count, throw in this stub, where Eclipse
        // evaluates them.
        default:
            throw new IllegalArgumentException("expression " + e.getTagName() + " is not stood in");
        }
    }

    /** Sets each menu item's enabled state. */
    public void updateEnablement() {
        for (Map.Entry<String, MenuItem> e : commandItems.entrySet()) {
            String id = e.getKey().contains("?") ? e.getKey().substring(0, e.getKey().indexOf('?')) : e.getKey();
            if (!e.getValue().isDisposed())
                e.getValue().setEnabled(isEnabled(id));
        }
        for (Runnable r : new ArrayList<>(refreshListeners))
            r.run();
    }

    // edit

    public void undo() {
        try {
            OperationHistoryFactory.getOperationHistory().undo(OperationManager.getUndoContext(model), null, null);
        } catch (org.eclipse.core.commands.ExecutionException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void redo() {
        try {
            OperationHistoryFactory.getOperationHistory().redo(OperationManager.getUndoContext(model), null, null);
        } catch (org.eclipse.core.commands.ExecutionException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Layer objects of the selection (shapes stand for their sources), expanded by their layers for deletion. */
    public Set<ICELayerObject> expandForDelete(Collection<?> objects) {
        Set<ICELayerObject> out = new LinkedHashSet<>();
        for (Object o : objects) {
            Object s = o instanceof IDerivable d && !(o instanceof IDerivableSource) ? d.getDerivableSource() : o;
            if (s instanceof ICELayerObject lo && lo.getLayer() != null)
                lo.getLayer().expandForDelete(lo, out);
        }
        return out;
    }

    /** Deletes the selection and what its layers delete with it, undoably. */
    public void delete() {
        Set<ICELayerObject> objects = expandForDelete(model.getSelectionProvider().getSelection().toList());
        if (objects.isEmpty())
            return;
        model.getSelectionProvider().setSelection(StructuredSelection.EMPTY);
        deleteOperation(OperationManager.OP.COMMIT, model, new EditOperations.DeleteSceneElementState(model, objects.toArray()), Boolean.FALSE, null);
    }

    /**
     * Deletes (pasted: false) or takes back a paste (pasted: true, the objects are already there, in the
     * layer created for them if not null).
     */
    private static void deleteOperation(OperationManager.OP op, CEModel model, EditOperations.DeleteSceneElementState state, Boolean pasted,
            CELayer created) {
        switch (op) {
        case COMMIT:
            OperationManager.execute(null, pasted ? "Paste" : "Delete", model, state, pasted, created);
            break;
        case DO:
            if (!pasted)
                state.delete();
            break;
        case UNDO:
            if (pasted)
                state.delete();
            else
                state.undelete();
            if (created != null)
                model.removeLayer(created, false);
            break;
        case REDO:
            if (created != null)
                model.addLayer(created);
            if (pasted)
                state.undelete();
            else
                state.delete();
        }
    }

    /** Keeps the selected objects (shapes as their sources) for Paste. */
    public void copy() {
        Set<Object> objs = new LinkedHashSet<>();
        for (Object o : model.getSelectionProvider().getSelection().toList())
            objs.add(o instanceof IDerivable d && !(o instanceof IDerivableSource) && d.getDerivableSource() instanceof ICELayerObject ? d.getDerivableSource() : o);
        clipboard = new ArrayList<>(objs);
    }

    public List<Object> getClipboard() {
        return clipboard;
    }

    /**
     * Copies the kept objects through their layer's copyObjects into another layer of the same class: the
     * layer of the selection when that is another one, else a new layer added to the model. Undoable; the
     * copies become the selection.
     */
    public Collection<? extends ICELayerObject> paste() {
        if (clipboard.isEmpty())
            return List.of();
        CELayer from = null;
        for (Object o : clipboard)
            if (o instanceof ICELayerObject lo && lo.getLayer() != null)
                from = lo.getLayer();
        if (from == null)
            return List.of();
        CELayer into = null;
        for (Object o : model.getSelectionProvider().getSelection().toList()) {
            Object s = o instanceof IDerivable d && !(o instanceof IDerivableSource) ? d.getDerivableSource() : o;
            CELayer l = o instanceof CELayer ol ? ol : s instanceof ICELayerObject lo ? lo.getLayer() : null;
            if (l != null && l != from && l.getClass() == from.getClass())
                into = l;
        }
        try {
            CELayer created = null;
            if (into == null) {
                into = created = from.getClass().getDeclaredConstructor().newInstance();
                model.addLayer(into);
            }
            List<Object> objs = new ArrayList<>();
            for (Object o : clipboard)
                if (o instanceof ICELayerObject lo && lo.getLayer() == from)
                    objs.add(o);
            @SuppressWarnings("unchecked")
            Collection<ICELayerObject> copies = (Collection<ICELayerObject>) from.copyObjects(
                    (Collection<? extends com.esri.prt.clients.ce.IAttributeObject>) (Collection<?>) objs, into, false);
            deleteOperation(OperationManager.OP.COMMIT, model, new EditOperations.DeleteSceneElementState(model, copies.toArray()), Boolean.TRUE, created);
            model.getSelectionProvider().setSelection(new StructuredSelection(new ArrayList<>(copies)));
            return copies;
        } catch (CETransactionException | ReflectiveOperationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // selection

    /** Clicks the top view at a world x, z as the mouse does (button 1 down and up; stateMask e.g. SWT.SHIFT). */
    public void click(float x, float z, int stateMask) {
        Point p = toScreen(x, z);
        for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
            Event e = new Event();
            e.widget = topView;
            e.x = p.x;
            e.y = p.y;
            e.button = 1;
            e.stateMask = stateMask;
            topView.notifyListeners(type, e);
        }
        processEvents();
    }

    /** Selects the object (null: nothing); with add, toggles it in the selection. */
    public void select(Object o, boolean add) {
        List<Object> sel = new ArrayList<>(add ? model.getSelectionProvider().getSelection().toList() : List.of());
        if (o != null && !sel.remove(o))
            sel.add(o);
        model.getSelectionProvider().setSelection(new LeadStructuredSelection(sel, sel.isEmpty() ? null : sel.get(sel.size() - 1)));
    }

    /**
     * The object nearest to the view position within the given pixels: a node first, then a segment's
     * centre line, then a shape (inside one of its faces, or nearest to its edges); null if none.
     */
    public Object pick(int x, int y, int pixels) {
        float[] w = toWorld(x, y);
        float tol = pixels * context.getCamera().getUnitsPerPixel();
        Object best = null;
        double bestD = tol;
        for (CEGraphNode<?> n : nodes()) {
            double d = Math.hypot(n.getPosition()[0] - w[0], n.getPosition()[2] - w[1]);
            if (d <= bestD) {
                bestD = d;
                best = n;
            }
        }
        if (best != null)
            return best;
        bestD = tol / 2;
        for (CEGraphEdge<?> e : edges()) {
            float[] p = centreLine(e);
            for (int i = 0; i + 5 < p.length; i += 3) {
                double d = segmentDistance(w[0], w[1], p[i], p[i + 2], p[i + 3], p[i + 5]);
                if (d <= bestD) {
                    bestD = d;
                    best = e;
                }
            }
        }
        if (best != null)
            return best;
        bestD = tol;
        for (IDerivable d : shapes()) {
            if (!(d.getGeometryContainer() instanceof C3DBufferGeometry g))
                continue;
            for (int f = 0; f < g.getFaceCount(); f++) {
                C3DBufferGeometry.Face face = g.getFace(f);
                int n = face.getVertexCount();
                float[] xs = new float[n], zs = new float[n];
                Vector3Df v = new Vector3Df();
                for (int k = 0; k < n; k++) {
                    face.getVertex(k).getPosition(v);
                    xs[k] = v.x();
                    zs[k] = v.z();
                }
                boolean inside = false;
                double dist = Double.MAX_VALUE;
                for (int k = 0, j = n - 1; k < n; j = k++) {
                    if ((zs[k] > w[1]) != (zs[j] > w[1]) && w[0] < (xs[j] - xs[k]) * (w[1] - zs[k]) / (zs[j] - zs[k]) + xs[k])
                        inside = !inside;
                    dist = Math.min(dist, segmentDistance(w[0], w[1], xs[j], zs[j], xs[k], zs[k]));
                }
                if (inside) // the smallest face that holds the point wins; a static shape over its original
                    dist = -1 / (1 + areaOf(xs, zs)) - (d instanceof IDerivableSource ? 1e-9 : 0);
                if (dist <= bestD) {
                    bestD = dist;
                    best = d;
                }
            }
        }
        return best;
    }

    private static double areaOf(float[] xs, float[] zs) {
        double a = 0;
        for (int k = 0, j = xs.length - 1; k < xs.length; j = k++)
            a += (xs[j] - xs[k]) * (zs[j] + zs[k]);
        return Math.abs(a / 2);
    }

    private static double segmentDistance(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az, l2 = dx * dx + dz * dz;
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / l2));
        return Math.hypot(px - ax - t * dx, pz - az - t * dz);
    }

    // scene

    public List<CEGraphNode<?>> nodes() {
        List<CEGraphNode<?>> out = new ArrayList<>();
        for (CELayer l : model.getLayers())
            if (l instanceof CEGraphLayer<?, ?> g && l.hasToBeDisplayed())
                for (Object n : g.getNodes())
                    out.add((CEGraphNode<?>) n);
        return out;
    }

    public List<CEGraphEdge<?>> edges() {
        List<CEGraphEdge<?>> out = new ArrayList<>();
        for (CELayer l : model.getLayers())
            if (l instanceof CEGraphLayer<?, ?> g && l.hasToBeDisplayed())
                for (Object e : g.getEdges())
                    out.add((CEGraphEdge<?>) e);
        return out;
    }

    /** Those of the graph objects that the view shows (a layer's Show Network option hides its nodes and edges). */
    public <T> List<T> shown(List<T> graphObjects) {
        graphObjects.removeIf(o -> !context.getVisibleObjects().contains(o));
        return graphObjects;
    }

    /** The shapes of the visible objects: generated ones (derivables) and static ones (their own sources). */
    public List<IDerivable> shapes() {
        List<IDerivable> out = new ArrayList<>();
        for (IC3DObject o : context.getVisibleObjects())
            if (o instanceof IDerivable d)
                out.add(d);
        return out;
    }

    /** x, y, z points along an edge's cubic centre line. */
    public static float[] centreLine(CEGraphEdge<?> e) {
        float[] a = e.getNode0().getPosition(), b = e.getNode1().getPosition();
        float chord = (float) Math.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1]) + (b[2] - a[2]) * (b[2] - a[2]));
        Vector3Df h0 = e.getCurveHandle(null, true), h1 = e.getCurveHandle(null, false);
        int n = e.isStraight() ? 1 : 16;
        float[] out = new float[3 * (n + 1)];
        for (int s = 0; s <= n; s++) {
            float t = s / (float) n, u = 1 - t;
            float b0 = u * u * u, b1 = 3 * u * u * t, b2 = 3 * u * t * t, b3 = t * t * t;
            for (int k = 0; k < 3; k++)
                out[3 * s + k] = b0 * a[k] + b1 * (a[k] + chord * h0.c[k]) + b2 * (b[k] + chord * h1.c[k]) + b3 * b[k];
        }
        return out;
    }

    /** Makes the model's displayed scene objects the visible objects of the view. */
    private void updateVisibleObjects() {
        Set<IC3DObject> now = new LinkedHashSet<>();
        for (CELayer l : model.getLayers())
            l.getScene3DObjects(new CELayer.DefaultScene3DObjectFilter(true, true), now);
        List<IC3DObject> gone = new ArrayList<>();
        for (IC3DObject o : context.getVisibleObjects())
            if (!now.contains(o))
                gone.add(o);
        context.getVisibleObjects().removeAll(gone);
        context.getVisibleObjects().addAll(now);
    }

    /** Runs one frame of the render units (their draw calls are kept in lastFrame). */
    public void renderFrame() {
        updateVisibleObjects();
        Point size = topView.getSize();
        context.getViewport().setSize(Math.max(1, size.x), Math.max(1, size.y));
        renderCore.renderFrame((GL4) null, context, matrices, new IRenderer.State());
        lastFrame = new ArrayList<>(context.getRenderer().getDrawCalls());
    }

    /** Re-renders, redraws the top view and updates the menus. */
    public void refresh() {
        if (shell.isDisposed())
            return;
        renderFrame();
        if (!fitted && topView.getSize().x > 1)
            fitted = fit();
        topView.redraw();
        updateEnablement();
        status.setText(summary());
    }

    /** Centres the camera on the model's graph; false while there is nothing to show. */
    public boolean fit() {
        float minX = Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (CEGraphNode<?> n : nodes()) {
            float[] p = n.getPosition();
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minZ = Math.min(minZ, p[2]);
            maxZ = Math.max(maxZ, p[2]);
        }
        if (minX > maxX)
            return false;
        Point size = topView.getSize();
        float upp = Math.max((maxX - minX + 40) / Math.max(1, size.x), (maxZ - minZ + 40) / Math.max(1, size.y));
        context.getCamera().set((minX + maxX) / 2, (minZ + maxZ) / 2, Math.max(upp, 0.01f));
        return true;
    }

    /** Counts of the model and the selection, as the status line shows them. */
    public String summary() {
        int shapes = shapes().size(), blocks = 0, tris = 0, lines = 0;
        for (IC3DObject o : context.getVisibleObjects())
            if (o instanceof com.talmetra.cemodel.ICEStreetBlock)
                blocks++;
        for (IRenderer.Recording.DrawCall c : lastFrame)
            if (c.vertices != null && c.mode == GL4.GL_TRIANGLES && isShaded(c))
                tris += drawn(c.vertices, 3);
            else if (c.vertices != null && c.mode == GL4.GL_LINES && isUnhighlightedPass(c))
                lines += drawn(c.vertices, 2);
        return String.format("%d nodes, %d segments, %d blocks, %d shapes (%d triangles, %d lines drawn); %d selected", nodes().size(), edges().size(),
                blocks, shapes, tris, lines, model.getSelectionProvider().getSelection().size());
    }

    /** The primitives of n vertices that are not collapsed to one point (removed geometry is zeroed in place). */
    private static int drawn(float[] v, int n) {
        int count = 0;
        for (int i = 0; i + 3 * n <= v.length; i += 3 * n)
            for (int k = 1; k < n; k++)
                if (v[i] != v[i + 3 * k] || v[i + 1] != v[i + 3 * k + 1] || v[i + 2] != v[i + 3 * k + 2]) {
                    count++;
                    break;
                }
        return count;
    }

    // drawing

    /** View pixel of a world x, z. */
    public Point toScreen(float x, float z) {
        Vector3Df c = context.getCamera().getCenter();
        float upp = context.getCamera().getUnitsPerPixel();
        Point size = topView.getSize();
        return new Point(Math.round((x - c.x()) / upp + size.x / 2f), Math.round((z - c.z()) / upp + size.y / 2f));
    }

    /** World x, z of a view pixel. */
    public float[] toWorld(int px, int py) {
        Vector3Df c = context.getCamera().getCenter();
        float upp = context.getCamera().getUnitsPerPixel();
        Point size = topView.getSize();
        return new float[] { c.x() + (px - size.x / 2f) * upp, c.z() + (py - size.y / 2f) * upp };
    }

    private static boolean isShaded(IRenderer.Recording.DrawCall c) {
        Object u = c.state == null ? null : c.state.get("uniforms");
        return u instanceof ParameterHelper p && p.getInt("colorPolicy") != null;
    }

    private static boolean isUnhighlightedPass(IRenderer.Recording.DrawCall c) {
        Object u = c.state == null ? null : c.state.get("uniforms");
        Integer mask = u instanceof ParameterHelper p ? p.getInt("colorMask") : null;
        return mask == null || mask == C3DBufferContentUnit.COLOR_MASK_UNHIGHLIGHTED;
    }

    private static boolean highlighted(float[] sel, int vertex) {
        return sel != null && vertex < sel.length
                && C3DBufferContentUnit.unpackHighlight(sel[vertex]) != C3DBufferContentUnit.HighlightColor.NONE.getInt();
    }

    private void paint(GC gc) {
        Point size = topView.getSize();
        gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(0, 0, size.x, size.y);
        gc.setAntialias(SWT.ON);
        org.eclipse.swt.graphics.Color shape = new org.eclipse.swt.graphics.Color(display, 190, 190, 200);
        org.eclipse.swt.graphics.Color selShape = new org.eclipse.swt.graphics.Color(display, 255, 220, 120);
        org.eclipse.swt.graphics.Color edgeLine = new org.eclipse.swt.graphics.Color(display, 120, 120, 130);
        org.eclipse.swt.graphics.Color selLine = new org.eclipse.swt.graphics.Color(display, 230, 140, 0);
        try {
            // the shaded pass: triangles of the shapes (selected ones in the selection colour)
            for (IRenderer.Recording.DrawCall c : lastFrame) {
                if (c.vertices == null || c.mode != GL4.GL_TRIANGLES || !isShaded(c))
                    continue;
                for (int i = 0; i + 8 < c.vertices.length; i += 9) {
                    int[] poly = new int[6];
                    for (int k = 0; k < 3; k++) {
                        Point p = toScreen(c.vertices[i + 3 * k], c.vertices[i + 3 * k + 2]);
                        poly[2 * k] = p.x;
                        poly[2 * k + 1] = p.y;
                    }
                    gc.setBackground(highlighted(c.sel, i / 3) ? selShape : shape);
                    gc.setForeground(gc.getBackground());
                    gc.fillPolygon(poly);
                    gc.drawPolygon(poly);
                }
            }
            // static shapes (shapes that are their own source) are drawn by the application, not by render units
            gc.setAlpha(140);
            for (IDerivable d : shapes()) {
                if (!(d instanceof IDerivableSource) || !(d.getGeometryContainer() instanceof C3DBufferGeometry g))
                    continue;
                boolean sel = model.getSelectionProvider().getSelection().toList().contains(d);
                gc.setBackground(display.getSystemColor(sel ? SWT.COLOR_YELLOW : SWT.COLOR_GREEN));
                gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GREEN));
                Vector3Df v = new Vector3Df();
                for (int f = 0; f < g.getFaceCount(); f++) {
                    C3DBufferGeometry.Face face = g.getFace(f);
                    int[] poly = new int[2 * face.getVertexCount()];
                    for (int k = 0; k < face.getVertexCount(); k++) {
                        face.getVertex(k).getPosition(v);
                        Point p = toScreen(v.x(), v.z());
                        poly[2 * k] = p.x;
                        poly[2 * k + 1] = p.y;
                    }
                    gc.fillPolygon(poly);
                    gc.drawPolygon(poly);
                }
            }
            gc.setAlpha(255);
            // the wireframe passes: lines; error lines (builder vertices) in red
            for (IRenderer.Recording.DrawCall c : lastFrame) {
                if (c.vertices == null || c.mode != GL4.GL_LINES)
                    continue;
                boolean builder = c.state != null && c.state.get("buffers") == null;
                if (!builder && !isUnhighlightedPass(c))
                    continue;
                gc.setLineWidth(builder ? 3 : 1);
                for (int i = 0; i + 5 < c.vertices.length; i += 6) {
                    gc.setForeground(builder ? display.getSystemColor(SWT.COLOR_RED) : highlighted(c.sel, i / 3) ? selLine : edgeLine);
                    Point a = toScreen(c.vertices[i], c.vertices[i + 2]), b = toScreen(c.vertices[i + 3], c.vertices[i + 5]);
                    gc.drawLine(a.x, a.y, b.x, b.y);
                }
            }
            // the graph: segments' centre lines and nodes
            Set<Object> selected = new java.util.HashSet<>(model.getSelectionProvider().getSelection().toList());
            for (CEGraphEdge<?> e : shown(edges())) {
                float[] p = centreLine(e);
                boolean sel = selected.contains(e);
                gc.setForeground(display.getSystemColor(sel ? SWT.COLOR_RED : SWT.COLOR_DARK_BLUE));
                gc.setLineWidth(sel ? 3 : 1);
                for (int i = 0; i + 5 < p.length; i += 3) {
                    Point a = toScreen(p[i], p[i + 2]), b = toScreen(p[i + 3], p[i + 5]);
                    gc.drawLine(a.x, a.y, b.x, b.y);
                }
                // direction: an arrow head at the middle, pointing from node 0 to node 1
                int m = (p.length / 3) / 2;
                Point a = toScreen(p[3 * (m - 1 < 0 ? 0 : m - 1)], p[3 * (m - 1 < 0 ? 0 : m - 1) + 2]), b = toScreen(p[3 * m], p[3 * m + 2]);
                if (p.length == 6) {
                    a = toScreen(p[0], p[2]);
                    b = toScreen((p[0] + p[3]) / 2, (p[2] + p[5]) / 2);
                }
                double ang = Math.atan2(b.y - a.y, b.x - a.x);
                for (double s : new double[] { 2.6, -2.6 })
                    gc.drawLine(b.x, b.y, b.x + (int) Math.round(8 * Math.cos(ang + s)), b.y + (int) Math.round(8 * Math.sin(ang + s)));
            }
            gc.setLineWidth(1);
            for (CEGraphNode<?> n : shown(nodes())) {
                Point p = toScreen(n.getPosition()[0], n.getPosition()[2]);
                boolean sel = selected.contains(n);
                gc.setBackground(display.getSystemColor(sel ? SWT.COLOR_RED : SWT.COLOR_DARK_BLUE));
                int r = sel ? 5 : 3;
                gc.fillOval(p.x - r, p.y - r, 2 * r, 2 * r);
            }
            for (Consumer<GC> o : new ArrayList<>(overlays))
                o.accept(gc);
        } finally {
            shape.dispose();
            selShape.dispose();
            edgeLine.dispose();
            selLine.dispose();
        }
    }

    /** Saves the window as a PNG file. */
    public void screenshot(String path) {
        refresh();
        while (display.readAndDispatch())
            ;
        Point size = shell.getSize();
        Image image = new Image(display, size.x, size.y);
        GC gc = new GC(shell);
        try {
            gc.copyArea(image, 0, 0);
        } finally {
            gc.dispose();
        }
        // the menu bar is not part of the shell's client area; the client area is what copyArea gives
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] { image.getImageData() };
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        loader.save(path, SWT.IMAGE_PNG);
        image.dispose();
    }

    // window

    public void open() {
        if (!shell.isDisposed() && !shell.isVisible()) {
            shell.open();
            refresh();
        }
    }

    /** Runs the event loop until the window is closed. */
    public void run() {
        open();
        while (!shell.isDisposed())
            if (!display.readAndDispatch())
                display.sleep();
    }

    public void close() {
        if (!shell.isDisposed())
            shell.dispose();
    }

    /** Dispatches pending events (for scripts and tests that drive the window). */
    public void processEvents() {
        while (!shell.isDisposed() && display.readAndDispatch())
            ;
    }

    /** Dispatches events until done answers true or the time (ms) is up; false on time-out. */
    public boolean processEventsUntil(java.util.function.BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            if (!display.readAndDispatch())
                display.timerExec(20, () -> {
                });
            if (!display.readAndDispatch())
                display.sleep();
        }
        return true;
    }

    /** Runs the action on the next dialog shell that opens (a modal dialog blocks the caller until then). */
    public void onNextDialog(Consumer<Shell> action) {
        Shell[] before = display.getShells();
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            for (Shell s : display.getShells())
                if (s != shell && !s.isDisposed() && s.isVisible() && !List.of(before).contains(s)) {
                    action.accept(s);
                    return;
                }
            display.timerExec(50, poll[0]);
        };
        display.timerExec(50, poll[0]);
    }

    /** The texts of the labels in a dialog (its field names), in order. */
    public static List<String> labels(Composite c) {
        List<String> out = new ArrayList<>();
        for (Control k : c.getChildren()) {
            if (k instanceof Label l && !l.getText().isEmpty())
                out.add(l.getText());
            if (k instanceof Composite cc)
                out.addAll(labels(cc));
        }
        return out;
    }

    /** The widget after the label of that text (the field it names), or null. */
    public static Control field(Composite c, String label) {
        Control[] kids = c.getChildren();
        for (int i = 0; i < kids.length; i++) {
            if (kids[i] instanceof Label l && l.getText().equals(label) && i + 1 < kids.length)
                return kids[i + 1];
            if (kids[i] instanceof Composite cc) {
                Control f = field(cc, label);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /** Presses the button of that text (e.g. "OK", "Finish", "Cancel") in a dialog, as a click does. */
    public static boolean press(Composite c, String text) {
        for (Control k : c.getChildren()) {
            if (k instanceof Button b && text.equals(b.getText().replace("&", "")) && b.isEnabled()) {
                Event e = new Event();
                e.widget = b;
                b.notifyListeners(SWT.Selection, e);
                return true;
            }
            if (k instanceof Composite cc && press(cc, text))
                return true;
        }
        return false;
    }

    private void report(String what, RuntimeException e) {
        lastError = e;
        System.err.println(what + ": " + e);
        e.printStackTrace();
        if (!shell.isDisposed())
            status.setText(what + ": " + e.getMessage());
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && (tag == null || e.getTagName().equals(tag)))
                out.add(e);
        return out;
    }

    static Object newInstance(String className) throws Exception {
        int dollar = className.indexOf('$');
        Class<?> c = Class.forName(className, true, Workbench.class.getClassLoader());
        if (dollar < 0 || c.getEnclosingClass() == null || java.lang.reflect.Modifier.isStatic(c.getModifiers()))
            return c.getDeclaredConstructor().newInstance();
        throw new IllegalArgumentException(className + " is not a static class");
    }
}
