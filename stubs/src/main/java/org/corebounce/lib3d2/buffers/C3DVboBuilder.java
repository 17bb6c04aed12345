// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.buffers;

import java.util.Arrays;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

/** Immediate-mode geometry builder. Drawing is inert: the vertices are recorded and draw calls counted. */
public class C3DVboBuilder {
    public enum RuntimeTriangulation { NONE, QUADS, POLYGON }

    private float[] vertices = new float[0];
    private float[] colors = new float[0];
    private int count;
    private final float[] color = { 1, 1, 1, 1 };
    private RuntimeTriangulation triangulation = RuntimeTriangulation.NONE;
    private int drawCalls, lastMode = -1;
    private boolean disposed;

    public void beginUpdate() {
        count = 0;
        triangulation = RuntimeTriangulation.NONE;
    }

    public void endUpdate() {
    }

    public void setRuntimeTriangulation(RuntimeTriangulation t) {
        triangulation = t;
    }

    public RuntimeTriangulation getRuntimeTriangulation() {
        return triangulation;
    }

    public void color(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    public void vertex(float x, float y, float z) {
        if (3 * count + 3 > vertices.length) {
            vertices = Arrays.copyOf(vertices, Math.max(24, vertices.length * 2));
            colors = Arrays.copyOf(colors, vertices.length / 3 * 4);
        }
        vertices[3 * count] = x;
        vertices[3 * count + 1] = y;
        vertices[3 * count + 2] = z;
        System.arraycopy(color, 0, colors, 4 * count, 4);
        count++;
    }

    public void vertex(float[] v, int offset) {
        vertex(v[offset], v[offset + 1], v[offset + 2]);
    }

    public int getVertexCount() {
        return count;
    }

    public float[] getVertices() {
        return Arrays.copyOf(vertices, 3 * count);
    }

    public float[] getColors() {
        return Arrays.copyOf(colors, 4 * count);
    }

    /** Hands the vertices to the context's renderer (state key "vertices"). */
    public void draw(GL4 gl, C3DContext context, IImmutableState state, double[] modelView, double[] projection, int mode) {
        drawCalls++;
        lastMode = mode;
        if (context != null && count > 0)
            context.getRenderer().drawCallArrays((state instanceof IRenderer.State s ? s : new IRenderer.State()).with("vertices", getVertices()),
                    modelView, projection, mode, 0, count);
    }

    public void endUpdateAndDraw(C3DContext context, GL4 gl, IImmutableState state, MatricesStack matrices, int mode) {
        endUpdate();
        draw(gl, context, state, null, null, mode);
    }

    public int getDrawCallCount() {
        return drawCalls;
    }

    public int getLastMode() {
        return lastMode;
    }

    public void dispose(GL4 gl) {
        disposed = true;
        count = 0;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
