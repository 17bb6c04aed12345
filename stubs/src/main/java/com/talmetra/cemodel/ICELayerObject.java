// Stands in for the host application's layer object interface; not part of the plug-in.
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivableSource;

public interface ICELayerObject extends IDerivableSource, ICEModelProvider {
    CELayer getLayer();

    void setLayer(CELayer layer);
}
