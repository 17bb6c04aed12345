// Stands in for the host application's utility library; not part of the plug-in.
package org.corebounce.util;

public class NumberUtilities {
    public static Float valueOf(float v) {
        return Float.valueOf(v);
    }

    public static Double valueOf(double v) {
        return Double.valueOf(v);
    }
}
