// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.ui3d.IHandleCreator;
import org.corebounce.lib3d2.ui3d.IUI3DHandle;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.UIVector;

/**
 * A tool that shows the handles its creator makes for the selection: the pointer hovers the nearest
 * handle (pick radius EPSILON pixels), a press starts dragging it, a release ends the drag.
 */
public class MultiHandleTool<M> implements ITool {
    public static final float EPSILON = 8f;

    protected AbstractToolDispatcher<M> td;
    protected C3DContext c3dctx;
    private final IHandleCreator<M> creator;
    private final List<IUI3DHandle> handles = new ArrayList<>();
    private final List<C3DNode> renderNodes = new ArrayList<>();
    private IUI3DHandle hovered, current;

    public MultiHandleTool(IHandleCreator<M> creator) {
        this.creator = creator;
    }

    /** Connects the tool to the dispatcher of a view. */
    public void attach(AbstractToolDispatcher<M> dispatcher) {
        td = dispatcher;
        c3dctx = dispatcher.getContext();
    }

    @Override
    public void activate() {
        selectionChanged();
    }

    @Override
    public void deactivate() {
        clearHandles();
    }

    private void clearHandles() {
        for (C3DNode n : renderNodes)
            n.dispose(null);
        renderNodes.clear();
        handles.clear();
        hovered = current = null;
    }

    /** Rebuilds the handles from the dispatcher's selection. */
    public void selectionChanged() {
        clearHandles();
        if (td == null)
            return;
        Set<IC3DMutableObject> sel = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object o : td.getSelection())
            if (o instanceof IC3DMutableObject)
                sel.add((IC3DMutableObject) o);
        creator.create(td.getModel(), sel, handles, false);
        for (IUI3DHandle h : handles) {
            C3DNode n = h.getRenderNode();
            if (n != null)
                renderNodes.add(n);
        }
        redrawScene(td);
    }

    public List<IUI3DHandle> getHandles() {
        return new ArrayList<>(handles);
    }

    /** The render nodes of the current handles, drawn on top of the view. */
    public List<C3DNode> getRenderNodes() {
        return new ArrayList<>(renderNodes);
    }

    @Override
    public boolean move(UIVector v) {
        IUI3DHandle best = null;
        float bestD = Float.MAX_VALUE;
        for (IUI3DHandle h : handles) {
            float d = h.intersects(c3dctx, td, v, EPSILON);
            if (d < bestD) {
                bestD = d;
                best = h;
            }
        }
        if (best != hovered) {
            if (hovered != null)
                hovered.setSelected(c3dctx, td, false);
            if (best != null)
                best.setSelected(c3dctx, td, true);
            hovered = best;
            redrawScene(td);
        }
        return best != null;
    }

    @Override
    public boolean begin(UIVector v) {
        move(v);
        if (hovered == null)
            return false;
        current = hovered;
        current.begin(c3dctx, td, v);
        return true;
    }

    @Override
    public void drag(UIVector v) {
        if (current != null) {
            current.drag(c3dctx, td, v);
            redrawScene(td);
        }
    }

    @Override
    public void end(UIVector v) {
        if (current != null) {
            IUI3DHandle h = current;
            current = null;
            h.end(c3dctx, td, v);
            redrawScene(td);
        }
    }

    public boolean isHandleSelected() {
        return current != null;
    }

    public IUI3DHandle getCurrentHandle() {
        return current;
    }

    public void setCurrentHandle(IUI3DHandle handle) {
        current = handle;
    }

    public ToolCursor getDefaultCursor() {
        return ToolCursor.DEFAULT;
    }

    public void redrawScene(AbstractToolDispatcher<?> dispatcher) {
        if (dispatcher != null)
            dispatcher.redraw();
    }
}
