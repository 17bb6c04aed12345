// Stands in for the host application's editing tool base; not part of the plug-in.
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.eclipse.core.commands.operations.IUndoableOperation;

/** A viewport tool attached to the tool dispatcher of a view, with its snapping targets. */
public abstract class AbstractEditTool implements ITool {
    protected AbstractToolDispatcher<?> td;
    protected C3DContext c3dctx;
    protected SnapTargets snapTargets;
    private CESnapper snapper;

    /** Connects the tool to the dispatcher of a view. */
    public void attach(AbstractToolDispatcher<?> dispatcher) {
        td = dispatcher;
        c3dctx = dispatcher == null ? null : dispatcher.getContext();
        snapper = null;
    }

    protected abstract void initSnapTargets();

    /** Called after an operation was done (COMMIT), undone or redone in the model. */
    public void notifyHistory(OperationManager.OP op, IUndoableOperation operation) {
    }

    @Override
    public List<IToolOptionRow> getToolOptions() {
        return new ArrayList<>();
    }

    protected boolean attachedToValidView() {
        return td != null && c3dctx != null;
    }

    protected CESnapper getSnapper() {
        if (snapper == null && td != null) snapper = new CESnapper(td.getSnapper());
        return snapper;
    }

    public void redrawScene(AbstractToolDispatcher<?> dispatcher) {
        if (dispatcher != null) dispatcher.redraw();
    }

    /** Tells the dispatcher that the option rows of this tool changed (a null row stands for all of them). */
    protected void fireToolOptionsChanged() {
        if (td != null) td.fireToolOptionChanged(this, null);
    }

    protected IToolOptionRow getSeparatorToolOption() {
        return new ToolOptionRow();
    }

    /** Adds the objects and the edges to the isolation of every isolating view of the model. */
    public static void addToIsolationAllContexts(CEModel model, Set<IC3DObject> objects, Set<?> edges) {
        if (model.getUI() == null) return;
        List<IC3DObject> all = new ArrayList<>(objects);
        for (Object e : edges)
            if (e instanceof IC3DObject o) all.add(o);
        Collection<? extends IC3DRenderHost> hosts = model.getUI().getScene().getAttachedRenderHosts();
        for (IC3DRenderHost host : hosts) {
            C3DContext c = host.getC3DContext();
            if (c != null && c.isolationEnabled) c.addToIsolation(all);
        }
    }
}
