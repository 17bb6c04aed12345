// Stands in for the host application's CGA annotations; not part of the plug-in.
package com.esri.lang.cga.ast;

public abstract class Annotation {
    public static class FloatRange extends Annotation {
        public final double low, high;

        public FloatRange(double low, double high) {
            this.low = low;
            this.high = high;
        }
    }

    public static class EnumRange extends Annotation {
        public final String[] values, labels;

        public EnumRange(String[] values, String[] labels) {
            this.values = values;
            this.labels = labels;
        }
    }
}
