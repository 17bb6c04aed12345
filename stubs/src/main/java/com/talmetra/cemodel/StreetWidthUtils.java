// Stands in for the host application's street width attributes of shapes; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.Arrays;

import com.esri.prt.clients.ce.IAttributeObject;

/** The width of the street along each edge of a shape, kept as a float array attribute. */
public class StreetWidthUtils {
    static final String KEY = "/ce/shape/streetWidth";

    /** Sets the street width along edge edgeIndex (other edges without a width hold NaN). */
    public static void addStreetWidthNoUpdate(IAttributeObject obj, int edgeIndex, float width, CEObjectAttributeMap map) {
        Object old = map.get(obj, KEY);
        double[] w = old instanceof double[] ? (double[]) old : new double[0];
        if (w.length <= edgeIndex) {
            int n = w.length;
            w = Arrays.copyOf(w, edgeIndex + 1);
            Arrays.fill(w, n, w.length, Double.NaN);
        } else {
            w = w.clone();
        }
        w[edgeIndex] = width;
        map.putArrayNoUpdate(obj, KEY, w);
    }

    public static void removeStreetWidthsNoUpdate(IAttributeObject obj, CEObjectAttributeMap map) {
        map.removeNoUpdate(obj, KEY);
    }
}
