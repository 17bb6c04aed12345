// Stands in for the host application's terrain operations; not part of the plug-in.
package com.talmetra.ceattribute;

import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CEModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Terrain alignment as flat patches: each patch sets the elevation of a terrain layer inside an
 * XZ rectangle. Applied patches are kept per layer; the latest one containing a point wins.
 */
public final class TerrainOperations {
    public record Patch(float minX, float minZ, float maxX, float maxZ, float elevation) {
        boolean contains(float x, float z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    private static final Map<CEAttributeLayer<?>, List<Patch>> APPLIED = new WeakHashMap<>();

    private TerrainOperations() {
    }

    /** The aligned elevation at (x, z) on the layer, or null where no alignment applies. */
    public static synchronized Double getAlignedElevation(CEAttributeLayer<?> layer, float x, float z) {
        List<Patch> patches = APPLIED.get(layer);
        if (patches != null) {
            for (int i = patches.size() - 1; i >= 0; i--) {
                if (patches.get(i).contains(x, z)) return (double) patches.get(i).elevation();
            }
        }
        return null;
    }

    /** The patches computed for a set of terrain layers; dodo applies them, undo takes them back. */
    public static class TerrainState {
        private final List<CEAttributeLayer<?>> layers;
        private final List<Patch> patches;

        public TerrainState(List<CEAttributeLayer<?>> layers, List<Patch> patches) {
            this.layers = layers;
            this.patches = patches;
        }

        public void dodo(CEModel model) {
            synchronized (TerrainOperations.class) {
                for (CEAttributeLayer<?> l : layers) APPLIED.computeIfAbsent(l, k -> new ArrayList<>()).addAll(patches);
            }
        }

        public void undo(CEModel model) {
            synchronized (TerrainOperations.class) {
                for (CEAttributeLayer<?> l : layers) {
                    List<Patch> p = APPLIED.get(l);
                    if (p != null) p.removeAll(patches);
                }
            }
        }
    }
}
