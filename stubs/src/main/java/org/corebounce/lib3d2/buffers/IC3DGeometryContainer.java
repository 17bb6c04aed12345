// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.buffers;

/**
 * Polygon geometry: vertex attributes (attribute 0 holds packed xyz positions), per-attribute index
 * lists over all faces, and the faces as vertex counts (rows are concatenated in face order).
 */
public interface IC3DGeometryContainer {
    float[][] getVertexAttr();

    int[][] getIndices();

    int[][] getFaces();

    IC3DMaterial[] getMaterials();
}
