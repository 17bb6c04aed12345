// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

public class LinearInterpolation {
    public static float interpolate(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Writes a + (b - a) * t into out (a new vector when null) and returns it. */
    public static Vector3Df interpolate(Vector3Df a, Vector3Df b, float t, Vector3Df out) {
        if (out == null) out = new Vector3Df();
        return out.set(interpolate(a.c[0], b.c[0], t), interpolate(a.c[1], b.c[1], t), interpolate(a.c[2], b.c[2], t));
    }
}
