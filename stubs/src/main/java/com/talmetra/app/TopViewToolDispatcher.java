// Stands in for the host application's viewport tool dispatcher of the top view; not part of the plug-in.
package com.talmetra.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DFlagDependentSet;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.lib3d2.ui.tools.MultiHandleTool;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.w3c.dom.Element;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.tools.AbstractEditTool;

/**
 * Passes the pointer and key events of the top view to the active tool, as the application's viewport does:
 * hover to {@code move}, press to {@code begin}, a move with a button down to {@code drag}, release to
 * {@code end}, Enter to {@code accept} and Escape to {@code cancel}. Before each event the view's visible
 * objects are brought up to date with the model (for snapping), the view's selection follows the model's,
 * and operations done, undone or redone in the model's history outside the tool's own events are reported
 * to an edit tool ({@code notifyHistory}) or rebuild the handles of a handle tool. While an operation of the
 * model runs, the view leaves the layers alone (their shapes may be half made) and follows the selection
 * when the operation is done.
 */
public class TopViewToolDispatcher extends org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher<CEModel> implements IC3DRenderHost {
    /** The tools that plugin.xml registers under org.corebounce.ui.tools, by id, with their names. */
    private final Map<String, ITool> tools = new LinkedHashMap<>();
    private final Map<String, String> toolNames = new LinkedHashMap<>();
    private final IOperationHistoryListener historyListener = this::historyNotification;
    private final ISelectionChangedListener selectionListener = e -> {
        if (this.inOperation > 0)
            this.selectionDeferred = true;
        else
            selectionFromModel();
    };
    private int inToolEvent, inOperation;
    private boolean buttonDown, selectionPending, selectionDeferred;

    public TopViewToolDispatcher(CEModel model, C3DContext context) {
        super(model, context);
        context.renderHost = this;
        model.getUI().getScene().attachRenderHost(this);
        OperationHistoryFactory.getOperationHistory().addOperationHistoryListener(historyListener);
        model.getSelectionProvider().addSelectionChangedListener(selectionListener);
        selectionFromModel();
    }

    /** Creates one instance of each tool of the extension point org.corebounce.ui.tools. */
    public void registerTools(List<Element> toolElements) throws ReflectiveOperationException {
        for (Element e : toolElements) {
            ITool tool = (ITool) Class.forName(e.getAttribute("class")).getConstructor().newInstance();
            tools.put(e.getAttribute("id"), tool);
            toolNames.put(e.getAttribute("id"), e.getAttribute("name"));
        }
    }

    public Map<String, ITool> getTools() {
        return tools;
    }

    public String getToolName(String id) {
        return toolNames.get(id);
    }

    public ITool getTool(String id) {
        return tools.get(id);
    }

    /** Activates the registered tool of that id (null: no tool, the view only selects). */
    public void setActiveTool(String id) {
        setActiveTool(id == null ? null : tools.get(id));
    }

    @Override
    public C3DContext getC3DContext() {
        return getContext();
    }

    /** Detaches from the model, its history and selection; the active tool is deactivated. */
    public void dispose() {
        setActiveTool((ITool) null);
        OperationHistoryFactory.getOperationHistory().removeOperationHistoryListener(historyListener);
        getModel().getSelectionProvider().removeSelectionChangedListener(selectionListener);
        getModel().getUI().getScene().detachRenderHost(this);
    }

    // ------------------------------------------------------------ events

    /** The pointer position of an SWT event in the view. */
    public UIVector pointer(int x, int y) {
        return new UIVector(x, y, getContext().getViewport().getSize().getGL().c[1]);
    }

    /** Mouse move: drag while a button is down, hover otherwise. Returns whether the tool used it. */
    public boolean mouseMove(int x, int y, int stateMask) {
        prepare(stateMask, false);
        inToolEvent++;
        try {
            if (buttonDown) {
                pointerDragged(pointer(x, y));
                return true;
            }
            return pointerMoved(pointer(x, y));
        } finally {
            inToolEvent--;
        }
    }

    /** Mouse down of button 1: returns whether the active tool took the press (else the view selects). */
    public boolean mouseDown(int x, int y, int stateMask, boolean doubleClick) {
        prepare(stateMask, doubleClick);
        inToolEvent++;
        try {
            buttonDown = pointerPressed(pointer(x, y));
            return buttonDown;
        } finally {
            inToolEvent--;
        }
    }

    /** Mouse up of button 1 after a press the tool took. */
    public void mouseUp(int x, int y, int stateMask) {
        if (!buttonDown)
            return;
        buttonDown = false;
        prepare(stateMask, false);
        inToolEvent++;
        try {
            pointerReleased(pointer(x, y));
        } finally {
            inToolEvent--;
        }
        if (selectionPending) {
            selectionPending = false;
            setSelection(new ArrayList<>());
            selectionFromModel();
        }
    }

