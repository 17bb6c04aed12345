// Stands in for the host application's curve handle operations; not part of the plug-in.
package com.talmetra.ceui.tools.handles;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.GraphUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.math.Cubic3D;
import org.corebounce.math.Vector3Df;

/** Curve handles are stored per edge end, relative to the edge length. */
public final class CurveHandleOperations {
    private CurveHandleOperations() {
    }

    /**
     * Gives the two halves of an edge split at parameter t of its cubic the handles of the two
     * pieces of the cubic; halves of an edge straight at both ends stay straight.
     */
    public static void setSplitCurveHandles(Cubic3D cubic, float t, CEGraphEdge<?> old, CEGraphEdge<?> first, CEGraphEdge<?> second) {
        if (old.getCurveHandleState(true) == CEGraphEdge.CurveHandleState.STRAIGHT
                && old.getCurveHandleState(false) == CEGraphEdge.CurveHandleState.STRAIGHT)
            return;
        Vector3Df[] h = Cubic3D.split(cubic, new float[] { t });
        setHandles(first, h[0], h[1]);
        setHandles(second, h[2], h[3]);
    }

    private static void setHandles(CEGraphEdge<?> edge, Vector3Df start, Vector3Df end) {
        float len = edge.length();
        if (len == 0f) return;
        start.mulEq(1f / len);
        end.mulEq(1f / len);
        if (start.lengthSquared() > 0.01f) edge.setCurveHandleFree(start, true);
        if (end.lengthSquared() > 0.01f) edge.setCurveHandleFree(end, false);
    }

    /** Sets one handle of an edge to a state; a FREE handle takes the value. */
    static void setHandle(CEGraphEdge<?> edge, boolean atNode0, CEGraphEdge.CurveHandleState state, Vector3Df value) {
        if (state == CEGraphEdge.CurveHandleState.FREE) edge.setCurveHandleFree(new Vector3Df(value), atNode0);
        else edge.setCurveHandleState(CEGraphEdge.CurveHandleState.STRAIGHT, atNode0);
    }

    static void fireChanged(CEModel model, List<CEGraphEdge<?>> edges) {
        if (model == null) return;
        Map<Object, List<Object>> byLayer = new LinkedHashMap<>();
        for (CEGraphEdge<?> e : edges) byLayer.computeIfAbsent(e.getLayer(), k -> new ArrayList<>()).add(e);
        for (Map.Entry<Object, List<Object>> e : byLayer.entrySet())
            model.getChangeCore().change(ChangeCore.Change.TRANSFORMED, e.getKey(), e.getValue());
    }

    /** Old and new handle states and values of directed edge ends (forward = the end at node 0). */
    public static class SetCurveHandleState {
        private final GraphUtilities.DirectedEdge[] edges;
        private final CEGraphEdge.CurveHandleState[] oldStates, newStates;
        private final Vector3Df[] oldValues, newValues;

        public SetCurveHandleState(GraphUtilities.DirectedEdge[] edges, CEGraphEdge.CurveHandleState[] oldStates,
                CEGraphEdge.CurveHandleState[] newStates, Vector3Df[] oldValues, Vector3Df[] newValues) {
            this.edges = edges;
            this.oldStates = oldStates;
            this.newStates = newStates;
            this.oldValues = oldValues;
            this.newValues = newValues;
        }

        public GraphUtilities.DirectedEdge[] getEdges() {
            return edges;
        }

        public void dodoNoUpdate(CEModel model) {
            set(newStates, newValues);
        }

        public void dodo(CEModel model) {
            fireChanged(model, set(newStates, newValues));
        }

        public void undo(CEModel model) {
            fireChanged(model, set(oldStates, oldValues));
        }

        private List<CEGraphEdge<?>> set(CEGraphEdge.CurveHandleState[] states, Vector3Df[] values) {
            List<CEGraphEdge<?>> changed = new ArrayList<>();
            for (int i = 0; i < edges.length; i++) {
                CEGraphEdge<?> e = (CEGraphEdge<?>) edges[i].edge;
                setHandle(e, edges[i].forward, states[i], values[i]);
                if (!changed.contains(e)) changed.add(e);
            }
            return changed;
        }
    }
}
