// Stands in for the host application's renderer; not part of the plug-in.
package com.esri.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

public class RendererHelper {
    public enum PolygonOffsetMode {
        LINES(-1f, -1f), FACES(1f, 1f);

        public final float factor, units;

        PolygonOffsetMode(float factor, float units) {
            this.factor = factor;
            this.units = units;
        }
    }

    /** Shader uniform values by name. */
    public static class ParameterHelper {
        private final Map<String, float[]> floats = new LinkedHashMap<>();
        private final Map<String, Integer> ints = new LinkedHashMap<>();

        public ParameterHelper() {
        }

        public ParameterHelper(ParameterHelper other) {
            floats.putAll(other.floats);
            ints.putAll(other.ints);
        }

        public ParameterHelper uniform1i(String name, int v) {
            ints.put(name, v);
            return this;
        }

        public ParameterHelper uniform1f(String name, float v) {
            floats.put(name, new float[] { v });
            return this;
        }

        public ParameterHelper uniform2f(String name, float x, float y) {
            floats.put(name, new float[] { x, y });
            return this;
        }

        public ParameterHelper uniform3f(String name, float x, float y, float z) {
            floats.put(name, new float[] { x, y, z });
            return this;
        }

        public ParameterHelper uniform4f(String name, float x, float y, float z, float w) {
            floats.put(name, new float[] { x, y, z, w });
            return this;
        }

        public Integer getInt(String name) {
            return ints.get(name);
        }

        public float[] getFloats(String name) {
            float[] v = floats.get(name);
            return v == null ? null : v.clone();
        }
    }
}
