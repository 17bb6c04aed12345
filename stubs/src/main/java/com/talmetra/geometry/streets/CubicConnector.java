// Stands in for the host application's street geometry engine; not part of the plug-in.
package com.talmetra.geometry.streets;

import com.talmetra.geometry.streets.transitions.ITransition;
import com.talmetra.geometry.streets.transitions.ITransition.Connection;
import com.talmetra.geometry.streets.transitions.ITransition.ConnectionType;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.C3DMaterialUtilities.C3DSimpleMaterial;
import org.corebounce.math.Vector3Df;

/**
 * Connects the cuts of a segment at its two transitions with a cubic centre line and builds the
 * street and sidewalk strips along it from the lateral positions of the cut points.
 */
public class CubicConnector extends Connector {

    /**
     * Start (p0) and end (p1) of the centre cubic: the graph-line points of the street cuts at both
     * ends. The relative handles h0, h1 are kept. False when a cut is missing or the cuts overlap.
     */
    public static boolean compCenterCubicStart(Connection sc0, Connection lc0, Connection rc0, Connection sc1, Connection lc1,
            Connection rc1, Vector3Df h0, Vector3Df h1, Vector3Df p0, Vector3Df p1) {
        if (sc0 == null || sc1 == null || lc0 == null || rc0 == null || lc1 == null || rc1 == null) return false;
        p0.set(sc0.center);
        p1.set(sc1.center);
        float cx = p1.c[0] - p0.c[0], cz = p1.c[2] - p0.c[2];
        // the cut at the far end must lie ahead of the near cut, seen from both ends
        if (cx * sc0.dir.c[0] + cz * sc0.dir.c[2] <= 1e-4f) return false;
        if (-cx * sc1.dir.c[0] - cz * sc1.dir.c[2] <= 1e-4f) return false;
        return !Float.isNaN(h0.c[0] + h0.c[1] + h0.c[2] + h1.c[0] + h1.c[1] + h1.c[2]);
    }

    /** Lateral position of p to the left of the direction dir at the point o (x/z plane). */
    private static float lateral(Vector3Df p, Vector3Df o, Vector3Df dir) {
        return (p.c[0] - o.c[0]) * dir.c[2] - (p.c[2] - o.c[2]) * dir.c[0];
    }

    private static final class Ends {
        Connection s0, l0, r0, s1, l1, r1;
        final Vector3Df p0 = new Vector3Df(), h0 = new Vector3Df(), p1 = new Vector3Df(), h1 = new Vector3Df();

        boolean init(ITransition t0, ITransition t1, int c0, int c1, float precision) {
            if (t0 == null || t1 == null || c0 < 0 || c1 < 0) return false;
            s0 = t0.getConnection(c0, ConnectionType.STREET, precision);
            l0 = t0.getConnection(c0, ConnectionType.SIDEWALK_LEFT, precision);
            r0 = t0.getConnection(c0, ConnectionType.SIDEWALK_RIGHT, precision);
            s1 = t1.getConnection(c1, ConnectionType.STREET, precision);
            l1 = t1.getConnection(c1, ConnectionType.SIDEWALK_LEFT, precision);
            r1 = t1.getConnection(c1, ConnectionType.SIDEWALK_RIGHT, precision);
            h0.set(t0.getCurveHandle(c0));
            h1.set(t1.getCurveHandle(c1));
            if (!compCenterCubicStart(s0, l0, r0, s1, l1, r1, h0, h1, p0, p1)) return false;
            TransitionUtilities.adaptHandlesRelative(p0, h0, p1, h1, h0, h1);
            return true;
        }

        /**
         * Laterals (left of travel from end 0 to end 1) of a border at both ends: at end 1 the
         * transition looks the other way, so its left and right swap sides.
         */
        float[] lat(Vector3Df at0, Vector3Df at1) {
            return new float[] { lateral(at0, s0.center, s0.dir), -lateral(at1, s1.center, s1.dir) };
        }

        /** Samples the border at lateral lat (interpolated from end 0 to end 1) into m points. */
        float[] border(float[] lat, int m, float[] ends0, float[] ends1) {
            float[] c0 = p0.c, c1 = p0.add(h0).c, c2 = p1.add(h1).c, c3 = p1.c;
            float[] out = new float[3 * m], tan = new float[2];
            for (int i = 0; i < m; i++) {
                float t = i / (float) (m - 1);
                TransitionUtilities.bezier(c0, c1, c2, c3, t, out, 3 * i);
                TransitionUtilities.bezierTangentXZ(c0, c1, c2, c3, t, tan);
                float l = lat[0] + (lat[1] - lat[0]) * t;
                out[3 * i] += tan[1] * l;
                out[3 * i + 2] -= tan[0] * l;
            }
            // the ends sit exactly on the cut points of the transitions
            System.arraycopy(ends0, 0, out, 0, 3);
            System.arraycopy(ends1, 0, out, 3 * (m - 1), 3);
            return out;
        }
    }

