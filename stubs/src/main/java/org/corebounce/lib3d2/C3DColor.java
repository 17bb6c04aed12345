// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.buffers.C3DVboBuilder;

public class C3DColor {
    public final float r, g, b, a;

    public C3DColor(float r, float g, float b) {
        this(r, g, b, 1f);
    }

    public C3DColor(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /** Sets this colour (with alpha) as the current colour of the builder. */
    public void bakeColor(C3DVboBuilder builder) {
        builder.color(r, g, b, a);
    }

    /** Sets this colour, opaque, as the current colour of the builder. */
    public void bakeColor3(C3DVboBuilder builder) {
        builder.color(r, g, b, 1f);
    }

    /** Packs r, g, b (0..255 each) into the low 24 bits. */
    public int toRGB() {
        return (Math.round(r * 255) & 0xff) << 16 | (Math.round(g * 255) & 0xff) << 8 | (Math.round(b * 255) & 0xff);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof C3DColor && ((C3DColor) o).r == r && ((C3DColor) o).g == g && ((C3DColor) o).b == b && ((C3DColor) o).a == a;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(r) * 31 * 31 * 31 + Float.hashCode(g) * 31 * 31 + Float.hashCode(b) * 31 + Float.hashCode(a);
    }

    @Override
    public String toString() {
        return "C3DColor(" + r + ", " + g + ", " + b + ", " + a + ")";
    }
}
