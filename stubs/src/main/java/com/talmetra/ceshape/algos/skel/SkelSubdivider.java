// Stands in for the host application's shape library; not part of the plug-in.
package com.talmetra.ceshape.algos.skel;

import com.talmetra.ceshape.algos.ISubdivider;
import com.talmetra.ceshape.algos.Subdivider;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.ceshape.algos.SubdivisionResult;

import java.util.List;

/**
 * Skeleton-like subdivision: a row of lots of width about LOT_MIN_WIDTH and depth
 * LOT_MIN_WIDTH * SHALLOW_LOT_FRAC along every block edge, reaching towards the block centre; what
 * is left in the middle becomes an inner lot.
 */
public class SkelSubdivider implements ISubdivider {
    private final SubdivisionAttributes attrs;

    public SkelSubdivider(SubdivisionAttributes attrs) {
        this.attrs = attrs;
    }

    @Override
    public List<SubdivisionResult> subdivide(float[] vertices, float[] streetWidths) {
        // the rows of lots are built by the shared subdivider for the SKELETON method
        return new Subdivider(attrs).subdivide(vertices, streetWidths);
    }
}