    private static int numPoints(Ends e, float precision) {
        int m = TransitionUtilities.compNumPoints(e.p0, e.h0, e.p1, e.h1, precision);
        return m < 2 ? 2 : m;
    }

    /** Strip between the borders a (left) and b (right), both running from end 0 to end 1; null if empty. */
    private static C3DGeometry strip(float[] a, float[] b, float u0, float u1) {
        int m = a.length / 3;
        float width = 0;
        for (int i = 0; i < m; i++)
            width = Math.max(width, (float) Math.hypot(a[3 * i] - b[3 * i], a[3 * i + 2] - b[3 * i + 2]));
        if (width < 1e-3f) return null;
        float[] v = new float[6 * m], uv = new float[4 * m];
        int[] idx = new int[2 * m];
        // counter-clockwise seen from above: along the right border, back along the left border
        for (int i = 0; i < m; i++) {
            float u = u0 + (u1 - u0) * i / (m - 1);
            System.arraycopy(b, 3 * i, v, 3 * i, 3);
            System.arraycopy(a, 3 * (m - 1 - i), v, 3 * (m + i), 3);
            uv[2 * i] = u;
            uv[2 * i + 1] = 0;
            uv[2 * (m + i)] = u0 + (u1 - u0) * (m - 1 - i) / (m - 1);
            uv[2 * (m + i) + 1] = 1;
        }
        for (int i = 0; i < 2 * m; i++) idx[i] = i;
        return new C3DGeometry(v, idx, new int[] { 2 * m }, uv, idx.clone(), new C3DSimpleMaterial(null, false));
    }

    @Override
    public Result create(ConnectorParams params) {
        Result res = new Result();
        Ends e = new Ends();
        if (!e.init(params.entry.transition, params.exit.transition, params.entry.connection, params.exit.connection, params.precision))
            return res;
        res.valid = true;
        res.centerCubic = new StreetCubic(e.p0, e.h0, e.p1, e.h1, params.precision);
        Vector3Df q0 = e.s0.left.add(e.s0.right).mulEq(0.5f), q1 = e.s1.left.add(e.s1.right).mulEq(0.5f);
        res.offsetCubic = new StreetCubic(q0, e.h0, q1, e.h1, params.precision);
        if (params.mode == ConnectorParams.StreetMode.OFFSET_CUBIC_ONLY) return res;

        int m = numPoints(e, params.precision);
        // left of travel at end 0 is the transition's left; at end 1 it is that transition's right
        float[] streetL = e.border(e.lat(e.s0.left, e.s1.right), m, e.s0.left.c, e.s1.right.c);
        float[] streetR = e.border(e.lat(e.s0.right, e.s1.left), m, e.s0.right.c, e.s1.left.c);
        float[] walkL = e.border(e.lat(e.l0.left, e.r1.right), m, e.l0.left.c, e.r1.right.c);
        float[] walkR = e.border(e.lat(e.r0.right, e.l1.left), m, e.r0.right.c, e.l1.left.c);
        float[] u0 = params.geom.u0, u1 = params.geom.u1;
        res.street = strip(streetL, streetR, u0[0], u1[0]);
        res.sidewalkLeft = strip(walkL, streetL, u0[1], u1[1]);
        res.sidewalkRight = strip(streetR, walkR, u0[2], u1[2]);
        return res;
    }

    @Override
    public int getContour(ITransition t0, ITransition t1, int c0, int c1, float precision, FloatList out) {
        Ends e = new Ends();
        if (!e.init(t0, t1, c0, c1, precision)) {
            // overlapping cuts: the border is the straight line between the two cut points
            if (t0 == null || t1 == null || c0 < 0 || c1 < 0) return 0;
            out.addAll(t0.getConnection(c0, ConnectionType.SIDEWALK_LEFT, precision).left.c);
            out.addAll(t1.getConnection(c1, ConnectionType.SIDEWALK_RIGHT, precision).right.c);
            return 2;
        }
        int m = numPoints(e, precision);
        out.addAll(e.border(e.lat(e.l0.left, e.r1.right), m, e.l0.left.c, e.r1.right.c));
        return m;
    }
}
