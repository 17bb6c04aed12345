// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

public class OverlapUtilities {
    /** Whether the segment p0-p1 overlaps the axis-aligned box given by its center and half sizes. */
    public static boolean lineBox3D(float[] center, float[] half, float[] p0, float[] p1) {
        float t0 = 0, t1 = 1;
        for (int i = 0; i < 3; i++) {
            float lo = center[i] - half[i], hi = center[i] + half[i], d = p1[i] - p0[i];
            if (d == 0) {
                if (p0[i] < lo || p0[i] > hi) return false;
                continue;
            }
            float a = (lo - p0[i]) / d, b = (hi - p0[i]) / d;
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
            if (t0 > t1) return false;
        }
        return true;
    }
}
