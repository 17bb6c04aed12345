// Stands in for the host application's shape operations; not part of the plug-in.
package com.talmetra.ceshape;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;

public final class ShapeOperationsUtils {
    private ShapeOperationsUtils() {
    }

    /** The variant the model shows; the stand-in model has the default variant only. */
    public static CEVariant getVisibleVariant(CEModel model) {
        return CEVariants.DEFAULT_VARIANT;
    }

    /**
     * The layer of the model that stands for the given one: the layer itself while it belongs to
     * the model, else the model's layer with the same UUID, else null.
     */
    public static CELayer updateLayerReference(CELayer layer, CEModel model) {
        if (layer == null || model == null) return null;
        for (CELayer l : model.getLayers())
            if (l == layer) return layer;
        for (CELayer l : model.getLayers())
            if (l.getUUID().equals(layer.getUUID())) return l;
        return null;
    }
}
