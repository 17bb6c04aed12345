// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

/** Also holds planes as (a, b, c, d) with a*x + b*y + c*z + d = 0. */
public class Vector4Df {
    public final float[] c = new float[4];

    public Vector4Df set(float x, float y, float z, float w) {
        c[0] = x; c[1] = y; c[2] = z; c[3] = w;
        return this;
    }
}
