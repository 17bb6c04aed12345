package com.talmetra.cestreet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.util.ArrayUtilities;

/**
 * Utility functions to map the lots of a CEStreetBlock to the lots of its previous
 * layout by means of barycentric coordinates.
 *
 */
public class ConsistencyUtilities {
    
    /** 
     * Bundles all barycentric coordinates (and node uuids) of a block's lots.
     */
    public static class BarCoords {
        
        /** 
         * Computes the barycentric coordinates of the provided lots relative to the block.
         */
        public BarCoords(CEStreetBlock block, ArrayList<C3DGeometry> lots, ArrayList<C3DGeometry> cornerLots, ArrayList<C3DGeometry> innerLots) {
            // The three lot lists are converted separately, so bc, bcCorners and bcInners keep
            // their own row order.
            bc = block.computeBarycentricCoords(lots);
            bcCorners = block.computeBarycentricCoords(cornerLots);
            bcInners = block.computeBarycentricCoords(innerLots);
            nodeUuids = block.computeNodeUuids();
        }
        public BarCoords(float[][] bc, float[][] bcCorners, float[][] bcInners, UUID[] uuids) {
            super();
            this.bc = bc;
            this.bcCorners = bcCorners;
            this.bcInners = bcInners;
            this.nodeUuids = uuids;
        }
        /**
         * Converts barcoords to another set of uuids. Each of the provided uuids
         * has to be one of this set's node uuids.
         */
        public BarCoords convert(UUID[] thatUuids) {
            // thatToMine[k] holds the index in nodeUuids for the k-th uuid found; the loop stops
            // once every "that" uuid is found.
            int cnt = 0;
            int[] thatToMine = new int[thatUuids.length];
            for (int i=0;i<thatUuids.length;i++) {// for each "that" uuid
                for(int j=0;j<nodeUuids.length;j++) {
                    if (thatUuids[i].equals(nodeUuids[j])) {
                        thatToMine[cnt++] = j;
                        break;
                    }
                }
                if (cnt==thatUuids.length) { break; } // already all "that" uuids in "this"
            }
            // Every given uuid must be present here, or the later entries of thatToMine stay 0.
            assert(cnt==thatUuids.length);
            float[][] newBc = convertBarCoords(bc,thatUuids,thatToMine);
            float[][] newBcCorners = convertBarCoords(bcCorners,thatUuids,thatToMine);
            float[][] newBcInners = convertBarCoords(bcInners,thatUuids,thatToMine);
            return new BarCoords(newBc, newBcCorners, newBcInners, thatUuids);
        }
        /**
         * Compute common subset of UUIDs between this barcoord set and the provided set.
         * The result is sorted.
         */
        UUID[] compCommonUUIDs(UUID[] thatUuids) {
            // A TreeSet removes duplicates and sorts the result by UUID order.
            TreeSet<UUID> all = new TreeSet<UUID>();
            Set<UUID> thatUuidSet = new HashSet<UUID>();
            for (UUID uuid : thatUuids) {
                thatUuidSet.add(uuid);
            }
            for (int j=0;j<nodeUuids.length;j++) {
                if (thatUuidSet.contains(nodeUuids[j])) {
                    all.add(nodeUuids[j]);
                }
            }
            return all.toArray(new UUID[all.size()]);
        }
        private static float[][] convertBarCoords(float[][] thisBc, UUID[] thatUuids, int[] thatToMine) {
            float[][] newBc = new float[thisBc.length][thatUuids.length];
            if (thisBc.length==0) { return newBc; } // nothing to do
            // Rescales the kept coordinates of each row so that they sum to one again. Example: 4
            // nodes kept to 3 turns a row {0.25,0.25,0.25,0.25} into {1/3,1/3,1/3}.
            for (int i=0;i<thisBc.length;i++) {
                float sum = 0;
                for (int j=0;j<thatUuids.length;j++) {
                    sum += thisBc[i][thatToMine[j]];
                }
                float ratio = 1/sum;
                for (int j=0;j<thatUuids.length;j++) {
                    newBc[i][j] = thisBc[i][thatToMine[j]]*ratio;
                }
            }
            return newBc;
        }
        public float[][] bc;
        public float[][] bcCorners;
        public float[][] bcInners;
        public UUID[] nodeUuids;
    }
    
    /**
     * Maps each current lot to a lot of the previous layout.
     */
    public static class Mapping {
        
        /**
         * Indices cover lots, then corner lots, then inner lots, in one array; -1 means no match.
         */
        public int[] closestSameType = null;
        public int[] one2oneSameType = null;
        /**
         * Like closestSameType, but corner and inner lots are mapped to the closest lot of any type
         * when the previous layout has no coordinates of their own type.
         */
        public int[] closestAnyType = null;
    }
    
