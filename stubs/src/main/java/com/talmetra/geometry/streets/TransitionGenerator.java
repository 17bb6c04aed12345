// Stands in for the host application's street geometry engine; not part of the plug-in.
package com.talmetra.geometry.streets;

import com.talmetra.geometry.streets.transitions.ITransition;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.C3DMaterialUtilities.C3DSimpleMaterial;
import org.corebounce.math.TexCoordUtilities;
import org.corebounce.math.Vector3Df;

/**
 * Builds the transition of a node from its context and one connector context per segment (in the
 * node's segment order, which is angular: index i-1 follows index i turning from +x towards +z).
 * y is up; "left" of a direction d is up x d = (d.z, 0, -d.x).
 */
public class TransitionGenerator {

    public static class TransitionContext {
        public enum NodeType { CROSSING, JUNCTION, SMART, ROUNDABOUT, FREEWAY }

        public enum CornerStlye { ARCS, STRAIGHT, POINTED }

        public final Vector3Df position = new Vector3Df();
        public NodeType type = NodeType.CROSSING;
        public float arcRadius;
        public float precision = 0.5f;
        public int[] jn;
        public CornerStlye cornerStyle = CornerStlye.ARCS;
        public float minAngle;
        public float radiusInner;
        public float streetWidth;
        public boolean updateContextOnly;
    }

    public static class ConnectorContext {
        /** street width, street offset (to the left of node0 -> node1), sidewalk widths left/right looking from the node */
        public float sw, so, sww0, sww1;
        public float precision;
        /** true when the segment starts at this node */
        public boolean forward;
        public int numLanes = 1;
        /** relative curve handle at this node, at the far node, and the far node position */
        public final Vector3Df curve = new Vector3Df();
        public final Vector3Df farCurve = new Vector3Df();
        public final Vector3Df farNode = new Vector3Df();
    }

    public ITransition generate(IAttributePatcher patcher, TransitionContext tc, ConnectorContext[] ccs) {
        TransitionContext.NodeType type = tc.type == null ? TransitionContext.NodeType.CROSSING : tc.type;
        Transition t = new Transition(tc, ccs);
        if (type == TransitionContext.NodeType.SMART) {
            // a node of valency 3 whose two principal streets run nearly straight becomes a junction
            type = TransitionContext.NodeType.CROSSING;
            if (ccs.length == 3 && tc.jn != null && tc.jn.length >= 2 && tc.jn[0] != tc.jn[1] && tc.jn[0] < 3 && tc.jn[1] < 3
                    && t.dx[tc.jn[0]] * t.dx[tc.jn[1]] + t.dz[tc.jn[0]] * t.dz[tc.jn[1]] < Math.cos(Math.toRadians(150)))
                type = TransitionContext.NodeType.JUNCTION;
            if (patcher != null && !tc.updateContextOnly) patcher.put("/ce/crossing/type", type.toString());
        }
        boolean culDeSac = ccs.length == 1 && type == TransitionContext.NodeType.ROUNDABOUT && patcher != null && patcher.allowCulDeSac();
        t.compute(type, culDeSac);
        return t;
    }

    private static final class Transition implements ITransition {
        private final TransitionContext tc;
        private final ConnectorContext[] cc;
        private final int k;
        private final float[] n = new float[3];
        final float[] dx, dz, len, sL, sR, wL, wR, r;
        private final int[] plusNb;
        private final int[] order;
        private TransitionContext.NodeType type;
        private boolean culDeSac;
        private float radiusOuter;
        private final Vector3Df offsetCenter = new Vector3Df();

