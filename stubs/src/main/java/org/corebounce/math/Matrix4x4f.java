// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

/** Row-major 4x4 matrix, m[row * 4 + col]; vectors are columns. */
public class Matrix4x4f {
    public final float[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /** Sets this to the right-handed rotation by rad about the axis (x, y, z). */
    public Matrix4x4f setRotate(double rad, float x, float y, float z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        double ax = x / l, ay = y / l, az = z / l, s = Math.sin(rad), c = Math.cos(rad), t = 1 - c;
        double[] r = {
            t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
            t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
            0, 0, 0, 1};
        for (int i = 0; i < 16; i++) m[i] = (float) r[i];
        return this;
    }

    /** out = upper 3x3 of this times in (out may be in or null) and returns out. */
    public Vector3Df multiply3v(Vector3Df in, Vector3Df out) {
        float x = in.c[0], y = in.c[1], z = in.c[2];
        if (out == null) out = new Vector3Df();
        return out.set(m[0] * x + m[1] * y + m[2] * z, m[4] * x + m[5] * y + m[6] * z, m[8] * x + m[9] * y + m[10] * z);
    }

    public Vector3Df getRowVec(int row) {
        return new Vector3Df(m[row * 4], m[row * 4 + 1], m[row * 4 + 2]);
    }
}
