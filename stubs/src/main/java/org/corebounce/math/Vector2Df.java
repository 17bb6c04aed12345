// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

public class Vector2Df {
    public final float[] c = new float[2];

    public Vector2Df(float x, float y) {
        c[0] = x; c[1] = y;
    }

    public float x() { return c[0]; }

    public float y() { return c[1]; }

    public float distanceSquared(Vector2Df v) {
        float dx = c[0] - v.c[0], dy = c[1] - v.c[1];
        return dx * dx + dy * dy;
    }
}
