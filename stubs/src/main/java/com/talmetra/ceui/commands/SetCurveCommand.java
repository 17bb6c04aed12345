// Stands in for the host application's curve state commands; not part of the plug-in.
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.ceui.algos.CurveAutoSmoothAttributes;
import com.talmetra.ceui.tools.handles.CurveHandleOperations;
import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Event;

/**
 * Sets curve handles of graph edge ends: straight, or smooth (a third of the edge length along the
 * direction between the two neighbours of a node joining exactly two edges). Selected edges change
 * at both ends, selected nodes at the ends of their edges that touch them.
 */
public abstract class SetCurveCommand extends CEAbstractCommand {
    private final boolean smooth;

    protected SetCurveCommand(boolean smooth) {
        this.smooth = smooth;
    }

    @Override
    protected void execute(Event event, CEModel model) {
        apply(model, model.getSelectionProvider().getSelectedObjects(), smooth, Float.NaN);
    }

    public static class SetCurveSmoothCommand extends SetCurveCommand {
        public SetCurveSmoothCommand() {
            super(true);
        }

        public static void execute(CEModel model, Object[] objects) {
            apply(model, objects, true, Float.NaN);
        }
    }

    public static class SetCurveStraightCommand extends SetCurveCommand {
        public SetCurveStraightCommand() {
            super(false);
        }

        public static void execute(CEModel model, Object[] objects) {
            apply(model, objects, false, Float.NaN);
        }
    }

    /** Smooths the ends at nodes where the graph turns by at most the angle of the settings. */
    public static class CurveAutoSmoothCommand extends CEAlgoCommand<CurveAutoSmoothAttributes, CurveAutoSmooth> {
        private final CurveAutoSmoothAttributes attributes = new CurveAutoSmoothAttributes();

        public CurveAutoSmoothCommand() {
            super(Mode.INTERACTIVE_MODAL);
        }

        @Override
        protected CurveAutoSmooth createAlgorithm() {
            return new CurveAutoSmooth();
        }

        @Override
        protected CurveAutoSmoothAttributes getInitialAttributes() {
            return attributes;
        }

        @Override
        protected CurveAutoSmoothAttributes getDefaultAttributes() {
            return new CurveAutoSmoothAttributes();
        }
    }

    public static class CurveAutoSmooth implements ICEAlgorithm<CurveAutoSmoothAttributes> {
        private CEModel model;
        private Object[] objects;
        private float maxAngle;

        @Override
        public void init(CEModel model) {
            this.model = model;
        }

        @Override
        public void loadParams(Collection<?> selection, CurveAutoSmoothAttributes attributes) {
            objects = selection.toArray();
            maxAngle = attributes.maxAngle;
        }

        @Override
        public void run(IProgressMonitor monitor) {
        }

        @Override
        public void finish() {
            apply(model, objects, true, maxAngle);
        }

        @Override
        public String getName() {
            return "Curves Auto Smooth";
        }

        @Override
        public void dispose() {
            objects = null;
        }
    }

