// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

import org.corebounce.collections.SortedFloatMap;

/** 2D helpers work in the plane of coordinate 0 and a second coordinate (2: the horizontal x/z plane). */
public class StreetGeometryUtilities {
    private static final float EPS = 1e-9f;

    /** A crossing: the point on the first polyline and the point on the second (both 3D). */
    public static class TwoPoints {
        public float[] pointA, pointB;

        public TwoPoints(float[] point) {
            pointA = point;
            pointB = point;
        }

        public TwoPoints(float[] pointA, float[] pointB) {
            this.pointA = pointA;
            this.pointB = pointB;
        }
    }

    public static class PolylinePolyline2DResult {
        /** Key: position along the first polyline (edge index + fraction along that edge). */
        public final SortedFloatMap<TwoPoints> points = new SortedFloatMap<>();
    }

    public static class LineCircle2DResult {
        public enum Type { INTERSECTING, NOT_INTERSECTING }

        public Type type;
        /** The two line parameters along a->b where the line crosses the circle. */
        public final float[] points = new float[2];
    }

    public static class LineLine2DResult {
        public enum Type { INTERSECTING, PARALLEL }

        public Type type;
        /** Parameters along the first and the second line, and the crossing in the 2D plane. */
        public float ua, ub;
        public final float[] point = new float[2];
    }

    public static class CircleResult {
        /** Null when the points are collinear. */
        public Vector3Df position;
        public float rad;
    }

    public static class Projection3DResult {
        public float x, y, z;
        /** Distance of the point from the line through a and b; t is the parameter of the foot along a->b. */
        public float distance, t;
        boolean inside;

        public boolean isInside() { return inside; }
    }

    public static class Projection2DResult {
        public float x, y;
        public float distance, t;
        boolean inside;

        public boolean isInside() { return inside; }
    }

    /** Below this distance (in the 2D plane) from the first polyline's start or end, a crossing is a touch at its end. */
    private static final float END_TOUCH = 1e-3f;

    /**
     * The crossings of the polylines a[0..na) and b[0..nb) in the plane of coordinates 0 and axis, keyed by their
     * position along a. Touches at a's start or end point (where a street meets the streets of its end nodes) are
     * left out.
     */
    public static void polylinePolyline2D(float[][] a, int na, float[][] b, int nb, int axis, PolylinePolyline2DResult res) {
        LineLine2DResult ll = new LineLine2DResult();
        for (int i = 0; i < na - 1; i++) {
            for (int j = 0; j < nb - 1; j++) {
                lineLine2D(a[i], a[i + 1], b[j], b[j + 1], axis, ll);
                if (ll.type != LineLine2DResult.Type.INTERSECTING || ll.ua < 0 || ll.ua > 1 || ll.ub < 0 || ll.ub > 1) continue;
                if (near(ll.point, a[0], axis) || near(ll.point, a[na - 1], axis)) continue;
                res.points.put(i + ll.ua, new TwoPoints(lerp(a[i], a[i + 1], ll.ua), lerp(b[j], b[j + 1], ll.ub)));
            }
        }
    }

    private static boolean near(float[] p2, float[] q, int axis) {
        float dx = p2[0] - q[0], dy = p2[1] - q[axis];
        return dx * dx + dy * dy < END_TOUCH * END_TOUCH;
    }

    private static float[] lerp(float[] p, float[] q, float t) {
        return new float[] {p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t, p[2] + (q[2] - p[2]) * t};
    }

    /** The lines a0-a1 and b0-b1 in the plane of coordinates 0 and axis. */
    public static LineLine2DResult lineLine2D(float[] a0, float[] a1, float[] b0, float[] b1, int axis, LineLine2DResult res) {
        if (res == null) res = new LineLine2DResult();
        float dax = a1[0] - a0[0], day = a1[axis] - a0[axis], dbx = b1[0] - b0[0], dby = b1[axis] - b0[axis];
        float den = dax * dby - day * dbx;
        if (Math.abs(den) < EPS) {
            res.type = LineLine2DResult.Type.PARALLEL;
            res.ua = res.ub = Float.NaN;
            return res;
        }
        float rx = b0[0] - a0[0], ry = b0[axis] - a0[axis];
        res.ua = (rx * dby - ry * dbx) / den;
        res.ub = (rx * day - ry * dax) / den;
        res.point[0] = a0[0] + res.ua * dax;
        res.point[1] = a0[axis] + res.ua * day;
        res.type = LineLine2DResult.Type.INTERSECTING;
        return res;
    }