        Transition(TransitionContext tc, ConnectorContext[] cc) {
            this.tc = tc;
            this.cc = cc;
            k = cc.length;
            System.arraycopy(tc.position.c, 0, n, 0, 3);
            dx = new float[k];
            dz = new float[k];
            len = new float[k];
            sL = new float[k];
            sR = new float[k];
            wL = new float[k];
            wR = new float[k];
            r = new float[k];
            plusNb = new int[k];
            float ox = 0, oy = 0, oz = 0;
            Integer[] idx = new Integer[k];
            for (int i = 0; i < k; i++) {
                ConnectorContext c = cc[i];
                float fx = c.farNode.c[0] - n[0], fz = c.farNode.c[2] - n[2];
                len[i] = (float) Math.hypot(fx, fz);
                float hx = c.curve.c[0], hz = c.curve.c[2];
                if (Math.hypot(hx, hz) < 1e-6) {
                    hx = fx;
                    hz = fz;
                }
                float l = (float) Math.hypot(hx, hz);
                dx[i] = l < 1e-6f ? 1 : hx / l;
                dz[i] = l < 1e-6f ? 0 : hz / l;
                float o = c.forward ? c.so : -c.so;
                sL[i] = o + c.sw / 2;
                sR[i] = o - c.sw / 2;
                wL[i] = sL[i] + Math.max(0, c.sww0);
                wR[i] = sR[i] - Math.max(0, c.sww1);
                ox += dz[i] * o;
                oz += -dx[i] * o;
                idx[i] = i;
            }
            offsetCenter.set(n[0] + (k > 0 ? ox / k : 0), n[1] + oy, n[2] + (k > 0 ? oz / k : 0));
            Arrays.sort(idx, (a, b) -> Double.compare(Math.atan2(dz[a], dx[a]), Math.atan2(dz[b], dx[b])));
            order = new int[k];
            for (int j = 0; j < k; j++) order[j] = idx[j];
            for (int j = 0; j < k; j++) plusNb[order[j]] = order[(j + 1) % k];
        }

        /** Angle turning from direction a to direction b in the +x to +z sense, in (0, 2pi]. */
        private float sector(int a, int b) {
            double t = Math.atan2(dz[b], dx[b]) - Math.atan2(dz[a], dx[a]);
            while (t <= 1e-6) t += 2 * Math.PI;
            return (float) t;
        }

        /** Distances (s along a, u along b) of the crossing of a's line at lateral la and b's line at lateral lb. */
        private float[] cross(int a, float la, int b, float lb) {
            float qx = dz[b] * lb - dz[a] * la, qz = -dx[b] * lb + dx[a] * la;
            float det = -dx[a] * dz[b] + dx[b] * dz[a];
            if (Math.abs(det) < 1e-6f) return null;
            return new float[] { (-qx * dz[b] + dx[b] * qz) / det, (dx[a] * qz - dz[a] * qx) / det };
        }

        void compute(TransitionContext.NodeType type, boolean culDeSac) {
            this.type = type;
            this.culDeSac = culDeSac;
            float arc = Math.max(0, tc.arcRadius);
            float minAngle = (float) Math.toRadians(Math.max(1, tc.minAngle));
            for (int a = 0; a < k && k >= 2; a++) {
                int b = plusNb[a];
                float theta = sector(a, b);
                if (theta >= Math.PI - 1e-3) continue;
                // beyond this distance very acute neighbours are not separated any further
                float cap = (Math.abs(wR[a]) + Math.abs(wL[b]) + arc) / (float) Math.tan(Math.max(theta, minAngle) / 2);
                for (float[] lat : new float[][] { { wR[a], wL[b] }, { sR[a], sL[b] } }) {
                    float[] su = cross(a, lat[0], b, lat[1]);
                    if (su == null) continue;
                    r[a] = Math.max(r[a], Math.min(cap, su[0] + arc));
                    r[b] = Math.max(r[b], Math.min(cap, su[1] + arc));
                }
            }
            if (type == TransitionContext.NodeType.ROUNDABOUT && k >= 2) {
                radiusOuter = Math.max(0, tc.radiusInner) + Math.max(0, tc.streetWidth);
                for (int i = 0; i < k; i++) r[i] = Math.max(r[i], radiusOuter);
            }
            if (culDeSac) radiusOuter = Math.max(cc[0].sw / 2, Math.max(0, tc.radiusInner));
            for (int i = 0; i < k; i++) r[i] = Math.max(0, Math.min(r[i], len[i]));
        }

