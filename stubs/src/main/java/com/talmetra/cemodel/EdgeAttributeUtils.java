// Stands in for the host application's edge attributes of shapes; not part of the plug-in.
package com.talmetra.cemodel;

/**
 * Per-edge attributes of a geometry, kept as arrays indexed by edge: orientation, street category
 * name and street width.
 */
public class EdgeAttributeUtils {
    public enum Orientation {
        FRONT, REAR, SIDE, INNER
    }

    static final String ORIENTATION = "/ce/edges/orientation", CATEGORY = "/ce/edges/streetCategory", WIDTH = "/ce/edges/streetWidth";

    /** Copies the current edge attributes of geom from its model into dst. */
    public static void copyEdgeAttributesNoUpdate(CEGeometry geom, CEObjectAttributeMap dst) {
        CEObjectAttributeMap src = geom.getModel().getAttributeMap();
        for (String key : new String[] { ORIENTATION, CATEGORY, WIDTH }) {
            Object v = src.get(geom, key);
            if (v instanceof String[])
                dst.putArrayNoUpdate(geom, key, ((String[]) v).clone());
            else if (v instanceof double[])
                dst.putArrayNoUpdate(geom, key, ((double[]) v).clone());
        }
    }

    /** Sets the attributes of edge edgeIndex of geom in map (arrays sized to the geometry's edges). */
    public static void addEdgeAttributesNoUpdate(CEGeometry geom, int edgeIndex, Orientation orientation, String category, double width,
            CEObjectAttributeMap map) {
        int n = geom.getEdgeCount();
        String[] o = strings(map.get(geom, ORIENTATION), n), c = strings(map.get(geom, CATEGORY), n);
        double[] w = doubles(map.get(geom, WIDTH), n);
        o[edgeIndex] = orientation.name();
        c[edgeIndex] = category == null ? "" : category;
        w[edgeIndex] = width;
        map.putArrayNoUpdate(geom, ORIENTATION, o);
        map.putArrayNoUpdate(geom, CATEGORY, c);
        map.putArrayNoUpdate(geom, WIDTH, w);
    }

    private static String[] strings(Object v, int n) {
        String[] ret = new String[n];
        java.util.Arrays.fill(ret, "");
        if (v instanceof String[])
            System.arraycopy(v, 0, ret, 0, Math.min(n, ((String[]) v).length));
        return ret;
    }

    private static double[] doubles(Object v, int n) {
        double[] ret = new double[n];
        java.util.Arrays.fill(ret, Double.NaN);
        if (v instanceof double[])
            System.arraycopy(v, 0, ret, 0, Math.min(n, ((double[]) v).length));
        return ret;
    }
}
