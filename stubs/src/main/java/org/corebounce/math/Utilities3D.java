// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

public class Utilities3D {
    /** Transforms the point in[off..off+2] by the column-major 4x4 matrix m (with the homogeneous divide) into out. */
    public static void applyMatrix(float[] m, float[] in, int off, float[] out) {
        float x = in[off], y = in[off + 1], z = in[off + 2];
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        if (w == 0) w = 1;
        float ox = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
        float oy = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
        float oz = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
        out[0] = ox; out[1] = oy; out[2] = oz;
    }
}
