// Stands in for the host application's node move handle; not part of the plug-in.
package com.talmetra.ceui.tools.handles;

import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL4;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui3d.UI3DAbstractAffineHandle;
import org.corebounce.lib3d2.ui3d.UI3DAbstractHandle;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.UIVector;

/** Drags a graph node in the horizontal plane at its height; the move is one undoable operation. */
public class CurveMoveHandle extends UI3DAbstractHandle {
    private final CEGraphNode<?> node;
    private float[] start;
    private Vector3Df grab;

    public CurveMoveHandle(CEGraphNode<?> node) {
        this.node = node;
    }

    @Override
    public float intersects(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer, float epsilon) {
        float d = context.mapToViewport(new Vector3Df(node.getPosition())).getScreenPos().distanceSWT(pointer);
        return d <= epsilon ? d : Float.MAX_VALUE;
    }

    @Override
    public void begin(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer) {
        start = node.getPosition().clone();
        grab = onPlane(context, pointer, start[1]);
    }

    @Override
    public void drag(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer) {
        if (start == null) return;
        Vector3Df p = onPlane(context, pointer, start[1]);
        if (p == null || grab == null) return;
        move(node, new float[] { start[0] + p.c[0] - grab.c[0], start[1], start[2] + p.c[2] - grab.c[2] });
        if (dispatcher != null) dispatcher.redraw();
    }

    @Override
    public void end(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer) {
        if (start == null) return;
        float[] now = node.getPosition().clone();
        float[] from = start;
        start = null;
        if (now[0] != from[0] || now[1] != from[1] || now[2] != from[2])
            perform(OperationManager.OP.COMMIT, node.getModel(), new MoveState(node, from, now));
    }

    @Override
    public void cancel(C3DContext context, AbstractToolDispatcher<?> dispatcher) {
        if (start != null) move(node, start);
        start = null;
    }

    /** The point under the pointer on the horizontal plane at height y, or null. */
    static Vector3Df onPlane(C3DContext context, UIVector pointer, float y) {
        Vector3Df o = new Vector3Df(), d = new Vector3Df();
        context.getViewRay(pointer, o, d);
        if (d.c[1] == 0f) return null;
        float t = (y - o.c[1]) / d.c[1];
        return new Vector3Df(o.c[0] + t * d.c[0], y, o.c[2] + t * d.c[2]);
    }

    static void move(CEGraphNode<?> node, float[] position) {
        float[] p = node.getPosition();
        System.arraycopy(position, 0, p, 0, 3);
        node.updateVertices(p, 0);
        List<Object> changed = new ArrayList<>();
        changed.add(node);
        if (node.getConnectedEdges() != null) changed.addAll(node.getConnectedEdges());
        if (node.getModel() != null) node.getModel().getChangeCore().change(ChangeCore.Change.TRANSFORMED, node.getLayer(), changed);
    }

    public static final class MoveState {
        final CEGraphNode<?> node;
        final float[] from, to;

        MoveState(CEGraphNode<?> node, float[] from, float[] to) {
            this.node = node;
            this.from = from;
            this.to = to;
        }
    }

    public static void perform(OperationManager.OP op, CEModel model, MoveState s) {
        switch (op) {
            case COMMIT -> OperationManager.execute(null, "Move Node", model, s);
            case DO, REDO -> move(s.node, s.to);
            case UNDO -> move(s.node, s.from);
        }
    }

    private static final C3DColor MOVE_COLOR = new C3DColor(0.2f, 0.4f, 0.9f);
    private static final float DISC_RADIUS = 5f;

    /** Draws a horizontal disc of DISC_RADIUS pixels at the point, lightened when selected. */
    static void disc(GL4 gl, C3DContext context, MatricesStack matrices, IImmutableState state, Vector3Df at, C3DColor color, boolean selected) {
        IImmutableState s = UI3DAbstractAffineHandle.calcColor(context.getRenderer(), color, 1f, true, selected, true, state);
        matrices.getMv().pushMatrix();
        matrices.getMv().translate(at.c[0], at.c[1], at.c[2]);
        matrices.getMv().rotate(90, 1, 0, 0);
        context.getQuadrics().drawCallDisk(gl, context, s, matrices.getMvCurrent(null), matrices.getProjCurrent(null), IRenderer.PolygonMode.FILL, 0,
                DISC_RADIUS * context.mapViewportToRenderScale(at, 1), 16, 1);
        matrices.getMv().popMatrix();
    }

    @Override
    public C3DNode getRenderNode() {
        return new C3DLeaf("CurveMoveHandle") {
            /** A disc of DISC_RADIUS pixels at the node (the draw call is recorded, as all drawing). */
            @Override
            protected void render(GL4 gl, C3DContext context, MatricesStack matrices, IImmutableState state) {
                float[] p = node.getPosition();
                disc(gl, context, matrices, state, new Vector3Df(p), MOVE_COLOR, selected);
            }

            @Override
            public C3DBoundingBox getLocalBoundingBox() {
                return new C3DBoundingBox(node.getPosition().clone());
            }
        };
    }
}