        /** Point at distance r[i] along connector i and lateral lat (to its left). */
        private void cut(int i, float lat, float[] out, int off) {
            out[off] = n[0] + dx[i] * r[i] + dz[i] * lat;
            out[off + 2] = n[2] + dz[i] * r[i] - dx[i] * lat;
            float f = len[i] > 1e-6f ? Math.min(1, r[i] / len[i]) : 0;
            out[off + 1] = n[1] + (cc[i].farNode.c[1] - n[1]) * f;
        }

        private static int samples(float precision) {
            return 2 + Math.round(Math.max(0, Math.min(1, precision)) * 10);
        }

        /** Interior points of the corner from a (lateral la) to b (lateral lb), appended as xyz to out. */
        private void corner(int a, float la, int b, float lb, float precision, FloatList out) {
            if (k < 2) return;
            if (sector(a, b) >= Math.PI - 1e-3) return;
            float[] su = cross(a, la, b, lb);
            if (su == null) return;
            float[] p = new float[6];
            cut(a, la, p, 0);
            cut(b, lb, p, 3);
            float[] x = { n[0] + dx[a] * su[0] + dz[a] * la, n[1], n[2] + dz[a] * su[0] - dx[a] * la };
            TransitionContext.CornerStlye style = tc.cornerStyle == null ? TransitionContext.CornerStlye.ARCS : tc.cornerStyle;
            if (style == TransitionContext.CornerStlye.STRAIGHT) return;
            if (style == TransitionContext.CornerStlye.POINTED) {
                x[1] = (p[1] + p[4]) / 2;
                out.addAll(x);
                return;
            }
            int m = samples(precision);
            for (int s = 1; s < m; s++) {
                float t = s / (float) m, u = 1 - t;
                out.add(u * u * p[0] + 2 * u * t * x[0] + t * t * p[3]);
                out.add(u * p[1] + t * p[4]);
                out.add(u * u * p[2] + 2 * u * t * x[2] + t * t * p[5]);
            }
        }

        private void circle(float radius, float precision, double from, double to, boolean inclusive, FloatList out) {
            int m = Math.max(8, 4 * samples(precision));
            int steps = (int) Math.ceil(m * Math.abs(to - from) / (2 * Math.PI));
            for (int s = inclusive ? 0 : 1; s < steps; s++) {
                double a = from + (to - from) * s / steps;
                out.add(n[0] + radius * (float) Math.cos(a));
                out.add(n[1]);
                out.add(n[2] + radius * (float) Math.sin(a));
            }
        }

        @Override
        public Connection getConnection(int idx, ConnectionType ct, float precision) {
            Connection c = new Connection();
            float l = ct == ConnectionType.STREET ? sL[idx] : ct == ConnectionType.SIDEWALK_LEFT ? wL[idx] : sR[idx];
            float rr = ct == ConnectionType.STREET ? sR[idx] : ct == ConnectionType.SIDEWALK_LEFT ? sL[idx] : wR[idx];
            cut(idx, l, c.left.c, 0);
            cut(idx, rr, c.right.c, 0);
            cut(idx, 0, c.center.c, 0);
            c.dir.set(dx[idx], 0, dz[idx]);
            c.attr = k == 1 ? (culDeSac ? "CulDeSac" : "DeadEnd") : k == 2 ? "Joint" : startRule();
            return c;
        }

        @Override
        public Vector3Df getCurveHandle(int idx) {
            Vector3Df h = new Vector3Df(cc[idx].curve);
            if (h.c[0] * h.c[0] + h.c[1] * h.c[1] + h.c[2] * h.c[2] < 1e-12f && len[idx] > 1e-6f) {
                Vector3Df f = cc[idx].farNode;
                h.set((f.c[0] - n[0]) / (3 * len[idx]), (f.c[1] - n[1]) / (3 * len[idx]), (f.c[2] - n[2]) / (3 * len[idx]));
            }
            return h;
        }

