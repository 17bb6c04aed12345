// Stands in for the host application's street geometry engine; not part of the plug-in.
package com.talmetra.geometry.streets.transitions;

import com.talmetra.geometry.streets.Connector;

import org.corebounce.math.Cubic3D;
import org.corebounce.math.Vector3Df;

/** Cubic and vector helpers of the street geometry engine. y is up; streets lie in the x/z plane. */
public final class TransitionUtilities {
    public static final int MAX_NUM_POINTS = 128;
    /** Object attributes that transitions write on the node shapes. */
    public static final String[] GENERATED_ATTRIBS = { "valency" };
    /** Start rules the engine assigns by default. */
    public static final String[] DEFAULT_START_RULES = { "Street", "Sidewalk", "Crossing", "Junction", "Freeway",
            "Roundabout", "RoundaboutIsland", "Joint", "CulDeSac" };

    private TransitionUtilities() {
    }

    public static Vector3Df[] allocateVec(int n) {
        Vector3Df[] r = new Vector3Df[n];
        for (int i = 0; i < n; i++) r[i] = new Vector3Df();
        return r;
    }

    public static Vector3Df[] allocateVec256() {
        return allocateVec(256);
    }

    /** out = s * a + b */
    public static Vector3Df mad(float s, Vector3Df a, Vector3Df b, Vector3Df out) {
        return out.set(s * a.c[0] + b.c[0], s * a.c[1] + b.c[1], s * a.c[2] + b.c[2]);
    }

    /** Replaces v by its left normal in the x/z plane (up x v), scaled to length s. */
    public static Vector3Df normalAndScale(Vector3Df v, float s) {
        float x = v.c[0], z = v.c[2];
        float len = (float) Math.hypot(x, z);
        if (len < 1e-12f) return v.set(0, 0, 0);
        return v.set(z / len * s, 0, -x / len * s);
    }

    /**
     * Turns handles stored relative to the 2D distance of their end points into absolute handles;
     * a zero handle becomes the straight third of the chord.
     */
    public static void adaptHandlesRelative(Vector3Df p0, Vector3Df h0, Vector3Df p1, Vector3Df h1, Vector3Df out0, Vector3Df out1) {
        float dx = p1.c[0] - p0.c[0], dy = p1.c[1] - p0.c[1], dz = p1.c[2] - p0.c[2];
        float d = (float) Math.hypot(dx, dz);
        float a0 = h0.c[0], b0 = h0.c[1], c0 = h0.c[2];
        float a1 = h1.c[0], b1 = h1.c[1], c1 = h1.c[2];
        if (a0 * a0 + b0 * b0 + c0 * c0 < 1e-12f) out0.set(dx / 3, dy / 3, dz / 3);
        else out0.set(a0 * d, b0 * d, c0 * d);
        if (a1 * a1 + b1 * b1 + c1 * c1 < 1e-12f) out1.set(-dx / 3, -dy / 3, -dz / 3);
        else out1.set(a1 * d, b1 * d, c1 * d);
    }

    /** Sets out to the cubic from p0 to p1 with absolute handles t0 (at p0) and t1 (at p1). */
    public static void cubic(Vector3Df p0, Vector3Df t0, Vector3Df p1, Vector3Df t1, Cubic3D out) {
        out.set(new Vector3Df(p0), new Vector3Df(p0).add(t0), new Vector3Df(p1).add(t1), new Vector3Df(p1));
    }

    /** Samples n points (n >= 2) evenly in the parameter of the cubic. */
    public static void cubic(Cubic3D cubic, int n, Vector3Df[] out) {
        for (int i = 0; i < n; i++) cubic.eval(n == 1 ? 0 : i / (float) (n - 1), out[i]);
    }

