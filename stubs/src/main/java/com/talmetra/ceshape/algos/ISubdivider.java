// Stands in for the host application's shape library; not part of the plug-in.
package com.talmetra.ceshape.algos;

import java.util.List;

public interface ISubdivider {
    /**
     * Splits the block polygon (flat xyz) into lots; streetWidths[i] is the width of the street
     * along block edge i (vertex i to i+1). Null when the polygon cannot be subdivided.
     */
    List<SubdivisionResult> subdivide(float[] vertices, float[] streetWidths);
}
