// Stands in for the host application's layer group; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.List;

/** A group of layers in the scene tree. */
public class CELayerGroup {
    private final List<CELayer> layers = new ArrayList<>();

    public CELayerGroup(List<CELayer> layers) {
        this.layers.addAll(layers);
    }

    public Object[] getChildren(Object object) {
        return layers.toArray();
    }
}
