// Stands in for the host application's shape library; not part of the plug-in.
package com.talmetra.ceshape.algos;

import org.corebounce.collections.FloatList;

/** One lot of a subdivided block. */
public class SubdivisionResult {
    public enum Type { Border, Corner, Inner }

    public final float[] vertices;
    public final Type type;
    /** Block edge that lot edge i (vertex i to i+1) lies on, or -1. */
    final int[] blockEdges;
    private final SubdivisionAttributes.CornerAlignment alignment;

    SubdivisionResult(float[] vertices, int[] blockEdges, Type type, SubdivisionAttributes.CornerAlignment alignment) {
        this.vertices = vertices;
        this.blockEdges = blockEdges;
        this.type = type;
        this.alignment = alignment;
    }

    private float length(int i) {
        int j = (i + 1) % blockEdges.length;
        return (float) Math.hypot(vertices[3 * j] - vertices[3 * i], vertices[3 * j + 2] - vertices[3 * i + 2]);
    }

    /** The vertex the lot starts at: the start of its edge on the widest (or longest) street. */
    public int compFirstNode(float[] streetWidths) {
        int best = -1;
        for (int i = 0; i < blockEdges.length; i++) {
            if (blockEdges[i] < 0) continue;
            if (best < 0) {
                best = i;
                continue;
            }
            float w = streetWidths[blockEdges[i]], bw = streetWidths[blockEdges[best]];
            float l = length(i), bl = length(best);
            boolean better = alignment == SubdivisionAttributes.CornerAlignment.STREET_LENGTH
                    ? l > bl || l == bl && w > bw
                    : w > bw || w == bw && l > bl;
            if (better) best = i;
        }
        return Math.max(best, 0);
    }

    /** Appends one street width per lot edge, starting at edge index; 0 where the edge faces no street. */
    public void writeStreetWidths(float[] streetWidths, int index, FloatList out) {
        int n = blockEdges.length;
        for (int j = 0; j < n; j++) {
            int e = blockEdges[(index + j) % n];
            out.add(e >= 0 ? streetWidths[e] : 0);
        }
    }
}
