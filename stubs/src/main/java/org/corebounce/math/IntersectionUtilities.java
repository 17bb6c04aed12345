// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

public class IntersectionUtilities {
    private static final float EPS = 1e-9f;

    public static class RayPlane3DResult {
        public enum Type { INTERSECTING, PARALLEL, NOT_INTERSECTING }

        public Type type;
        public float t;
        public final Vector3Df point = new Vector3Df();
    }

    public static class RayTriangle3DResult {
        public enum Type { INTERSECTING, PARALLEL, NOT_INTERSECTING }

        public Type type;
        /** Ray parameter and barycentric coordinates of the hit. */
        public float t, u, v;
        public final Vector3Df point = new Vector3Df();
    }

    public static class LineLine3DResult {
        public enum Type { INTERSECTING, PARALLEL }

        public Type type;
        /** The closest points p0 = o0 + t0 * d0 on the first line and p1 = o1 + t1 * d1 on the second. */
        public float t0, t1;
        public final Vector3Df p0 = new Vector3Df(), p1 = new Vector3Df();
    }

    public static class SegmentSegment3DResult {
        /** The closest points p0 = a0 + s * (a1 - a0) and p1 = b0 + t * (b1 - b0). */
        public float s, t;
        public final Vector3Df p0 = new Vector3Df(), p1 = new Vector3Df();
    }

    public static class SegmentPlane3DResult {
        public enum Type { INTERSECTING, PARALLEL, NOT_INTERSECTING }

        public Type type;
        public float t;
        public final Vector3Df point = new Vector3Df();
    }

    /** The ray origin + t * dir (t >= 0) against the plane normal . x + d = 0; the point is written unless parallel. */
    public static RayPlane3DResult rayPlane(Vector3Df origin, Vector3Df dir, Vector3Df normal, float d, RayPlane3DResult res) {
        if (res == null) res = new RayPlane3DResult();
        float den = normal.dot(dir);
        if (Math.abs(den) < EPS) {
            res.type = RayPlane3DResult.Type.PARALLEL;
            return res;
        }
        res.t = -(normal.dot(origin) + d) / den;
        origin.add(dir.mul(res.t, null), res.point);
        res.type = res.t >= 0 ? RayPlane3DResult.Type.INTERSECTING : RayPlane3DResult.Type.NOT_INTERSECTING;
        return res;
    }

    /** Two-sided ray/triangle test (origin + t * dir, t >= 0). */
    public static RayTriangle3DResult rayTriangle3D(Vector3Df origin, Vector3Df dir, Vector3Df v0, Vector3Df v1, Vector3Df v2,
            RayTriangle3DResult res) {
        if (res == null) res = new RayTriangle3DResult();
        Vector3Df e1 = v1.sub(v0), e2 = v2.sub(v0);
        Vector3Df pv = dir.cross(e2, null);
        float det = e1.dot(pv);
        if (Math.abs(det) < EPS) {
            res.type = RayTriangle3DResult.Type.PARALLEL;
            return res;
        }
        float inv = 1f / det;
        Vector3Df tv = origin.sub(v0);
        float u = tv.dot(pv) * inv;
        Vector3Df qv = tv.cross(e1, null);
        float v = dir.dot(qv) * inv;
        float t = e2.dot(qv) * inv;
        res.u = u; res.v = v; res.t = t;
        origin.add(dir.mul(t, null), res.point);
        res.type = u >= 0 && v >= 0 && u + v <= 1 && t >= 0 ? RayTriangle3DResult.Type.INTERSECTING
                : RayTriangle3DResult.Type.NOT_INTERSECTING;
        return res;
    }

    /** Closest points of the lines o0 + t0 * d0 and o1 + t1 * d1. */
    public static LineLine3DResult lineLine3D(Vector3Df o0, Vector3Df d0, Vector3Df o1, Vector3Df d1, LineLine3DResult res) {
        if (res == null) res = new LineLine3DResult();
        Vector3Df r = o0.sub(o1);
        float a = d0.dot(d0), b = d0.dot(d1), c = d1.dot(d1), d = d0.dot(r), e = d1.dot(r);
        float den = a * c - b * b;
        if (Math.abs(den) < EPS * Math.max(1, a * c)) {
            res.type = LineLine3DResult.Type.PARALLEL;
            res.t0 = 0;
            res.t1 = c > 0 ? e / c : 0;
        } else {
            res.type = LineLine3DResult.Type.INTERSECTING;
            res.t0 = (b * e - c * d) / den;
            res.t1 = (a * e - b * d) / den;
        }
        o0.add(d0.mul(res.t0, null), res.p0);
        o1.add(d1.mul(res.t1, null), res.p1);
        return res;
    }

    /** Closest points of the segments a0-a1 and b0-b1. */
    public static SegmentSegment3DResult segmentSegment3D(Vector3Df a0, Vector3Df a1, Vector3Df b0, Vector3Df b1,
            SegmentSegment3DResult res) {
        if (res == null) res = new SegmentSegment3DResult();
        Vector3Df d1 = a1.sub(a0), d2 = b1.sub(b0), r = a0.sub(b0);
        float a = d1.dot(d1), e = d2.dot(d2), f = d2.dot(r);
        float s, t;
        if (a <= EPS && e <= EPS) {
            s = t = 0;
        } else if (a <= EPS) {
            s = 0;
            t = clamp01(f / e);
        } else {
            float c = d1.dot(r);
            if (e <= EPS) {
                t = 0;
                s = clamp01(-c / a);
            } else {
                float b = d1.dot(d2), den = a * e - b * b;
                s = den > EPS ? clamp01((b * f - c * e) / den) : 0;
                t = (b * s + f) / e;
                if (t < 0) {
                    t = 0;
                    s = clamp01(-c / a);
                } else if (t > 1) {
                    t = 1;
                    s = clamp01((b - c) / a);
                }
            }
        }
        res.s = s; res.t = t;
        LinearInterpolation.interpolate(a0, a1, s, res.p0);
        LinearInterpolation.interpolate(b0, b1, t, res.p1);
        return res;
    }

    /** The segment a-b against the plane through p with normal n. */
    public static SegmentPlane3DResult segmentPlane3D(Vector3Df a, Vector3Df b, Vector3Df n, Vector3Df p, SegmentPlane3DResult res) {
        if (res == null) res = new SegmentPlane3DResult();
        Vector3Df d = b.sub(a);
        float den = n.dot(d);
        if (Math.abs(den) < EPS) {
            res.type = SegmentPlane3DResult.Type.PARALLEL;
            return res;
        }
        res.t = n.dot(p.sub(a)) / den;
        LinearInterpolation.interpolate(a, b, res.t, res.point);
        res.type = res.t >= 0 && res.t <= 1 ? SegmentPlane3DResult.Type.INTERSECTING : SegmentPlane3DResult.Type.NOT_INTERSECTING;
        return res;
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }
}
