// Stands in for the host application's attribute (terrain, map) layer; not part of the plug-in.
package com.talmetra.cemodel;

/** A layer whose function attribute gives values such as "elevation" or "obstacle" over the ground plane. */
public abstract class CEAttributeLayer<T> extends CELayer {
    protected CEAttributeLayer(String label) {
        super(label);
    }

    @Override
    public String getTypeLabel() {
        return "Map Layer";
    }
}