        @Override
        public int getContour(int idx, float precision, FloatList out) {
            int before = out.size();
            if (k == 1) {
                if (culDeSac) {
                    double a = Math.atan2(dz[0], dx[0]);
                    circle(radiusOuter + Math.max(cc[0].sww0, cc[0].sww1), precision, a + Math.PI / 2, a + 3 * Math.PI / 2, false, out);
                }
            } else {
                int nb = (idx - 1 + k) % k;
                corner(idx, wR[idx], nb, wL[nb], precision, out);
            }
            return (out.size() - before) / 3;
        }

        private String startRule() {
            if (culDeSac) return "CulDeSac";
            switch (type) {
            case JUNCTION: return "Junction";
            case FREEWAY: return "Freeway";
            case ROUNDABOUT: return k >= 2 ? "Roundabout" : "Joint";
            default: return k == 2 ? "Joint" : "Crossing";
            }
        }

        private void add(Result result, FloatList poly, String rule) {
            float[] v = TransitionUtilities.faceUp(Arrays.copyOf(poly._getArray(), poly.size()));
            if (v.length < 9 || TransitionUtilities.areaXZ(v) < 1e-3f) return;
            int[] idx = new int[v.length / 3];
            for (int i = 0; i < idx.length; i++) idx[i] = i;
            TexCoordUtilities.TextureCoordinates uv = TexCoordUtilities.texCoordsNormalize(v, idx);
            result.geometries.add(new C3DGeometry(v, idx, new int[] { idx.length }, uv.coords, uv.indices, new C3DSimpleMaterial(null, false)));
            result.startRules.add(rule);
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("valency", (double) k);
            result.objAttribs.add(attrs);
        }

        @Override
        public void create(float precision, Result result) {
            if (result.transitionEntries != null) {
                for (int i = 0; i < result.transitionEntries.length && i < k; i++) {
                    ConnectorParams.EntryParams e = result.transitionEntries[i];
                    if (e != null && e.transition == null) {
                        e.transition = this;
                        e.connection = i;
                    }
                }
            }
            if (tc.updateContextOnly) return;
            FloatList poly = new FloatList();
            float[] p = new float[3];
            if (culDeSac) {
                circle(radiusOuter, precision, 0, 2 * Math.PI, true, poly);
                add(result, poly, "CulDeSac");
            } else if (type == TransitionContext.NodeType.ROUNDABOUT && k >= 2) {
                circle(radiusOuter, precision, 0, 2 * Math.PI, true, poly);
                add(result, poly, "Roundabout");
                poly.clear();
                circle(Math.max(0, tc.radiusInner), precision, 0, 2 * Math.PI, true, poly);
                add(result, poly, "RoundaboutIsland");
            } else if (k >= 2) {
                for (int j = 0; j < k; j++) {
                    int a = order[j], b = plusNb[a];
                    cut(a, sL[a], p, 0);
                    poly.addAll(p);
                    cut(a, sR[a], p, 0);
                    poly.addAll(p);
                    corner(a, sR[a], b, sL[b], precision, poly);
                }
                add(result, poly, startRule());
            }
            // sidewalk corners between neighbouring connectors
            for (int a = 0; a < k && k >= 2 && !culDeSac; a++) {
                int b = plusNb[a];
                if (wR[a] == sR[a] && wL[b] == sL[b]) continue;
                poly.clear();
                cut(a, wR[a], p, 0);
                poly.addAll(p);
                corner(a, wR[a], b, wL[b], precision, poly);
                cut(b, wL[b], p, 0);
                poly.addAll(p);
                cut(b, sL[b], p, 0);
                poly.addAll(p);
                FloatList inner = new FloatList();
                corner(a, sR[a], b, sL[b], precision, inner);
                float[] in = Arrays.copyOf(inner._getArray(), inner.size());
                for (int i = in.length / 3 - 1; i >= 0; i--) {
                    poly.add(in[3 * i]);
                    poly.add(in[3 * i + 1]);
                    poly.add(in[3 * i + 2]);
                }
                cut(a, sR[a], p, 0);
                poly.addAll(p);
                add(result, poly, "Sidewalk");
            }
            result.hasGeometries = !result.geometries.isEmpty();
        }

        @Override
        public Vector3Df getOffsetCenter() {
            return new Vector3Df(offsetCenter);
        }
    }
}