    /** The line through (ax, ay) and (bx, by) against the circle around (cx, cy) with radius r. */
    public static LineCircle2DResult lineCircle2D(float ax, float ay, float bx, float by, float cx, float cy, float r,
            LineCircle2DResult res) {
        if (res == null) res = new LineCircle2DResult();
        double dx = bx - ax, dy = by - ay, fx = ax - cx, fy = ay - cy;
        double a = dx * dx + dy * dy, b = 2 * (fx * dx + fy * dy), c = fx * fx + fy * fy - (double) r * r;
        double disc = b * b - 4 * a * c;
        if (a == 0 || disc < 0) {
            res.type = LineCircle2DResult.Type.NOT_INTERSECTING;
            return res;
        }
        double s = Math.sqrt(disc);
        res.points[0] = (float) ((-b - s) / (2 * a));
        res.points[1] = (float) ((-b + s) / (2 * a));
        res.type = LineCircle2DResult.Type.INTERSECTING;
        return res;
    }

    /** The circle through three points in 3D (in their plane); position is null when they are collinear. */
    public static CircleResult threePointsToCircle(Vector3Df a, Vector3Df b, Vector3Df c, CircleResult res) {
        if (res == null) res = new CircleResult();
        Vector3Df ab = b.sub(a), ac = c.sub(a);
        Vector3Df n = ab.cross(ac, null);
        float n2 = n.lengthSquared();
        if (n2 < EPS * Math.max(1, ab.lengthSquared() * ac.lengthSquared())) {
            res.position = null;
            res.rad = 0;
            return res;
        }
        // center = a + ((|ac|^2 (n x ab)) + (|ab|^2 (ac x n))) / (2 |n|^2)
        Vector3Df t1 = n.cross(ab, null).mulEq(ac.lengthSquared());
        Vector3Df t2 = ac.cross(n, null).mulEq(ab.lengthSquared());
        Vector3Df off = t1.add(t2).mulEq(1f / (2 * n2));
        res.position = a.add(off);
        res.rad = off.length();
        return res;
    }

    public static Projection3DResult projectOnto3D(Vector3Df p, Vector3Df a, Vector3Df b, float eps, Projection3DResult res) {
        return projectOnto3D(p.c[0], p.c[1], p.c[2], a.c[0], a.c[1], a.c[2], b.c[0], b.c[1], b.c[2], eps, res);
    }

    public static Projection3DResult projectOnto3D(float px, float py, float pz, float ax, float ay, float az, float bx,
            float by, float bz, Projection3DResult res) {
        return projectOnto3D(px, py, pz, ax, ay, az, bx, by, bz, 0, res);
    }

    /**
     * Projects p onto the line through a and b: the foot (x, y, z), its parameter t along a->b, the distance of p
     * from the line, and whether the foot lies within the segment extended by eps at both ends. A degenerate
     * a == b gives NaN.
     */
    private static Projection3DResult projectOnto3D(float px, float py, float pz, float ax, float ay, float az, float bx,
            float by, float bz, float eps, Projection3DResult res) {
        if (res == null) res = new Projection3DResult();
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float t = ((px - ax) * dx + (py - ay) * dy + (pz - az) * dz) / (dx * dx + dy * dy + dz * dz);
        res.t = t;
        res.x = ax + t * dx;
        res.y = ay + t * dy;
        res.z = az + t * dz;
        float ex = px - res.x, ey = py - res.y, ez = pz - res.z;
        res.distance = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
        float tol = eps / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        res.inside = t >= -tol && t <= 1 + tol;
        return res;
    }

    /** As projectOnto3D, in 2D. */
    public static Projection2DResult projectOnto2D(Vector2Df p, Vector2Df a, Vector2Df b, float eps, Projection2DResult res) {
        if (res == null) res = new Projection2DResult();
        float dx = b.c[0] - a.c[0], dy = b.c[1] - a.c[1];
        float t = ((p.c[0] - a.c[0]) * dx + (p.c[1] - a.c[1]) * dy) / (dx * dx + dy * dy);
        res.t = t;
        res.x = a.c[0] + t * dx;
        res.y = a.c[1] + t * dy;
        float ex = p.c[0] - res.x, ey = p.c[1] - res.y;
        res.distance = (float) Math.sqrt(ex * ex + ey * ey);
        float tol = eps / (float) Math.sqrt(dx * dx + dy * dy);
        res.inside = t >= -tol && t <= 1 + tol;
        return res;
    }

    /**
     * Signed area of the closed polygon in coords[0..nFloats) (x, y, z triples): the magnitude of its 3D (Newell)
     * area, positive when its normal points up (+y), i.e. it turns counter-clockwise seen from above (from +z
     * toward +x).
     */
    public static float area3D(float[] coords, int nFloats) {
        int n = nFloats / 3;
        double nx = 0, ny = 0, nz = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double x0 = coords[3 * i], y0 = coords[3 * i + 1], z0 = coords[3 * i + 2];
            double x1 = coords[3 * j], y1 = coords[3 * j + 1], z1 = coords[3 * j + 2];
            nx += (y0 - y1) * (z0 + z1);
            ny += (z0 - z1) * (x0 + x1);
            nz += (x0 - x1) * (y0 + y1);
        }
        double area = Math.sqrt(nx * nx + ny * ny + nz * nz) / 2;
        return (float) (ny < 0 ? -area : area);
    }
}
