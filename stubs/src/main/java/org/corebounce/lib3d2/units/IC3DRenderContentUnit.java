// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.units;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

/** A part of the scene drawn in the given render passes. */
public interface IC3DRenderContentUnit {
    enum RenderContent { OPAQUE, TRANSPARENT, WIREFRAME, ATTRIBUTES, OVERLAY }

    RenderContent[] getContents();

    /** Called once per frame before the passes; returns the state to use, or null for the given one. */
    IImmutableState initContent(GL4 gl, C3DContext context, MatricesStack matrices, IImmutableState state);

    void renderContent(RenderContent content, GL4 gl, C3DContext context, MatricesStack matrices, IImmutableState state);

    void dispose();
}
