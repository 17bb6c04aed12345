// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.units;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.RendererHelper.ParameterHelper;

/** Render buffers of the scene, the selection colour encoding and the shader colour uniforms. */
public class C3DBufferContentUnit {
    public enum Buffers {
        NV3D, WIREFRAME, LINES, DOUBLELINES, BLOCKS, POINTS;

        private static final Buffers[] VALUES = values();

        /** The shared values array; callers must not modify it. */
        public static Buffers[] valuesro() {
            return VALUES;
        }
    }

    public enum HighlightColor {
        NONE, SELECTION, SELECTION_LEAD, HOVER, CUSTOM;

        public int getInt() {
            return ordinal();
        }

        /** The packed selection-buffer value without a colour. */
        public float getFloat() {
            return packRgbColor(null, false, getInt());
        }
    }

    public static final int COLOR_MASK_UNHIGHLIGHTED = 1;
    public static final int COLOR_MASK_HIGHLIGHTED = 2;
    public static final int COLOR_MASK_ALL = COLOR_MASK_UNHIGHLIGHTED | COLOR_MASK_HIGHLIGHTED;

    /**
     * Packs a colour (5 bits per channel), the user-colour flag and the highlight (3 bits) into an
     * integer below 2^24, so that the float holds it exactly.
     */
    public static float packRgbColor(C3DColor color, boolean isUserColor, int highlight) {
        int rgb = 0;
        if (color != null)
            rgb = q(color.r) << 10 | q(color.g) << 5 | q(color.b);
        int v = (highlight & 7) << 16 | (isUserColor ? 1 : 0) << 15 | rgb;
        return v;
    }

    private static int q(float c) {
        return Math.max(0, Math.min(31, Math.round(c * 31)));
    }

    public static int unpackHighlight(float packed) {
        return ((int) packed >> 16) & 7;
    }

    /** Puts the context's selection, hover and (for wireframe) line colours into the uniforms. */
    public static void setShaderColors(C3DContext context, boolean wireframe, ParameterHelper params, IImmutableState state) {
        C3DColor sel = context.wireframeSelColor, hov = context.hoverColor;
        params.uniform4f("selectionColor", sel.r, sel.g, sel.b, sel.a);
        params.uniform4f("hoverColor", hov.r, hov.g, hov.b, hov.a);
        if (wireframe) {
            C3DColor w = context.wireframeColor;
            params.uniform4f("wireframeColor", w.r, w.g, w.b, w.a);
        }
    }

    public static void setColorMask(int mask, ParameterHelper params) {
        params.uniform1i("colorMask", mask);
    }
}
