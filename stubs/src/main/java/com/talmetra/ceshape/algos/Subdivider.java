// Stands in for the host application's shape library; not part of the plug-in.
package com.talmetra.ceshape.algos;

import com.talmetra.ceshape.algos.Subdivision.Poly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Recursive, offset and no subdivision: RECURSIVE halves a lot across its longest (or, for
 * FORCE_STREET_ACCESS, its longest street) edge until it is at most LOT_AREA_MAX; OFFSET first cuts
 * a ring of depth OFFSET_WIDTH along the streets and keeps the rest as an inner lot; SKELETON puts a
 * row of lots about LOT_MIN_WIDTH wide and LOT_MIN_WIDTH * SHALLOW_LOT_FRAC deep along every edge,
 * reaching towards the block centre, the middle being an inner lot; NONE keeps the block.
 */
public class Subdivider implements ISubdivider {
    private final SubdivisionAttributes attrs;

    public Subdivider(SubdivisionAttributes attrs) {
        this.attrs = attrs;
    }

    @Override
    public List<SubdivisionResult> subdivide(float[] vertices, float[] streetWidths) {
        if (vertices == null || vertices.length < 9) return null;
        SubdivisionAttributes.SubdivisionType type = attrs.getSubdivisionMethod();
        Poly block = Subdivision.block(vertices);
        if (block.area() < 1e-2f) return null;
        Random rnd = new Random(attrs.SEED);
        List<Poly> lots = new ArrayList<>();
        if (type == SubdivisionAttributes.SubdivisionType.OFFSET) {
            float sign = Math.signum(Subdivision.signedArea(block.v));
            float w = Math.max(0, attrs.OFFSET_WIDTH);
            Poly rest = block;
            for (int i = 0; i < block.size() && rest.size() >= 3; i++) {
                int j = (i + 1) % block.size();
                float ex = block.v[3 * j] - block.v[3 * i], ez = block.v[3 * j + 2] - block.v[3 * i + 2];
                float l = (float) Math.hypot(ex, ez);
                if (l < 1e-6f) continue;
                // inward normal: left of the edge for a counter-clockwise block
                float nx = sign * ez / l, nz = -sign * ex / l;
                float c = nx * block.v[3 * i] + nz * block.v[3 * i + 2] + w;
                Poly ring = Subdivision.clip(rest, -nx, -nz, -c);
                rest = Subdivision.clip(rest, nx, nz, c);
                if (ring.size() >= 3 && ring.area() > 1e-2f) {
                    if (attrs.SUBDIVISION_RECURSIVE) split(ring, rnd, 0, lots);
                    else lots.add(ring);
                }
            }
            if (rest.size() >= 3 && rest.area() > 1e-2f) {
                // the inner rest faces no street
                int[] none = new int[rest.size()];
                Arrays.fill(none, -1);
                lots.add(new Poly(rest.v, none));
            }
        } else if (type == SubdivisionAttributes.SubdivisionType.SKELETON) {
            skeleton(block, rnd, lots);
        } else if (type == SubdivisionAttributes.SubdivisionType.RECURSIVE) {
            split(block, rnd, 0, lots);
        } else {
            lots.add(block);
        }
        return Subdivision.finish(lots, vertices, attrs);
    }

    /** Splits p across the direction u (unit) near its middle; null when a part would be too small. */
    private Poly[] cut(Poly p, float ux, float uz, Random rnd) {
        float[] ext = Subdivision.extent(p, ux, uz);
        float span = ext[1] - ext[0];
        if (span < 2 * attrs.LOT_MIN_WIDTH) return null;
        float t = ext[0] + span * (0.5f + (rnd.nextFloat() - 0.5f) * 0.5f * Math.max(0, Math.min(1, attrs.IRREGULARITY)));
        Poly a = Subdivision.clip(p, ux, uz, t), b = Subdivision.clip(p, -ux, -uz, -t);
        if (a.size() < 3 || b.size() < 3 || a.area() < attrs.LOT_AREA_MIN || b.area() < attrs.LOT_AREA_MIN) return null;
        return new Poly[] { a, b };
    }

    private void split(Poly p, Random rnd, int depth, List<Poly> out) {
        if (p.area() <= attrs.LOT_AREA_MAX || depth > 24) {
            out.add(p);
            return;
        }
        boolean street = rnd.nextFloat() < attrs.FORCE_STREET_ACCESS;
        int best = -1;
        float bestLen = -1;
        for (int i = 0; i < p.size(); i++) {
            if (street && p.e[i] < 0) continue;
            int j = (i + 1) % p.size();
            float l = (float) Math.hypot(p.v[3 * j] - p.v[3 * i], p.v[3 * j + 2] - p.v[3 * i + 2]);
            if (l > bestLen) {
                bestLen = l;
                best = i;
            }
        }
        if (best < 0 || bestLen < 1e-6f) {
            out.add(p);
            return;
        }
        int j = (best + 1) % p.size();
        float ux = (p.v[3 * j] - p.v[3 * best]) / bestLen, uz = (p.v[3 * j + 2] - p.v[3 * best + 2]) / bestLen;
        Poly[] parts = cut(p, ux, uz, rnd);
        if (parts == null) parts = cut(p, -uz, ux, rnd);
        if (parts == null) {
            out.add(p);
            return;
        }
        split(parts[0], rnd, depth + 1, out);
        split(parts[1], rnd, depth + 1, out);
    }

