// Stands in for the host application's scene variant; not part of the plug-in.
package com.talmetra.cemodel;

/** A variant of the scene: objects of other variants, and objects of hidden layers, are not visible in it. */
public class CEVariant {
    public enum VisibilityType {
        DEFAULT, NOT_VISIBLE
    }

    private final long value;

    CEVariant(long value) {
        this.value = value;
    }

    public long getExclusiveValue() {
        return value;
    }

    public VisibilityType getVisibilityType(AbstractDerivableSource obj) {
        CELayer layer = obj.getLayer();
        if (layer == null || !layer.isVisible() || obj.getVariant() != value)
            return VisibilityType.NOT_VISIBLE;
        return VisibilityType.DEFAULT;
    }
}
