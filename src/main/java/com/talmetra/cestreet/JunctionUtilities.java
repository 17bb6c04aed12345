/*
 * Picks the two main segments meeting at a junction node and returns their list indices. The first
 * is the segment with the largest street width among those with nonzero total width; ties go to
 * the one whose curve handle makes the larger angle with a list neighbour. The second is the
 * widest remaining segment whose angle to the first exceeds EPSILON, retried with any angle if
 * none qualifies. Curve handles are written into two shared static scratch vectors, so each filled
 * vector must be used before the next fill overwrites it.
 */
package com.talmetra.cestreet;

import java.util.List;
import java.util.Map;

import org.corebounce.math.Vector3Df;

/**
 * Utilities for finding the main segment indices of a junction.
 */
public class JunctionUtilities
{
    public static int[] findJunction(CEStreetNode junction, Map<CEStreetNode, List<CEStreetSegment>> junctionSegments, IFrozenAttributes frozenAttributes)
    {
        // Looks up the junction's segment list in the map and delegates to the list overload.
        return findJunction(junction, junctionSegments.get(junction), frozenAttributes);
    }

    public static int[] findJunction(CEStreetNode junction, List<CEStreetSegment> junctSegs, IFrozenAttributes frozenAttributes)
    {
        // Zero or one segment gives null rather than an index pair, so callers must check for
        // null.
        if (junctSegs.size() <= 1) {
            return null;
        }

        // This is -1 only when every segment has zero total width. The search below then skips
        // every segment before it reaches junctSegs.get(idx), so it also returns -1 rather than
        // failing on the negative index.
        final int idx0 = findBestJunctionIndex(junction, junctSegs, frozenAttributes);
        int tmpidx = findJunctionIndexAbove(junction, junctSegs, EPSILON, idx0, frozenAttributes);
        if (tmpidx == -1) { // try again accepting any angle
            // The retry still excludes idx0 and zero-width segments. It stays -1 only when no
            // other segment has nonzero total width.
            tmpidx = findJunctionIndexAbove(junction, junctSegs, -1.0f, idx0, frozenAttributes);
        }

        // --- prevent tangential cases
        if (idx0 < 0 || tmpidx < 0) {
            // The list holds at least two segments here, so 0 and 1 are always valid indices.
            return new int[] { 0, 1 };
        }

        return new int[] { idx0, tmpidx };
    }

    /**
     * Each pass scores segment i+1 against its neighbours i and i+2, all wrapping modulo the size.
     * With three segments, i=2 scores segment 0 against segments 2 and 1.
     */
    private static int findBestJunctionIndex(CEStreetNode junction, List<CEStreetSegment> junctSegs, IFrozenAttributes frozenAttributes)
    {
        // --- find segment curve index that leads to highest priority segment
        float maxPriority = -Float.MAX_VALUE;
        float maxCurvesAvgAngle = -Float.MAX_VALUE;
        int idx0 = -1;
        for (int i = 0; i < junctSegs.size(); i++) {
            CEStreetSegment seg = junctSegs.get((i + 1) % junctSegs.size());

            // --- do not consider junctions at lowest priority segments
            final float priority = StreetUtilities.getTotalWidth(seg, frozenAttributes);
            // Total width only filters segments out; the ranking below uses getStreetWidth
            // instead.
            if (priority == 0.0f) {
                continue;
            }

            float priority_ = StreetUtilities.getStreetWidth(seg, frozenAttributes);

            Vector3Df curve = getCurve(junction, junctSegs.get((i + 1) % junctSegs.size()), curveTmp1);
            // both neighbour curves share curveTmp2, so each angle is taken right away
            float angleB = curve.angle(getCurve(junction, junctSegs.get(i), curveTmp2));
            float angleC = curve.angle(getCurve(junction, junctSegs.get((i + 2) % junctSegs.size()), curveTmp2));
            // The score is the larger of the two neighbour angles, not their mean.
            float curveAngle = Math.max(angleB, angleC);
            // Comparisons are strict, so on equal width and equal angle the earlier candidate is
            // kept.
            if (priority_ > maxPriority) {
                maxPriority = priority_;
                maxCurvesAvgAngle = curveAngle;
                idx0 = (i + 1) % junctSegs.size();
            } else if (priority_ == maxPriority) {
                if (curveAngle > maxCurvesAvgAngle) {
                    maxCurvesAvgAngle = curveAngle;
                    idx0 = (i + 1) % junctSegs.size();
                }
            }
        }

        return idx0;
    }

    private static Vector3Df getCurve(CEStreetNode junction, CEStreetSegment seg, Vector3Df result)
    {
        seg.getCurveHandle(result, (junction == seg.getNode0()));
        return result;
    }

    /**
     * Returns -1 when no segment other than idx has nonzero total width and an angle to it above
     * the threshold.
     */
    private static int findJunctionIndexAbove(CEStreetNode junction, List<CEStreetSegment> junctSegs, float angle, int idx, IFrozenAttributes frozenAttributes)
    {
        // --- find highest priority segment whose angle with idx exceeds the given angle
        float maxPriority = -Float.MAX_VALUE;
        float maxCurveAngle = -Float.MAX_VALUE;
        int idx0 = -1;
        for (int i = 0; i < junctSegs.size(); i++) {
            if ((i + 1) % junctSegs.size() == idx) { // skip if idx0
                continue;
            }
            CEStreetSegment seg = junctSegs.get((i + 1) % junctSegs.size());

            // --- do not consider junctions at lowest priority segments
            final float priority = StreetUtilities.getTotalWidth(seg, frozenAttributes);
            if (priority == 0.0f) {
                continue;
            }

            Vector3Df curve = getCurve(junction, seg, curveTmp1);
            // Refills curveTmp2 with the reference segment's handle on every pass, after curveTmp1
            // has been filled for the candidate.
            Vector3Df idxCurve = getCurve(junction, junctSegs.get(idx), curveTmp2);
            float curveAngle = curve.angle(idxCurve);
            // The test is strict, so a segment at exactly the threshold angle is rejected.
            if (curveAngle > angle) {
                float priority_ = StreetUtilities.getStreetWidth(seg, frozenAttributes);
                if (priority_ > maxPriority) {
                    maxPriority = priority_;
                    maxCurveAngle = curveAngle;
                    idx0 = (i + 1) % junctSegs.size();
                } else if (priority_ == maxPriority) {
                    if (curveAngle > maxCurveAngle) {
                        maxCurveAngle = curveAngle;
                        idx0 = (i + 1) % junctSegs.size();
                    }
                }
            }
        }

        return idx0;
    }

    /**
     * Radian threshold for the first pass of the second-segment search.
     */
    private final static float EPSILON = 1.0367256f; // 59.4deg

    /**
     * Scratch vectors shared by every call to the methods above, so overlapping calls would
     * overwrite each other's handles.
     */
    static final Vector3Df curveTmp1 = new Vector3Df();
    static final Vector3Df curveTmp2 = new Vector3Df();

}