    /**
     * Returns a Mapping whose arrays stay null when the block has no stored coordinates. The
     * current coordinates are always stored on the block for the next call.
     */
    public static Mapping compMapping(CEStreetBlock block, ArrayList<C3DGeometry> lots, ArrayList<C3DGeometry> cornerLots, ArrayList<C3DGeometry> innerLots) {
        BarCoords n = block.getBarCoords();
        BarCoords currentBarCoords = new BarCoords(block, lots, cornerLots, innerLots); // compute current "default"

        BarCoords o = currentBarCoords;
        if (n!=null) {
            // Stored and current rows only compare over the same nodes in the same order, so both
            // are reduced to the nodes they share.
            if (!ArrayUtilities.equals(n.nodeUuids, currentBarCoords.nodeUuids)) {
                // cannot directly compare barycentric coordinates -> use versions which only consist of the common nodes
                UUID[] common = o.compCommonUUIDs(n.nodeUuids);
                o = o.convert(common);
                n = n.convert(common);
            }
        }

        int[] closestCorner = null;
        int[] one2oneCorner = null;
        int[] closestInner = null;
        int[] one2oneInner = null;
        
        Mapping map = new Mapping();
        if (n!=null) {
            map.closestSameType = new int[lots.size()+cornerLots.size()+innerLots.size()];
            map.one2oneSameType = new int[lots.size()+cornerLots.size()+innerLots.size()];
            map.closestAnyType = new int[lots.size()+cornerLots.size()+innerLots.size()];
            reorderLotsAndBarCoords(n.bc, o.bc, map.closestSameType,map.one2oneSameType);
        }
        if (n!=null && cornerLots.size()>0) {
            closestCorner = new int[cornerLots.size()];
            one2oneCorner = new int[cornerLots.size()];
            if (n.bcCorners.length!=0) {
                reorderLotsAndBarCoords(n.bcCorners, o.bcCorners, closestCorner,one2oneCorner);
            } else {
                // Without stored corner coordinates, corners are matched against plain lots, and
                // no one-to-one result is produced.
                reorderLotsAndBarCoords(n.bc, o.bcCorners, closestCorner,null);
            }
        }
        if (n!=null && innerLots.size()>0) {
            closestInner = new int[innerLots.size()];
            one2oneInner = new int[innerLots.size()];
            if (n.bcInners.length!=0) {
                reorderLotsAndBarCoords(n.bcInners, o.bcInners, closestInner,one2oneInner);
            } else {
                reorderLotsAndBarCoords(n.bc, o.bcInners, closestInner,null);
            }
        }
        int cornerOffset = 0;
        if (n!=null) {
            // Shifts indices when the previous layout had a different number of plain lots.
            // Example: 5 stored and 4 current gives an offset of 1.
            cornerOffset = n.bc.length-o.bc.length;
        }
        int innerOffset = 0;
        if (n!=null) {
            if (n.bcCorners!=null && o.bcCorners!=null) {
                // Corner and plain count differences together shift the start of the inner lot
                // range.
                innerOffset = n.bc.length+n.bcCorners.length-(o.bc.length+o.bcCorners.length);
            } else {
                innerOffset = n.bc.length-o.bc.length;
            }
        }

        // Finalize "SameType" mapping by applying offsets.
        if (map.closestSameType!=null && map.one2oneSameType!=null) {

            for (int i=0;i<cornerLots.size();i++) {
                assert (n!=null && n.bcCorners!=null);
                if (n.bcCorners.length!=0) {
                    assert(closestCorner!=null);
                    assert(one2oneCorner!=null);
                    map.closestSameType[i+lots.size()] = closestCorner[i]+lots.size()+cornerOffset;
                    if (one2oneCorner[i]!=-1) {
                        map.one2oneSameType[i+lots.size()] = one2oneCorner[i]+lots.size()+cornerOffset;
                    } else {
                        map.one2oneSameType[i+lots.size()] = one2oneCorner[i]; // -1 
                    }
                } else {
                    map.closestSameType[i+lots.size()] = -1;
                    map.one2oneSameType[i+lots.size()] = -1;
                }
            }

            for (int i=0;i<innerLots.size();i++) {
                if (n==null || n.bcInners.length==0) {
                    map.closestSameType[i+lots.size()+cornerLots.size()] = -1;
                    map.one2oneSameType[i+lots.size()+cornerLots.size()] = -1;
                } else {
                    assert(closestInner!=null);
                    assert(one2oneInner!=null);
                    map.closestSameType[i+lots.size()+cornerLots.size()] = closestInner[i]+lots.size()+cornerLots.size()+innerOffset;
                    if (one2oneInner[i]!=-1){
                        map.one2oneSameType[i+lots.size()+cornerLots.size()] = one2oneInner[i]+lots.size()+cornerLots.size()+innerOffset;
                    } else {
                        map.one2oneSameType[i+lots.size()+cornerLots.size()] = one2oneInner[i]; // -1
                    }
                }
            }
        }

        if (map.closestSameType!=null) {
            assert (map.closestAnyType!=null);
            assert (n!=null && n.bcCorners!=null);
            for (int i=0;i<map.closestSameType.length;i++) {
                map.closestAnyType[i] = map.closestSameType[i];
            }
            // Here closestCorner indexes stored plain lots, so it is copied without any offset.
            if (n.bcCorners.length==0) {
                for (int i=0;i<cornerLots.size();i++) {
                    assert (closestCorner!=null);
                    map.closestAnyType[i+lots.size()] = closestCorner[i];
                }
            }
            if (n.bcInners.length==0) {
                for (int i=0;i<innerLots.size();i++) {
                    assert (closestInner!=null);
                    map.closestAnyType[i+lots.size()+cornerLots.size()] = closestInner[i];
                }
            }
        }
        
        // A null closestSameType means identity, so readers must treat null as "lot i maps to lot
        // i".
        if (map.closestSameType!=null) {
            if (isIdentityMapping(map.closestSameType)) {
                // Simplify - in order to always have a compact representation "null" in contrast to a full yet
                // identity mapping.
                map.closestSameType = null;
            
            }
        }

        // Store the newly computed coordinates for the next comparison.
        block.setBarCoords(currentBarCoords);

        return map;
    }

