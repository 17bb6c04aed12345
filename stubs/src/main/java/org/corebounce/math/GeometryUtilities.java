// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

public class GeometryUtilities {
    public static float distance2D(float x0, float y0, float x1, float y1) {
        float dx = x1 - x0, dy = y1 - y0;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static float distance3DSq(float[] a, float[] b) {
        float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /** Writes the point of segment a-b closest to p into out (a new vector when null; may be p) and returns it. */
    public static Vector3Df closestPointOnSegment(Vector3Df a, Vector3Df b, Vector3Df p, Vector3Df out) {
        Vector3Df d = b.sub(a);
        float l2 = d.lengthSquared();
        float t = l2 > 0 ? Math.max(0, Math.min(1, p.sub(a).dot(d) / l2)) : 0;
        return LinearInterpolation.interpolate(a, b, t, out);
    }
}
