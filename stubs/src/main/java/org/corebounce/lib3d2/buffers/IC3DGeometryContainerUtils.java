// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.buffers;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;

public class IC3DGeometryContainerUtils {
    /** Tells holes from outer faces: a hole lies inside another face and runs the other way round (in the x-z plane). */
    public static class HoleHelper {
        private final boolean[] inner;

        public HoleHelper(C3DBufferGeometry g) {
            int n = g.getFaceCount();
            inner = new boolean[n];
            for (int f = 0; f < n; f++) {
                Face face = g.getFace(f);
                float af = face.getSignedAreaXZ();
                for (int o = 0; o < n && !inner[f]; o++) {
                    Face other = g.getFace(o);
                    if (o == f || Math.signum(other.getSignedAreaXZ()) == Math.signum(af) || Math.abs(other.getSignedAreaXZ()) <= Math.abs(af))
                        continue;
                    boolean all = true;
                    for (int v = 0; v < face.getVertexCount() && all; v++) {
                        float[] p = face.getVertex(v).getPosition(null).c;
                        all = other.containsXZ(p[0], p[2]);
                    }
                    inner[f] = all;
                }
            }
        }

        public boolean isInner(int faceIndex) {
            return faceIndex >= 0 && faceIndex < inner.length && inner[faceIndex];
        }
    }
}
