// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

/** Area selection: the matrix maps render space onto the selected volume [-1,1]^3. */
public class C3DIntersectionRaster {
    private final float[] matrix;

    public C3DIntersectionRaster(float[] matrix) {
        this.matrix = matrix.clone();
    }

    public float[] getMatrix() {
        return matrix;
    }

    /** Whether every point of the polyline lies in the selected volume (the closing edge adds no point). */
    public boolean containsPolyline(Vector3Df[] points, int count, boolean closed) {
        if (count <= 0)
            return false;
        for (int i = 0; i < count; i++)
            if (!C3DIntersection.inVolume(matrix, points[i].c[0], points[i].c[1], points[i].c[2]))
                return false;
        return true;
    }
}