    /** Enter accepts, Escape cancels what the active tool is doing; returns whether the key was used. */
    public boolean keyPressed(int keyCode) {
        ITool tool = getActiveTool();
        if (tool == null)
            return false;
        inToolEvent++;
        try {
            if (keyCode == SWT.CR || keyCode == SWT.KEYPAD_CR) {
                tool.accept();
                return true;
            }
            if (keyCode == SWT.ESC) {
                tool.cancel();
                buttonDown = false;
                return true;
            }
            return false;
        } finally {
            inToolEvent--;
        }
    }

    private void prepare(int stateMask, boolean doubleClick) {
        getOptions().set((stateMask & SWT.ALT) != 0, doubleClick, (stateMask & SWT.SHIFT) != 0);
        refreshVisibleObjects();
    }

    /** The view shows every visible object of every layer of the model (the snapper looks at these). */
    public void refreshVisibleObjects() {
        C3DFlagDependentSet visible = getContext().getVisibleObjects();
        Set<IC3DObject> now = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (CELayer l : getModel().getLayers())
            now.addAll(l.getScene3DObjects(CELayer.ALL_VISIBLE));
        List<IC3DObject> gone = new ArrayList<>();
        for (IC3DObject o : visible)
            if (!now.contains(o))
                gone.add(o);
        visible.removeAll(gone);
        visible.addAll(now);
    }

    // ------------------------------------------------------------ selection and history

    private void selectionFromModel() {
        IStructuredSelection sel = getModel().getSelectionProvider().getSelection();
        // the view shows (and a handle tool edits) only selected objects that are in the model now
        refreshVisibleObjects();
        List<Object> objects = new ArrayList<>();
        for (Object o : sel.toList())
            if (!(o instanceof IC3DObject) || getContext().getVisibleObjects().contains(o))
                objects.add(o);
        getContext().setSelection(objects, objects.isEmpty() ? null : objects.get(0));
        List<Object> before = getSelection();
        boolean same = before.size() == objects.size();
        for (int i = 0; same && i < objects.size(); i++)
            same = before.get(i) == objects.get(i);
        // the handles are rebuilt when the selection changed, not while one of them is dragged
        if (buttonDown)
            selectionPending = !same || selectionPending;
        else if (!same)
            setSelection(objects);
    }

    private void historyNotification(OperationHistoryEvent event) {
        IUndoableOperation op = event.getOperation();
        if (op == null || !op.hasContext(OperationManager.getUndoContext(getModel())))
            return;
        switch (event.getEventType()) {
            case OperationHistoryEvent.ABOUT_TO_EXECUTE, OperationHistoryEvent.ABOUT_TO_UNDO, OperationHistoryEvent.ABOUT_TO_REDO -> inOperation++;
            case OperationHistoryEvent.DONE, OperationHistoryEvent.UNDONE, OperationHistoryEvent.REDONE, OperationHistoryEvent.OPERATION_NOT_OK -> {
                inOperation = Math.max(0, inOperation - 1);
                if (inOperation == 0 && selectionDeferred) {
                    selectionDeferred = false;
                    selectionFromModel();
                }
            }
            default -> {
            }
        }
        OperationManager.OP kind;
        switch (event.getEventType()) {
            case OperationHistoryEvent.DONE -> kind = OperationManager.OP.COMMIT;
            case OperationHistoryEvent.UNDONE -> kind = OperationManager.OP.UNDO;
            case OperationHistoryEvent.REDONE -> kind = OperationManager.OP.REDO;
            default -> {
                return;
            }
        }
        // what the tool commits during its own events is not reported back to it
        if (kind == OperationManager.OP.COMMIT && inToolEvent > 0)
            return;
        // objects that the operation took out of the model leave the selection
        refreshVisibleObjects();
        List<Object> kept = new ArrayList<>();
        List<?> selected = getModel().getSelectionProvider().getSelection().toList();
        for (Object o : selected)
            if (!(o instanceof IC3DObject) || getContext().getVisibleObjects().contains(o))
                kept.add(o);
        if (kept.size() != selected.size())
            getModel().getSelectionProvider().setSelection(new org.eclipse.jface.viewers.StructuredSelection(kept));
        ITool tool = getActiveTool();
        if (tool instanceof AbstractEditTool)
            ((AbstractEditTool) tool).notifyHistory(kind, op);
        else if (tool instanceof MultiHandleTool)
            ((MultiHandleTool<?>) tool).selectionChanged();
        redraw();
    }
}
