// Stands in for the host application's shape source interface; not part of the plug-in.
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.trans.C3DOrigin;

public interface IDerivableSource extends IAttributeObject, IC3DObject {
    IDerivable[] getDerivables(boolean includingTransient);

    void setDerivables(IDerivable[] derivables);

    /** The layer (or sub-layer adapter) holding this source. */
    Object getContainer();

    String getLabel();

    C3DBoundingBox getBoundingBox();

    /** The model origin, for converting render to world coordinates. */
    C3DOrigin<?> getOrigin();

    /** Layer and variant packed into floats for the shape shaders. */
    float[] packLayerAndVariant();
}
