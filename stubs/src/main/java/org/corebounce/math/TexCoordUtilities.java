// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

public class TexCoordUtilities {
    /** uv pairs in coords and, per face corner, the index of its uv pair. */
    public static class TextureCoordinates {
        public final float[] coords;
        public final int[] indices;

        public TextureCoordinates(float[] coords, int[] indices) {
            this.coords = coords;
            this.indices = indices;
        }
    }

    /** The unit square's corners (0,0), (1,0), (1,1), (0,1) for the four corners of a quad. */
    public static TextureCoordinates texCoordsUnitize4() {
        return new TextureCoordinates(new float[] {0, 0, 1, 0, 1, 1, 0, 1}, new int[] {0, 1, 2, 3});
    }

    /** Per face corner (vertex idx[k] of the xyz vertices), its x/z position scaled to [0, 1] over the face's bounds. */
    public static TextureCoordinates texCoordsNormalize(float[] vertices, int[] idx) {
        float minX = Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int i : idx) {
            minX = Math.min(minX, vertices[3 * i]);
            maxX = Math.max(maxX, vertices[3 * i]);
            minZ = Math.min(minZ, vertices[3 * i + 2]);
            maxZ = Math.max(maxZ, vertices[3 * i + 2]);
        }
        float sx = maxX > minX ? 1 / (maxX - minX) : 0, sz = maxZ > minZ ? 1 / (maxZ - minZ) : 0;
        float[] coords = new float[2 * idx.length];
        int[] indices = new int[idx.length];
        for (int k = 0; k < idx.length; k++) {
            coords[2 * k] = (vertices[3 * idx[k]] - minX) * sx;
            coords[2 * k + 1] = (vertices[3 * idx[k] + 2] - minZ) * sz;
            indices[k] = k;
        }
        return new TextureCoordinates(coords, indices);
    }
}