    private void skeleton(Poly b, Random rnd, List<Poly> out) {
        int n = b.size();
        // area centroid (vertex mean for a degenerate polygon), mean height
        float cx = 0, cy = 0, cz = 0;
        double ax = 0, az = 0, a2 = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double c = b.v[3 * i] * b.v[3 * j + 2] - b.v[3 * j] * b.v[3 * i + 2];
            a2 += c;
            ax += (b.v[3 * i] + b.v[3 * j]) * c;
            az += (b.v[3 * i + 2] + b.v[3 * j + 2]) * c;
            cx += b.v[3 * i] / n;
            cy += b.v[3 * i + 1] / n;
            cz += b.v[3 * i + 2] / n;
        }
        if (Math.abs(a2) > 1e-6) {
            cx = (float) (ax / (3 * a2));
            cz = (float) (az / (3 * a2));
        }
        // distance from the centre to the nearest edge line decides how far the rows can reach
        float rho = Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ex = b.v[3 * j] - b.v[3 * i], ez = b.v[3 * j + 2] - b.v[3 * i + 2];
            float l = (float) Math.hypot(ex, ez);
            if (l > 1e-6f) rho = Math.min(rho, Math.abs((cx - b.v[3 * i]) * ez - (cz - b.v[3 * i + 2]) * ex) / l);
        }
        float width = Math.max(1, attrs.LOT_MIN_WIDTH), depth = width * Math.max(0, attrs.SHALLOW_LOT_FRAC);
        float s = rho > 1e-6f && rho < Float.MAX_VALUE ? Math.max(0, (rho - depth) / rho) : 0;
        float[] in = new float[3 * n];
        for (int i = 0; i < n; i++) {
            in[3 * i] = cx + (b.v[3 * i] - cx) * s;
            in[3 * i + 1] = cy + (b.v[3 * i + 1] - cy) * s;
            in[3 * i + 2] = cz + (b.v[3 * i + 2] - cz) * s;
        }
        // the lots follow each other along the perimeter, about width apart
        float[] cum = new float[n + 1];
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            cum[i + 1] = cum[i] + (float) Math.hypot(b.v[3 * j] - b.v[3 * i], b.v[3 * j + 2] - b.v[3 * i + 2]);
        }
        float total = cum[n];
        int parts = Math.max(1, (int) (total / width));
        float irr = Math.max(0, Math.min(1, attrs.IRREGULARITY));
        float[] ts = new float[parts + 1];
        for (int p = 1; p < parts; p++) ts[p] = total * (p + (rnd.nextFloat() - 0.5f) * 0.5f * irr) / parts;
        ts[parts] = total;
        for (int p = 0; p < parts; p++) {
            List<float[]> outer = new ArrayList<>(), inner = new ArrayList<>();
            List<Integer> labels = new ArrayList<>();
            int i0 = edgeAt(cum, ts[p]), i1 = edgeAt(cum, ts[p + 1]);
            outer.add(point(b.v, cum, i0, ts[p]));
            inner.add(s > 0 ? point(in, cum, i0, ts[p]) : new float[] { cx, cy, cz });
            labels.add(b.e[i0]);
            for (int i = i0 + 1; i <= i1; i++) {
                outer.add(new float[] { b.v[3 * (i % n)], b.v[3 * (i % n) + 1], b.v[3 * (i % n) + 2] });
                if (s > 0) inner.add(new float[] { in[3 * (i % n)], in[3 * (i % n) + 1], in[3 * (i % n) + 2] });
                labels.add(b.e[i % n]);
            }
            outer.add(point(b.v, cum, i1, ts[p + 1]));
            if (s > 0) inner.add(point(in, cum, i1, ts[p + 1]));
            // outer chain forwards (edges on the block), then the inner chain backwards (cuts)
            int m = outer.size() + inner.size();
            float[] v = new float[3 * m];
            int[] e = new int[m];
            Arrays.fill(e, -1);
            int k = 0;
            for (int q = 0; q < outer.size(); q++, k++) {
                System.arraycopy(outer.get(q), 0, v, 3 * k, 3);
                if (q < labels.size()) e[k] = labels.get(q);
            }
            for (int q = inner.size() - 1; q >= 0; q--, k++) System.arraycopy(inner.get(q), 0, v, 3 * k, 3);
            out.add(new Poly(v, e));
        }
        if (s > 0) {
            int[] e = new int[n];
            Arrays.fill(e, -1);
            out.add(new Poly(in, e));
        }
    }

    /** Index of the edge that holds perimeter position t. */
    private static int edgeAt(float[] cum, float t) {
        int n = cum.length - 1;
        for (int i = 0; i < n; i++)
            if (t < cum[i + 1]) return i;
        return n - 1;
    }

    /** Point at perimeter position t on edge i of the polygon v (with the perimeter of the block). */
    private static float[] point(float[] v, float[] cum, int i, float t) {
        int n = cum.length - 1, j = (i + 1) % n;
        float len = cum[i + 1] - cum[i], f = len > 1e-9f ? Math.max(0, Math.min(1, (t - cum[i]) / len)) : 0;
        return new float[] { v[3 * i] + (v[3 * j] - v[3 * i]) * f, v[3 * i + 1] + (v[3 * j + 1] - v[3 * i + 1]) * f,
                v[3 * i + 2] + (v[3 * j + 2] - v[3 * i + 2]) * f };
    }
}
