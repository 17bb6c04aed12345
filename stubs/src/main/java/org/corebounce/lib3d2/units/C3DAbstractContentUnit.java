// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.units;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

public abstract class C3DAbstractContentUnit implements IC3DRenderContentUnit {
    private final C3DRenderCore core;
    private final String name;
    private final RenderContent[] contents;

    protected C3DAbstractContentUnit(C3DRenderCore core, String name, RenderContent... contents) {
        this.core = core;
        this.name = name;
        this.contents = contents.clone();
    }

    public C3DRenderCore getCore() {
        return core;
    }

    public String getName() {
        return name;
    }

    @Override
    public RenderContent[] getContents() {
        return contents.clone();
    }

    @Override
    public IImmutableState initContent(GL4 gl, C3DContext context, MatricesStack matrices, IImmutableState state) {
        return null;
    }

    @Override
    public void dispose() {
    }
}
