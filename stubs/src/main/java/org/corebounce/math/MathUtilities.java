// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

public class MathUtilities {
    public static float max(float... values) {
        float r = Float.NEGATIVE_INFINITY;
        for (float v : values) r = Math.max(r, v);
        return r;
    }

    public static float clamp(float lo, float hi, float v) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
