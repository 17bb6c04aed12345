// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import javax.media.opengl.GL4;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

/** A render-tree node without children that draws itself in render(). */
public abstract class C3DLeaf extends C3DNode {
    protected C3DLeaf(String name) {
        super(name);
    }

    @Override
    public void draw(GL4 gl, C3DContext context, MatricesStack matrices, IImmutableState state) {
        if (!isDisposed())
            render(gl, context, matrices, state);
    }

    protected abstract void render(GL4 gl, C3DContext context, MatricesStack matrices, IImmutableState state);
}
