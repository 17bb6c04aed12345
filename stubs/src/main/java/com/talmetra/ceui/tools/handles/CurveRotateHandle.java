// Stands in for the host application's curve handle tool handle; not part of the plug-in.
package com.talmetra.ceui.tools.handles;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.GraphUtilities;

import javax.media.opengl.GL4;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.lib3d2.ui3d.UI3DAbstractAffineHandle;
import org.corebounce.lib3d2.ui3d.UI3DAbstractHandle;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.UIVector;

/**
 * The curve handle of one edge end, drawn at the control point (node + handle * chord). Dragging
 * turns it toward the pointer in the horizontal plane, keeping its height; the end becomes FREE.
 */
public class CurveRotateHandle extends UI3DAbstractHandle {
    public static final C3DColor HANDLE_COLOR = new C3DColor(0.9f, 0.5f, 0.1f);

    private final GraphUtilities.DirectedEdge directed;
    private CEGraphEdge.CurveHandleState oldState;
    private Vector3Df oldHandle;

    public CurveRotateHandle(GraphUtilities.DirectedEdge directed) {
        this.directed = directed;
    }

    private CEGraphEdge<?> edge() {
        return directed.edge;
    }

    private float chord() {
        return new Vector3Df(edge().getNode0().getPosition()).distance(new Vector3Df(edge().getNode1().getPosition()));
    }

    /** The control point of this end. */
    public Vector3Df getControlPoint() {
        CEGraphNode<?> n = directed.getNode0();
        return edge().getCurveHandle(null, directed.forward).mulEq(chord()).add(new Vector3Df(n.getPosition()));
    }

    @Override
    public float intersects(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer, float epsilon) {
        float d = context.mapToViewport(getControlPoint()).getScreenPos().distanceSWT(pointer);
        return d <= epsilon ? d : Float.MAX_VALUE;
    }

    @Override
    public void begin(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer) {
        oldState = edge().getCurveHandleState(directed.forward);
        oldHandle = edge().getCurveHandle(null, directed.forward);
    }

    @Override
    public void drag(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer) {
        if (oldHandle == null) return;
        float chord = chord();
        if (chord == 0f) return;
        float[] n = directed.getNode0().getPosition();
        float y = n[1] + oldHandle.c[1] * chord;
        Vector3Df p = CurveMoveHandle.onPlane(context, pointer, y);
        if (p == null) return;
        Vector3Df h = new Vector3Df((p.c[0] - n[0]) / chord, oldHandle.c[1], (p.c[2] - n[2]) / chord);
        CurveHandleOperations.setHandle(edge(), directed.forward, CEGraphEdge.CurveHandleState.FREE, h);
        CurveHandleOperations.fireChanged(edge().getModel(), java.util.List.of(edge()));
        if (dispatcher != null) dispatcher.redraw();
    }

    @Override
    public void end(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer) {
        if (oldHandle == null) return;
        CurveHandleOperations.SetCurveHandleState state = new CurveHandleOperations.SetCurveHandleState(
                new GraphUtilities.DirectedEdge[] { directed }, new CEGraphEdge.CurveHandleState[] { oldState },
                new CEGraphEdge.CurveHandleState[] { edge().getCurveHandleState(directed.forward) }, new Vector3Df[] { oldHandle },
                new Vector3Df[] { edge().getCurveHandle(null, directed.forward) });
        oldHandle = null;
        perform(OperationManager.OP.COMMIT, edge().getModel(), state);
    }

    @Override
    public void cancel(C3DContext context, AbstractToolDispatcher<?> dispatcher) {
        if (oldHandle == null) return;
        CurveHandleOperations.setHandle(edge(), directed.forward, oldState, oldHandle);
        CurveHandleOperations.fireChanged(edge().getModel(), java.util.List.of(edge()));
        oldHandle = null;
    }

    public static void perform(OperationManager.OP op, CEModel model, CurveHandleOperations.SetCurveHandleState state) {
        switch (op) {
            case COMMIT -> OperationManager.execute(null, "Edit Curve Handle", model, state);
            case DO, REDO -> state.dodo(model);
            case UNDO -> state.undo(model);
        }
    }

    @Override
    public C3DNode getRenderNode() {
        return new C3DLeaf("CurveRotateHandle") {
            private final C3DVboBuilder line = new C3DVboBuilder();

            /** A line from the node to the control point and a disc there (the draw calls are recorded, as all drawing). */
            @Override
            protected void render(GL4 gl, C3DContext context, MatricesStack matrices, IImmutableState state) {
                Vector3Df cp = getControlPoint();
                line.beginUpdate();
                line.vertex(directed.getNode0().getPosition(), 0);
                line.vertex(cp.c, 0);
                line.endUpdateAndDraw(context, gl, UI3DAbstractAffineHandle.calcColor(context.getRenderer(), HANDLE_COLOR, 1f, true, selected, true, state),
                        matrices, GL4.GL_LINES);
                CurveMoveHandle.disc(gl, context, matrices, state, cp, HANDLE_COLOR, selected);
            }

            @Override
            protected void disposeInternal(GL4 gl) {
                line.dispose(gl);
            }

            @Override
            public C3DBoundingBox getLocalBoundingBox() {
                return new C3DBoundingBox(getControlPoint().c.clone());
            }
        };
    }
}