    /**
     * True for an empty array as well.
     */
    private static boolean isIdentityMapping(int[] closest) {
        assert(closest!=null);
        for (int i=0;i<closest.length;i++) {
            if (closest[i]!=i) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each row of bcVertices, closest receives the index of the nearest bcSpaces row by
     * squared distance. Returns false without finishing when the time runs out or the row lengths
     * differ; the rows not matched then keep their own index and no one-to-one partner.
     */
    private static boolean reorderLotsAndBarCoords(float[][]bcSpaces, float[][] bcVertices, int[] closest, int[] one2one) {
        // match each entry of bcVertices to the closest entry of bcSpaces
        int matchCountSpaces = bcSpaces.length;
        int matchCountVertices = bcVertices.length;
        // The scratch buffers are static and shared by all calls, and only grow.
        if (mappingTmpInt.length<matchCountSpaces) {
            mappingTmpFloat = new float[matchCountSpaces];
            mappingTmpInt = new int[matchCountSpaces];
        }
        for (int j=0;j<matchCountSpaces;j++) {
            mappingTmpFloat[j] = Float.MAX_VALUE;
            mappingTmpInt[j] = -1;
        }
        for (int i=0;i<matchCountVertices;i++) {
            closest[i] = i;
            if (one2one!=null) {
                one2one[i] = -1;
            }
        }
        boolean isIdentityMapping = true;
        long start = System.currentTimeMillis();
        for (int i=0;i<matchCountVertices;i++) {
            // Matching is quadratic in lot count, so it is capped at 400 ms of wall time.
            if(System.currentTimeMillis()-start>=400) {
                // give up if matching takes too long
                return false;
            }
            int bestIx = -1;
            float bestScore = Float.MAX_VALUE;
            for (int j=0;j<matchCountSpaces;j++) {
                float dist = 0;
                int cornersCount = bcSpaces[j].length;
                if (cornersCount!=bcVertices[i].length) {
                    return false;
                }
                for (int k=0;k<cornersCount;k++) {
                    float diff = (bcVertices[i][k]-bcSpaces[j][k]);
                    dist += diff*diff;
                }
                if (dist < bestScore) {
                    bestScore = dist;
                    bestIx = j;
                }
            }
            closest[i] = bestIx;
            // Each space keeps only its nearest vertex; on ties the earlier vertex wins because
            // the comparison is strict.
            if (bestIx!=-1 && bestScore < mappingTmpFloat[bestIx]) {
                mappingTmpFloat[bestIx] = bestScore;
                mappingTmpInt[bestIx] = i;
            }
            if (isIdentityMapping && closest[i]!=i) {
                isIdentityMapping = false;
            }

        }

        // one2one is -1 for every vertex that did not win its nearest space, so it pairs each
        // space with at most one vertex.
        if (one2one!=null) {
            for (int i=0;i<matchCountVertices;i++) {
                one2one[i] = -1;
            }
            for (int j=0;j<matchCountSpaces;j++) {
                if (mappingTmpInt[j]!=-1) {
                    one2one[mappingTmpInt[j]] = j;
                }
            }
        }
        return isIdentityMapping;
    }

    private static float[] mappingTmpFloat = new float[32];
    private static int[] mappingTmpInt = new int[32];
}
