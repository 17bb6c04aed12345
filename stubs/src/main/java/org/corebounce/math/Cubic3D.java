// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

/** A cubic Bezier curve in 3D, given by its four control points p[0..3], for t in [0, 1]. */
public class Cubic3D {
    public final Vector3Df[] p = {new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df()};

    public Cubic3D() {
    }

    public Cubic3D set(Vector3Df p0, Vector3Df c0, Vector3Df c1, Vector3Df p1) {
        p[0].set(p0); p[1].set(c0); p[2].set(c1); p[3].set(p1);
        return this;
    }

    private float coord(float t, int i) {
        float s = 1 - t;
        return s * s * s * p[0].c[i] + 3 * s * s * t * p[1].c[i] + 3 * s * t * t * p[2].c[i] + t * t * t * p[3].c[i];
    }

    public float[] eval(float t, float[] out) {
        if (out == null) out = new float[3];
        for (int i = 0; i < 3; i++) out[i] = coord(t, i);
        return out;
    }

    public Vector3Df eval(float t, Vector3Df out) {
        if (out == null) out = new Vector3Df();
        eval(t, out.c);
        return out;
    }

    /** The derivative d/dt at t. */
    public Vector3Df tangent(float t, Vector3Df out) {
        if (out == null) out = new Vector3Df();
        float s = 1 - t;
        for (int i = 0; i < 3; i++)
            out.c[i] = 3 * s * s * (p[1].c[i] - p[0].c[i]) + 6 * s * t * (p[2].c[i] - p[1].c[i]) + 3 * t * t * (p[3].c[i] - p[2].c[i]);
        return out;
    }

    /** The parameter in [0, 1] of the curve point closest to pos: a scan of steps samples, then a local refinement. */
    public float snap(Vector3Df pos, int steps) {
        steps = Math.max(steps, 2);
        Vector3Df q = new Vector3Df();
        float best = 0, bestD = Float.MAX_VALUE;
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            float d = eval(t, q).distance(pos);
            if (d < bestD) { bestD = d; best = t; }
        }
        float lo = Math.max(0, best - 1f / steps), hi = Math.min(1, best + 1f / steps);
        for (int i = 0; i < 40; i++) {
            float m0 = lo + (hi - lo) / 3, m1 = hi - (hi - lo) / 3;
            if (eval(m0, q).distance(pos) <= eval(m1, q).distance(pos)) hi = m1; else lo = m0;
        }
        float t = (lo + hi) / 2;
        return eval(t, q).distance(pos) <= bestD ? t : best;
    }

    /**
     * Splits the curve at the ascending parameters ts into ts.length + 1 pieces and returns, per piece, its two
     * handles (absolute vectors): start control point minus start, and end control point minus end.
     */
    public static Vector3Df[] split(Cubic3D cubic, float[] ts) {
        Vector3Df[] res = new Vector3Df[2 * (ts.length + 1)];
        Vector3Df d = new Vector3Df();
        for (int i = 0; i <= ts.length; i++) {
            float a = i == 0 ? 0 : ts[i - 1], b = i == ts.length ? 1 : ts[i];
            float f = (b - a) / 3;
            res[2 * i] = cubic.tangent(a, d).mul(f, null);
            res[2 * i + 1] = cubic.tangent(b, d).mul(-f, null);
        }
        return res;
    }
}
