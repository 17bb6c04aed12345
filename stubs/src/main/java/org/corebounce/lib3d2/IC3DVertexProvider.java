// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.trans.C3DOrigin;

public interface IC3DVertexProvider {
    int getVertexCount();

    /** Copies the render-space vertices as packed xyz from offset. */
    void copyVertices(float[] array, int offset);

    /** Copies the vertices in world coordinates of the origin as packed xyz from offset. */
    void copyVertices(double[] array, int offset, C3DOrigin<?> origin);
}
