// Stands in for the host application's alignment algorithm; not part of the plug-in.
package com.talmetra.ceui.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.operations.OperationManager;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Aligns objects to the terrain. GRAPH: every node of the selected nodes, edges and graph layers
 * is moved vertically to the elevation of the visible terrain layers below it plus the offset
 * (elevation 0 where no terrain covers it). One undoable operation.
 */
public class Align implements ICEAlgorithm<CEAbstractAlgoAttributes> {
    public enum EAlignType {
        GRAPH
    }

    /** Node height changes in world units, applied and reverted in place. */
    public static final class AlignState {
        final Map<CEGraphNode<?>, Float> deltas = new LinkedHashMap<>();

        void apply(CEModel model, int sign) {
            Map<Object, List<Object>> byLayer = new LinkedHashMap<>();
            for (Map.Entry<CEGraphNode<?>, Float> e : deltas.entrySet()) {
                CEGraphNode<?> node = e.getKey();
                float[] p = node.getPosition();
                p[1] += sign * e.getValue();
                node.updateVertices(p, 0);
                byLayer.computeIfAbsent(node.getLayer(), k -> new ArrayList<>()).add(node);
            }
            for (Map.Entry<Object, List<Object>> e : byLayer.entrySet())
                model.getChangeCore().change(ChangeCore.Change.TRANSFORMED, e.getKey(), e.getValue());
        }
    }

    private final EAlignType type;
    private CEModel model;
    private final List<CEGraphNode<?>> nodes = new ArrayList<>();
    private float offset;
    private AlignState state;

    public Align(EAlignType type) {
        this.type = type;
    }

    @Override
    public void init(CEModel model) {
        this.model = model;
    }

    @Override
    public void loadParams(Collection<?> selection, CEAbstractAlgoAttributes attributes) {
        nodes.clear();
        offset = attributes instanceof GraphAlignAttributes g ? g.offset : 0f;
        for (Object o : selection) {
            if (o instanceof Derivable d) o = d.getDerivableSource();
            if (o instanceof CEGraphNode<?> n) addNode(n);
            else if (o instanceof CEGraphEdge<?> e) {
                addNode((CEGraphNode<?>) e.getNode0());
                addNode((CEGraphNode<?>) e.getNode1());
            } else if (o instanceof CEGraphLayer l) {
                for (Object n : l.getNodes()) addNode((CEGraphNode<?>) n);
            }
        }
    }

    private void addNode(CEGraphNode<?> n) {
        if (n != null && !nodes.contains(n)) nodes.add(n);
    }

    @Override
    public void run(IProgressMonitor monitor) {
        monitor.beginTask(getName(), nodes.size());
        state = new AlignState();
        List<CEAttributeLayer> terrains = new ArrayList<>();
        for (CELayer l : model.getLayers())
            if (l.isVisible() && l instanceof CEAttributeLayer a) terrains.add(a);
        for (CEGraphNode<?> n : nodes) {
            if (monitor.isCanceled()) break;
            float[] p = n.getPosition();
            float target = elevation(terrains, p[0], p[2]) + offset;
            float delta = target - (float) model.getOrigin().render2wcY(p[1]);
            if (delta != 0f) state.deltas.put(n, delta);
            monitor.worked(1);
        }
        monitor.done();
    }

    /** The highest elevation of the layers covering (x, z); else that of the nearest layer at its edge; else 0. */
    static float elevation(List<CEAttributeLayer> terrains, float x, float z) {
        float best = -Float.MAX_VALUE, bestDist = Float.MAX_VALUE;
        CEAttributeLayer closest = null;
        float[] xz = new float[2];
        for (CEAttributeLayer l : terrains) {
            CEAttribute attr = l.getFunctionAttribute();
            xz[0] = x;
            xz[1] = z;
            attr.clampXZ(xz);
            float dx = x - xz[0], dz = z - xz[1];
            if (dx == 0 && dz == 0) {
                Double h = attr.getFloatAttribute("elevation", l, xz[0], xz[1]);
                if (h != null) best = Math.max(best, h.floatValue());
            } else if (dx * dx + dz * dz < bestDist) {
                bestDist = dx * dx + dz * dz;
                closest = l;
            }
        }
        if (best == -Float.MAX_VALUE && closest != null) {
            xz[0] = x;
            xz[1] = z;
            closest.getFunctionAttribute().clampXZ(xz);
            Double h = closest.getFunctionAttribute().getFloatAttribute("elevation", closest, xz[0], xz[1]);
            if (h != null) best = h.floatValue();
        }
        return best == -Float.MAX_VALUE ? 0f : best;
    }

    @Override
    public void finish() {
        if (state != null && !state.deltas.isEmpty()) execute(OperationManager.OP.COMMIT, model, state);
    }

    public static void execute(OperationManager.OP op, CEModel model, AlignState state) {
        switch (op) {
            case COMMIT -> OperationManager.execute(null, "Align Graph", model, state);
            case DO, REDO -> state.apply(model, 1);
            case UNDO -> state.apply(model, -1);
        }
    }

    @Override
    public String getName() {
        return "Align " + type.name().charAt(0) + type.name().substring(1).toLowerCase();
    }

    @Override
    public void dispose() {
        nodes.clear();
        state = null;
    }
}
