// Stands in for the host application's terrain/attribute layer driven by function code; not part of the plug-in.
package com.talmetra.ceattribute;

import com.talmetra.cemodel.CEAttributeLayer;

public class CEFunctionAttributeLayer extends CEAttributeLayer<Object> {
    public CEFunctionAttributeLayer(String label) {
        super(label);
    }
}