    /** Applies the change as one undoable operation; maxAngle NaN means no angle limit. */
    static void apply(CEModel model, Object[] objects, boolean smooth, float maxAngle) {
        Map<CEGraphEdge<?>, boolean[]> ends = new LinkedHashMap<>();
        for (Object o : objects) {
            if (o instanceof Derivable d) o = d.getDerivableSource();
            if (o instanceof CEGraphEdge<?> e) ends.put(e, new boolean[] { true, true });
            else if (o instanceof CEGraphNode<?> n) {
                for (CEGraphEdge<?> e : edgesAt(n)) {
                    boolean[] b = ends.computeIfAbsent(e, k -> new boolean[2]);
                    if (e.getNode0() == n) b[0] = true;
                    if (e.getNode1() == n) b[1] = true;
                }
            } else if (o instanceof CEGraphLayer l) {
                for (Object n : l.getNodes())
                    for (CEGraphEdge<?> e : edgesAt((CEGraphNode<?>) n)) ends.put(e, new boolean[] { true, true });
            }
        }
        List<GraphUtilities.DirectedEdge> edges = new ArrayList<>();
        List<CEGraphEdge.CurveHandleState> oldStates = new ArrayList<>(), newStates = new ArrayList<>();
        List<Vector3Df> oldValues = new ArrayList<>(), newValues = new ArrayList<>();
        for (Map.Entry<CEGraphEdge<?>, boolean[]> en : ends.entrySet()) {
            CEGraphEdge<?> e = en.getKey();
            for (int end = 0; end < 2; end++) {
                if (!en.getValue()[end]) continue;
                boolean atNode0 = end == 0;
                Vector3Df handle = null;
                if (smooth) {
                    handle = smoothHandle(e, atNode0, maxAngle);
                    if (handle == null) continue;
                }
                edges.add(new GraphUtilities.DirectedEdge(e, atNode0));
                oldStates.add(e.getCurveHandleState(atNode0));
                oldValues.add(e.getCurveHandle(new Vector3Df(), atNode0));
                newStates.add(smooth ? CEGraphEdge.CurveHandleState.FREE : CEGraphEdge.CurveHandleState.STRAIGHT);
                newValues.add(smooth ? handle : e.getCurveHandle(new Vector3Df(), atNode0));
            }
        }
        if (edges.isEmpty()) return;
        CurveHandleOperations.SetCurveHandleState state = new CurveHandleOperations.SetCurveHandleState(
                edges.toArray(new GraphUtilities.DirectedEdge[0]), oldStates.toArray(new CEGraphEdge.CurveHandleState[0]),
                newStates.toArray(new CEGraphEdge.CurveHandleState[0]), oldValues.toArray(new Vector3Df[0]), newValues.toArray(new Vector3Df[0]));
        perform(OperationManager.OP.COMMIT, model, state, smooth ? "Set Curves Smooth" : "Set Curves Straight");
    }

    public static void perform(OperationManager.OP op, CEModel model, CurveHandleOperations.SetCurveHandleState state, String label) {
        switch (op) {
            case COMMIT -> OperationManager.execute(null, label, model, state, label);
            case DO, REDO -> state.dodo(model);
            case UNDO -> state.undo(model);
        }
    }

    private static List<CEGraphEdge<?>> edgesAt(CEGraphNode<?> n) {
        List<CEGraphEdge<?>> result = new ArrayList<>();
        List<?> connected = n.getConnectedEdges();
        if (connected != null)
            for (Object o : connected)
                if (o instanceof CEGraphEdge<?> e) result.add(e);
        return result;
    }

    /**
     * The relative handle of the edge end at a node joining exactly two edges: a third along the
     * direction from the other neighbour to this edge's far node; null elsewhere or when the turn
     * exceeds maxAngle degrees.
     */
    private static Vector3Df smoothHandle(CEGraphEdge<?> e, boolean atNode0, float maxAngle) {
        CEGraphNode<?> node = (CEGraphNode<?>) (atNode0 ? e.getNode0() : e.getNode1());
        CEGraphNode<?> far = (CEGraphNode<?>) (atNode0 ? e.getNode1() : e.getNode0());
        List<CEGraphEdge<?>> at = edgesAt(node);
        if (at.size() != 2) return null;
        CEGraphEdge<?> other = at.get(0) == e ? at.get(1) : at.get(0);
        CEGraphNode<?> before = (CEGraphNode<?>) (other.getNode0() == node ? other.getNode1() : other.getNode0());
        Vector3Df p = new Vector3Df(node.getPosition());
        Vector3Df in = p.sub(new Vector3Df(before.getPosition()));
        Vector3Df out = new Vector3Df(far.getPosition()).sub(p);
        if (in.length() == 0f || out.length() == 0f) return null;
        if (!Float.isNaN(maxAngle) && Math.toDegrees(in.angle(out)) > maxAngle) return null;
        Vector3Df dir = new Vector3Df(far.getPosition()).sub(new Vector3Df(before.getPosition()));
        if (dir.length() == 0f) return null;
        return dir.normalize().mul(1f / 3f, null);
    }
}
