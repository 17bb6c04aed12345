// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

public class BasisUtilities {
    /** An orthonormal basis whose third row is dir (normalized) and whose first two rows complete it right-handedly. */
    public static Matrix4x4f createBasis(Vector3Df dir) {
        Vector3Df w = new Vector3Df(dir).normalize();
        Vector3Df helper = Math.abs(w.c[1]) < 0.9f ? new Vector3Df(0, 1, 0) : new Vector3Df(1, 0, 0);
        Vector3Df u = helper.cross(w, null).normalize();
        Vector3Df v = w.cross(u, null);
        Matrix4x4f res = new Matrix4x4f();
        for (int i = 0; i < 3; i++) {
            res.m[i] = u.c[i];
            res.m[4 + i] = v.c[i];
            res.m[8 + i] = w.c[i];
        }
        return res;
    }
}