    /**
     * Number of samples needed for the cubic at the given precision (0..1): 2 for a straight cubic,
     * more the more it turns; -1 when the cubic is degenerate.
     */
    public static int compNumPoints(Vector3Df p0, Vector3Df t0, Vector3Df p1, Vector3Df t1, float precision) {
        float[] a = p0.c, b = p1.c;
        float cx = b[0] - a[0], cy = b[1] - a[1], cz = b[2] - a[2];
        float chord = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (!(chord > 1e-6f) || Float.isNaN(t0.c[0] + t0.c[1] + t0.c[2] + t1.c[0] + t1.c[1] + t1.c[2])) return -1;
        float turn = angle(t0.c[0], t0.c[1], t0.c[2], cx, cy, cz) + angle(-t1.c[0], -t1.c[1], -t1.c[2], cx, cy, cz);
        if (turn < 1e-3f) return 2;
        float p = Math.max(0, Math.min(1, precision));
        float step = 0.5f - 0.45f * p;
        return Math.min(MAX_NUM_POINTS, 3 + (int) Math.ceil(turn / step));
    }

    private static float angle(float x0, float y0, float z0, float x1, float y1, float z1) {
        float l0 = (float) Math.sqrt(x0 * x0 + y0 * y0 + z0 * z0), l1 = (float) Math.sqrt(x1 * x1 + y1 * y1 + z1 * z1);
        if (l0 < 1e-9f || l1 < 1e-9f) return 0;
        double c = (x0 * x1 + y0 * y1 + z0 * z1) / (l0 * l1);
        return (float) Math.acos(Math.max(-1, Math.min(1, c)));
    }

    /** A straight cubic from a to b. */
    public static Connector.StreetCubic createTrivialCenterCubic(float[] a, float[] b) {
        Vector3Df p0 = new Vector3Df(a), p1 = new Vector3Df(b);
        Vector3Df t0 = new Vector3Df((b[0] - a[0]) / 3, (b[1] - a[1]) / 3, (b[2] - a[2]) / 3);
        Vector3Df t1 = new Vector3Df(-t0.c[0], -t0.c[1], -t0.c[2]);
        return new Connector.StreetCubic(p0, t0, p1, t1, 0);
    }

    /** Point of the Bezier with control points c0..c3 at t, into out[off..off+2]. */
    public static void bezier(float[] c0, float[] c1, float[] c2, float[] c3, float t, float[] out, int off) {
        float s = 1 - t, b0 = s * s * s, b1 = 3 * s * s * t, b2 = 3 * s * t * t, b3 = t * t * t;
        for (int i = 0; i < 3; i++) out[off + i] = b0 * c0[i] + b1 * c1[i] + b2 * c2[i] + b3 * c3[i];
    }

    /** Unit tangent (x/z plane) of the same Bezier at t, into out[0], out[1] as (x, z). */
    public static void bezierTangentXZ(float[] c0, float[] c1, float[] c2, float[] c3, float t, float[] out) {
        float s = 1 - t;
        float x = 3 * s * s * (c1[0] - c0[0]) + 6 * s * t * (c2[0] - c1[0]) + 3 * t * t * (c3[0] - c2[0]);
        float z = 3 * s * s * (c1[2] - c0[2]) + 6 * s * t * (c2[2] - c1[2]) + 3 * t * t * (c3[2] - c2[2]);
        float len = (float) Math.hypot(x, z);
        if (len < 1e-9f) {
            x = c3[0] - c0[0];
            z = c3[2] - c0[2];
            len = (float) Math.hypot(x, z);
        }
        out[0] = len < 1e-9f ? 1 : x / len;
        out[1] = len < 1e-9f ? 0 : z / len;
    }

    /** Reverses the flat xyz polygon in place when its face normal points down (-y). */
    public static float[] faceUp(float[] v) {
        int n = v.length / 3;
        double ny = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            ny += v[3 * i + 2] * v[3 * j] - v[3 * i] * v[3 * j + 2];
        }
        if (ny < 0) {
            for (int i = 0, j = n - 1; i < j; i++, j--) {
                for (int k = 0; k < 3; k++) {
                    float t = v[3 * i + k];
                    v[3 * i + k] = v[3 * j + k];
                    v[3 * j + k] = t;
                }
            }
        }
        return v;
    }

    /** Absolute area of the flat xyz polygon projected to the x/z plane. */
    public static float areaXZ(float[] v) {
        int n = v.length / 3;
        double a = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            a += v[3 * i + 2] * v[3 * j] - v[3 * i] * v[3 * j + 2];
        }
        return (float) Math.abs(a / 2);
    }
}
