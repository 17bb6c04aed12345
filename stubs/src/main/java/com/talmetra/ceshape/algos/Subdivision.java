// Stands in for the host application's shape library; not part of the plug-in.
package com.talmetra.ceshape.algos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Polygon operations shared by the subdividers; polygons are flat xyz arrays in the x/z plane (y up). */
public final class Subdivision {
    /** How the heights of a lot are set: kept per vertex, or levelled to the lowest, highest or mean height. */
    public enum ELotElevation { UNEVEN, EVEN_MIN, EVEN_MAX, EVEN_AVERAGE }

    private Subdivision() {
    }

    /** A polygon with the block edge each of its edges lies on (-1 for cuts). */
    static final class Poly {
        final float[] v;
        final int[] e;

        Poly(float[] v, int[] e) {
            this.v = v;
            this.e = e;
        }

        int size() {
            return e.length;
        }

        float area() {
            return Math.abs(signedArea(v));
        }
    }

    /** Twice the area with the sign of the face normal's y (positive: counter-clockwise seen from above). */
    static float signedArea(float[] v) {
        int n = v.length / 3;
        double a = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            a += v[3 * i + 2] * v[3 * j] - v[3 * i] * v[3 * j + 2];
        }
        return (float) (a / 2);
    }

    static Poly block(float[] vertices) {
        int n = vertices.length / 3;
        int[] e = new int[n];
        for (int i = 0; i < n; i++) e[i] = i;
        return new Poly(Arrays.copyOf(vertices, 3 * n), e);
    }

    /** The part of p where nx*x + nz*z >= c; edges along the cut get label -1. */
    static Poly clip(Poly p, float nx, float nz, float c) {
        int n = p.size();
        float[] out = new float[6 * n];
        int[] lab = new int[2 * n];
        int m = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float fi = nx * p.v[3 * i] + nz * p.v[3 * i + 2] - c, fj = nx * p.v[3 * j] + nz * p.v[3 * j + 2] - c;
            if (fi >= 0) {
                System.arraycopy(p.v, 3 * i, out, 3 * m, 3);
                lab[m++] = p.e[i];
                if (fj < 0) {
                    lerp(p.v, i, j, fi / (fi - fj), out, m);
                    lab[m++] = -1;
                }
            } else if (fj >= 0) {
                lerp(p.v, i, j, fi / (fi - fj), out, m);
                lab[m++] = p.e[i];
            }
        }
        return new Poly(Arrays.copyOf(out, 3 * m), Arrays.copyOf(lab, m));
    }

    private static void lerp(float[] v, int i, int j, float t, float[] out, int m) {
        for (int k = 0; k < 3; k++) out[3 * m + k] = v[3 * i + k] + (v[3 * j + k] - v[3 * i + k]) * t;
    }

    /** Extent of p along the unit direction (ux, uz): {min, max}. */
    static float[] extent(Poly p, float ux, float uz) {
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (int i = 0; i < p.size(); i++) {
            float d = ux * p.v[3 * i] + uz * p.v[3 * i + 2];
            lo = Math.min(lo, d);
            hi = Math.max(hi, d);
        }
        return new float[] { lo, hi };
    }

    /** Interior angle in degrees at each vertex of the block. */
    static float[] interiorAngles(float[] v) {
        int n = v.length / 3;
        float sign = Math.signum(signedArea(v));
        float[] r = new float[n];
        for (int i = 0; i < n; i++) {
            int h = (i + n - 1) % n, j = (i + 1) % n;
            float ax = v[3 * h] - v[3 * i], az = v[3 * h + 2] - v[3 * i + 2];
            float bx = v[3 * j] - v[3 * i], bz = v[3 * j + 2] - v[3 * i + 2];
            double ang = Math.toDegrees(Math.abs(Math.atan2(ax * bz - az * bx, ax * bx + az * bz)));
            // a left turn (interior on the left when the polygon is counter-clockwise) is convex
            float e1x = -ax, e1z = -az;
            boolean convex = (bx * e1z - bz * e1x) * sign > 0;
            r[i] = (float) (convex ? ang : 360 - ang);
        }
        return r;
    }

    /** Turns polygons into lots: drops slivers, sets the lot type and levels the heights. */
    static List<SubdivisionResult> finish(List<Poly> lots, float[] block, SubdivisionAttributes a) {
        float[] angles = interiorAngles(block);
        List<SubdivisionResult> res = new ArrayList<>();
        for (Poly p : lots) {
            p = withoutDuplicates(p);
            if (p.size() < 3 || p.area() < 1e-2f) continue;
            float[] v = p.v.clone();
            int[] e = p.e.clone();
            if (signedArea(v) < 0) {
                // counter-clockwise seen from above; edge i now runs from the old vertex i+1 backwards
                int n = e.length;
                float[] w = new float[v.length];
                int[] f = new int[n];
                for (int i = 0; i < n; i++) {
                    System.arraycopy(v, 3 * (n - 1 - i), w, 3 * i, 3);
                    f[i] = e[(2 * n - 2 - i) % n];
                }
                v = w;
                e = f;
            }
            boolean street = false, corner = false;
            for (int x : e) street |= x >= 0;
            for (int i = 0; i < e.length && street; i++) {
                for (int b = 0; b < angles.length; b++) {
                    if (angles[b] < a.CORNER_ANGLE_MAX && Math.abs(v[3 * i] - block[3 * b]) < 1e-3f
                            && Math.abs(v[3 * i + 2] - block[3 * b + 2]) < 1e-3f) corner = true;
                }
            }
            level(v, a.LOT_ELEVATION);
            res.add(new SubdivisionResult(v, e, !street ? SubdivisionResult.Type.Inner
                    : corner ? SubdivisionResult.Type.Corner : SubdivisionResult.Type.Border, a.CORNER_ALIGNMENT));
        }
        return res;
    }

    /** Drops vertices that repeat the one before them (with the empty edge between them). */
    private static Poly withoutDuplicates(Poly p) {
        int n = p.size(), m = 0;
        float[] v = new float[3 * n];
        int[] e = new int[n];
        for (int i = 0; i < n; i++) {
            if (m > 0 && Math.abs(p.v[3 * i] - v[3 * (m - 1)]) < 1e-4f && Math.abs(p.v[3 * i + 1] - v[3 * (m - 1) + 1]) < 1e-4f
                    && Math.abs(p.v[3 * i + 2] - v[3 * (m - 1) + 2]) < 1e-4f) {
                e[m - 1] = p.e[i];
                continue;
            }
            System.arraycopy(p.v, 3 * i, v, 3 * m, 3);
            e[m++] = p.e[i];
        }
        while (m > 1 && Math.abs(v[0] - v[3 * (m - 1)]) < 1e-4f && Math.abs(v[1] - v[3 * (m - 1) + 1]) < 1e-4f
                && Math.abs(v[2] - v[3 * (m - 1) + 2]) < 1e-4f)
            m--;
        return new Poly(Arrays.copyOf(v, 3 * m), Arrays.copyOf(e, m));
    }

    private static void level(float[] v, ELotElevation el) {
        if (el == null || el == ELotElevation.UNEVEN) return;
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE, sum = 0;
        int n = v.length / 3;
        for (int i = 0; i < n; i++) {
            lo = Math.min(lo, v[3 * i + 1]);
            hi = Math.max(hi, v[3 * i + 1]);
            sum += v[3 * i + 1];
        }
        float y = el == ELotElevation.EVEN_MIN ? lo : el == ELotElevation.EVEN_MAX ? hi : sum / n;
        for (int i = 0; i < n; i++) v[3 * i + 1] = y;
    }
}
