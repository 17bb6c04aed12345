// Stands in for the host application's shape operations; not part of the plug-in.
package com.talmetra.ceshape;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.StreetWidthUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;

public final class ShapeOperations {
    private ShapeOperations() {
    }

    /**
     * Makes each given edge the first edge of its face: the face's vertex (and texture) indices are
     * rotated so that the face starts at the edge's start vertex, and the shape's per-edge street
     * widths are rotated with them. undo rotates back.
     */
    public static class SetFirstEdgeState {
        private final CEModel model;
        private final List<Edge> edges = new ArrayList<>();
        private final List<Rotation> done = new ArrayList<>();

        private static final class Rotation {
            C3DBufferGeometry geometry;
            CEGeometry owner;
            int first, count, shift;
        }

        public SetFirstEdgeState(CEModel model, Set<Edge> firstEdges) {
            this.model = model;
            edges.addAll(firstEdges);
        }

        public void dodo() {
            done.clear();
            List<Object> changed = new ArrayList<>();
            for (Edge e : edges) {
                if (e.getIndex() == 0) continue;
                Rotation r = new Rotation();
                r.geometry = e.getGeometry();
                r.count = e.getFace().getEdgeCount();
                // faces are numbered over all face rows; a face's vertices follow those of the faces before it
                int f = e.getFaceIndex(), n = 0;
                for (int[] row : r.geometry.getFaces())
                    for (int c : row) {
                        if (n++ < f) r.first += c;
                    }
                r.shift = e.getIndex();
                r.owner = owner(r.geometry);
                rotate(r, r.shift);
                done.add(r);
                if (r.owner != null && !changed.contains(r.owner)) changed.add(r.owner);
            }
            notifyChanged(changed);
        }

        public void undo() {
            List<Object> changed = new ArrayList<>();
            for (int i = done.size() - 1; i >= 0; i--) {
                Rotation r = done.get(i);
                rotate(r, r.count - r.shift);
                if (r.owner != null && !changed.contains(r.owner)) changed.add(r.owner);
            }
            done.clear();
            notifyChanged(changed);
        }

        private void rotate(Rotation r, int shift) {
            for (int[] idx : r.geometry.getIndices())
                if (idx != null && idx.length >= r.first + r.count) rotateLeft(idx, r.first, r.count, shift);
            if (r.owner == null) return;
            CEObjectAttributeMap map = model.getAttributeMap();
            CEObjectAttributeMap probe = new CEObjectAttributeMap();
            StreetWidthUtils.addStreetWidthNoUpdate(r.owner, 0, 0, probe);
            Set<String> names = new HashSet<>();
            probe.getNames(r.owner.getUUID(), r.owner.getSubObjId(), names);
            for (String name : names) {
                Object v = map.get(r.owner, name);
                if (!(v instanceof double[]) || ((double[]) v).length == 0) continue;
                double[] w = ((double[]) v).clone();
                int total = Math.max(w.length, r.first + r.count);
                double[] full = new double[total];
                Arrays.fill(full, Double.NaN);
                System.arraycopy(w, 0, full, 0, w.length);
                double[] part = Arrays.copyOfRange(full, r.first, r.first + r.count);
                for (int k = 0; k < r.count; k++) full[r.first + k] = part[(k + shift) % r.count];
                StreetWidthUtils.removeStreetWidthsNoUpdate(r.owner, map);
                for (int k = 0; k < full.length; k++)
                    if (!Double.isNaN(full[k])) StreetWidthUtils.addStreetWidthNoUpdate(r.owner, k, (float) full[k], map);
            }
        }

        private static void rotateLeft(int[] a, int first, int count, int shift) {
            int[] part = Arrays.copyOfRange(a, first, first + count);
            for (int k = 0; k < count; k++) a[first + k] = part[(k + shift) % count];
        }

        /** The shape of the model whose geometry this is. */
        private CEGeometry owner(C3DBufferGeometry g) {
            if (model == null) return null;
            for (CELayer l : model.getLayers())
                for (ICELayerObject o : l.getLayerObjects(false))
                    if (o instanceof CEGeometry && ((CEGeometry) o).getGeometry() == g) return (CEGeometry) o;
            return null;
        }

        private void notifyChanged(List<Object> changed) {
            if (model == null || changed.isEmpty()) return;
            for (Object o : changed)
                model.getChangeCore().change(ChangeCore.Change.TRANSFORMED, ((CEGeometry) o).getLayer(), o);
        }
    }
}
