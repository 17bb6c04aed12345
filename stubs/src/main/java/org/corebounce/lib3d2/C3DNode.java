// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import javax.media.opengl.GL4;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

/** A node of the render tree. Rendering is inert: nodes draw through the recording renderer only. */
public abstract class C3DNode {
    private final String name;
    private boolean disposed;

    protected C3DNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Bounds in the node's own coordinates, or null for a node that is never culled. */
    public abstract C3DBoundingBox getLocalBoundingBox();

    public abstract void draw(GL4 gl, C3DContext context, MatricesStack matrices, IImmutableState state);

    public final void dispose(GL4 gl) {
        if (!disposed) {
            disposed = true;
            disposeInternal(gl);
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    protected void disposeInternal(GL4 gl) {
    }
}
