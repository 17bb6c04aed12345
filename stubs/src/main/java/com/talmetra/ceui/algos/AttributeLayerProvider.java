// Stands in for the host application's attribute layer choice list; not part of the plug-in.
package com.talmetra.ceui.algos;

import com.esri.lang.cga.CGABackendInfo;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The choices of a layer setting: the "none" entry, then the function attribute layers of the
 * current model (with an attribute name: only those whose function code declares it with the type).
 */
public class AttributeLayerProvider implements Supplier<List<Object>> {
    private final String none;
    private final String attributeName;
    private final CGABackendInfo.Type type;

    public AttributeLayerProvider(String none) {
        this(none, null, null);
    }

    public AttributeLayerProvider(String none, String attributeName, CGABackendInfo.Type type) {
        this.none = none;
        this.attributeName = attributeName;
        this.type = type;
    }

    @Override
    public List<Object> get() {
        List<Object> result = new ArrayList<>();
        result.add(none);
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model == null) return result;
        for (CELayer layer : model.getLayers()) {
            if (!(layer instanceof CEFunctionAttributeLayer)) continue;
            if (attributeName == null || declares(layer)) result.add(layer);
        }
        return result;
    }

    private boolean declares(CELayer layer) {
        return layer.getFunctionAttribute() != null && layer.getFunctionAttribute().getAttributeNames(type).contains(attributeName);
    }
}
