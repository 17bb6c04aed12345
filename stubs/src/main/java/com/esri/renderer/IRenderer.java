// Stands in for the host application's renderer; not part of the plug-in.
package com.esri.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.lib3d2.buffers.C3DBufferObjects;
import org.corebounce.lib3d2.misc.C3DGLSLProgram;

import com.esri.renderer.RendererHelper.ParameterHelper;

/** GL renderer with immutable render states. */
public interface IRenderer {
    enum Mode { M_SHADED, M_TEXTURED, M_WIREFRAME }

    enum BlendFunc { ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }

    enum DepthFunc { LESS, LEQUAL, EQUAL, ALWAYS }

    enum PolygonMode { FILL, LINE, POINT }

    interface IImmutableState {
        Object get(String key);
    }

    IImmutableState setBlendOn(IImmutableState state, BlendFunc src, BlendFunc dst);

    IImmutableState setProgram(IImmutableState state, C3DGLSLProgram program);

    IImmutableState setUniforms(IImmutableState state, ParameterHelper parameters);

    IImmutableState setDepthFunc(IImmutableState state, DepthFunc func);

    IImmutableState setDepthMask(IImmutableState state, boolean on);

    IImmutableState setPolygonOffsetOn(IImmutableState state, float factor, float units);

    Mode getUiMode(IImmutableState state);

    void drawCallArrays(IImmutableState state, double[] modelView, double[] projection, int mode, int first, int count);

    /** A state as a map of settings; each change makes a new state. */
    final class State implements IImmutableState {
        private final Map<String, Object> values;

        public State() {
            this(Collections.emptyMap());
        }

        private State(Map<String, Object> values) {
            this.values = values;
        }

        public State with(String key, Object value) {
            Map<String, Object> m = new HashMap<>(values);
            m.put(key, value);
            return new State(Collections.unmodifiableMap(m));
        }

        @Override
        public Object get(String key) {
            return values.get(key);
        }
    }

    /** Renderer without GL: it builds the states and records each draw call (inert). */
    class Recording implements IRenderer {
        public static final class DrawCall {
            public final IImmutableState state;
            public final int mode, first, count;
            /** x, y, z of each drawn vertex (from the bound buffers or the "vertices" of the state), or null. */
            public final float[] vertices;
            /** The selection buffer value of each drawn vertex, or null. */
            public final float[] sel;

            DrawCall(IImmutableState state, int mode, int first, int count) {
                this.state = state;
                this.mode = mode;
                this.first = first;
                this.count = count;
                Object b = state == null ? null : state.get("buffers");
                float[] v = null, s = null;
                if (b instanceof C3DBufferObjects bo) {
                    C3DBufferObjects.C3DBufferObject pos = bo.getBufferObject(C3DBufferObjects.Type.NORMAL3F_VERTEX3F);
                    int stride = 6, offset = 3;
                    if (pos == null) {
                        pos = bo.getBufferObject(C3DBufferObjects.Type.VERTEX);
                        stride = 3;
                        offset = 0;
                    }
                    v = pos == null ? null : slice(pos.getData(), stride, offset, 3, first, count);
                    C3DBufferObjects.C3DBufferObject selection = bo.getBufferObject(C3DBufferObjects.Type.SEL);
                    s = selection == null ? null : slice(selection.getData(), 1, 0, 1, first, count);
                } else if (state != null && state.get("vertices") instanceof float[] f) {
                    v = slice(f, 3, 0, 3, first, count);
                }
                vertices = v;
                sel = s;
            }

            private static float[] slice(float[] data, int stride, int offset, int size, int first, int count) {
                int n = Math.max(0, Math.min(count, data.length / stride - first));
                float[] out = new float[n * size];
                for (int i = 0; i < n; i++)
                    System.arraycopy(data, (first + i) * stride + offset, out, i * size, size);
                return out;
            }
        }

        public static final int MAX_CALLS = 100000;

        private final List<DrawCall> calls = new ArrayList<>();
        private Mode uiMode = Mode.M_SHADED;

        private static State of(IImmutableState s) {
            return s instanceof State ? (State) s : new State();
        }

        public void setUiMode(Mode mode) {
            uiMode = mode;
        }

        /** The draw calls since the last clear (at most MAX_CALLS; older ones are dropped). */
        public List<DrawCall> getDrawCalls() {
            return calls;
        }

        public void clearDrawCalls() {
            calls.clear();
        }

        @Override
        public IImmutableState setBlendOn(IImmutableState state, BlendFunc src, BlendFunc dst) {
            return of(state).with("blend", new BlendFunc[] { src, dst });
        }

        @Override
        public IImmutableState setProgram(IImmutableState state, C3DGLSLProgram program) {
            return of(state).with("program", program);
        }

        @Override
        public IImmutableState setUniforms(IImmutableState state, ParameterHelper parameters) {
            return of(state).with("uniforms", new ParameterHelper(parameters));
        }

        @Override
        public IImmutableState setDepthFunc(IImmutableState state, DepthFunc func) {
            return of(state).with("depthFunc", func);
        }

        @Override
        public IImmutableState setDepthMask(IImmutableState state, boolean on) {
            return of(state).with("depthMask", on);
        }

        @Override
        public IImmutableState setPolygonOffsetOn(IImmutableState state, float factor, float units) {
            return of(state).with("polygonOffset", new float[] { factor, units });
        }

        @Override
        public Mode getUiMode(IImmutableState state) {
            Object m = state == null ? null : state.get("uiMode");
            return m instanceof Mode ? (Mode) m : uiMode;
        }

        @Override
        public void drawCallArrays(IImmutableState state, double[] modelView, double[] projection, int mode, int first, int count) {
            if (calls.size() >= MAX_CALLS)
                calls.clear();
            calls.add(new DrawCall(state, mode, first, count));
        }
    }
}
