// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.math.Vector3Df;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;

public abstract class UI3DAbstractAffineHandle extends UI3DAbstractHandle {
    /**
     * Visibility (0..1) of a flat handle seen along the view vector (from the handle towards the
     * camera): with isNormal the vector is the handle plane's normal and the alpha is |cos| of the
     * angle between them; otherwise the vector lies in the handle plane and the alpha is |sin|.
     */
    public static float getAlpha(Vector3Df view, Vector3Df vector, boolean isNormal) {
        float lv = view.length(), la = vector.length();
        if (lv == 0 || la == 0)
            return 0f;
        float cos = Math.min(1f, Math.abs(view.dot(vector)) / (lv * la));
        return isNormal ? cos : (float) Math.sqrt(1 - cos * cos);
    }

    /** The colour with the alpha applied (useAlpha), lightened towards white when selected and dimmed when not active. */
    public static C3DColor calcColor(C3DColor color, float alpha, boolean useAlpha, boolean selected, boolean active) {
        float r = color.r, g = color.g, b = color.b;
        if (selected) {
            r = (r + 1f) * 0.5f;
            g = (g + 1f) * 0.5f;
            b = (b + 1f) * 0.5f;
        }
        if (!active) {
            r *= 0.5f;
            g *= 0.5f;
            b *= 0.5f;
        }
        return new C3DColor(r, g, b, useAlpha ? Math.max(0f, Math.min(1f, alpha)) * color.a : color.a);
    }

    /** The state with calcColor's result as its current colour. */
    public static IImmutableState calcColor(IRenderer renderer, C3DColor color, float alpha, boolean useAlpha, boolean selected, boolean active,
            IImmutableState state) {
        IRenderer.State s = state instanceof IRenderer.State ? (IRenderer.State) state : new IRenderer.State();
        return s.with("color", calcColor(color, alpha, useAlpha, selected, active));
    }
}
