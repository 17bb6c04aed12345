// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.IntersectionUtilities.RayPlane3DResult;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.math.Vector4Df;

public class C3DIntersection {
    private static final float[] CENTER = { 0, 0, 0 };
    private static final float[] HALF = { 1, 1, 1 };

    /** Slab test of the ray origin + t * dir, t >= 0, against the box. */
    public static boolean intersectsRayBBox(C3DBoundingBox bb, Vector3Df origin, Vector3Df dir) {
        if (bb == null || !bb.isValid())
            return false;
        float t0 = 0, t1 = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            float o = origin.c[i], d = dir.c[i], lo = bb.ext[i], hi = bb.ext[3 + i];
            if (Math.abs(d) < 1e-12f) {
                if (o < lo || o > hi)
                    return false;
                continue;
            }
            float a = (lo - o) / d, b = (hi - o) / d;
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
            if (t0 > t1)
                return false;
        }
        return true;
    }

    /** The ray against the plane (a, b, c, d) with a*x + b*y + c*z + d = 0. */
    public static RayPlane3DResult rayPlane(C3DPickRay ray, Vector4Df plane, RayPlane3DResult res) {
        return IntersectionUtilities.rayPlane(ray._getOrigin(), ray._getDirection(), new Vector3Df(plane.c[0], plane.c[1], plane.c[2]), plane.c[3], res);
    }

    /** Whether the point lies in the pick volume of the matrix. */
    public static boolean inVolume(float[] matrix, float x, float y, float z) {
        float[] p = { x, y, z };
        Utilities3D.applyMatrix(matrix, p, 0, p);
        return Math.abs(p[0]) <= 1 && Math.abs(p[1]) <= 1 && Math.abs(p[2]) <= 1;
    }

    /** Whether the segment a-b touches the pick volume of the matrix. */
    public static boolean segmentInVolume(float[] matrix, float[] a, int aOff, float[] b, int bOff) {
        float[] p0 = new float[3], p1 = new float[3];
        Utilities3D.applyMatrix(matrix, a, aOff, p0);
        Utilities3D.applyMatrix(matrix, b, bOff, p1);
        return OverlapUtilities.lineBox3D(CENTER, HALF, p0, p1);
    }

    static float[] corners(C3DBoundingBox bb) {
        float[] c = new float[24];
        for (int i = 0; i < 8; i++) {
            c[3 * i] = bb.ext[(i & 1) == 0 ? 0 : 3];
            c[3 * i + 1] = bb.ext[(i & 2) == 0 ? 1 : 4];
            c[3 * i + 2] = bb.ext[(i & 4) == 0 ? 2 : 5];
        }
        return c;
    }

    public static boolean containsBox(float[] matrix, C3DBoundingBox bb) {
        float[] c = corners(bb);
        for (int i = 0; i < 8; i++)
            if (!inVolume(matrix, c[3 * i], c[3 * i + 1], c[3 * i + 2]))
                return false;
        return true;
    }

    public static boolean intersectsBox(float[] matrix, C3DBoundingBox bb) {
        float[] c = corners(bb);
        for (int i = 0; i < 8; i++)
            for (int bit = 1; bit < 8; bit <<= 1)
                if ((i & bit) == 0 && segmentInVolume(matrix, c, 3 * i, c, 3 * (i | bit)))
                    return true;
        return false;
    }
}
