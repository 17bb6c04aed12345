// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.units;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

/** The render units of one view; frames run the units' passes (drawing itself is inert). */
public class C3DRenderCore {
    private final List<IC3DRenderContentUnit> units = new ArrayList<>();

    public void insert(IC3DRenderContentUnit unit) {
        if (!units.contains(unit))
            units.add(unit);
    }

    public void remove(IC3DRenderContentUnit unit) {
        if (units.remove(unit))
            unit.dispose();
    }

    public List<IC3DRenderContentUnit> getUnits() {
        return new ArrayList<>(units);
    }

    /** Runs initContent and then every pass of every unit for one frame. */
    public void renderFrame(GL4 gl, C3DContext context, MatricesStack matrices, IImmutableState state) {
        context.getRenderer().clearDrawCalls();
        for (IC3DRenderContentUnit u : getUnits()) {
            IImmutableState s = u.initContent(gl, context, matrices, state);
            for (IC3DRenderContentUnit.RenderContent c : u.getContents())
                u.renderContent(c, gl, context, matrices, s == null ? state : s);
        }
        context.selectionChanged = false;
        context.getVisibleObjects().clearChanged();
    }

    public void dispose() {
        for (IC3DRenderContentUnit u : getUnits())
            remove(u);
    }
}
