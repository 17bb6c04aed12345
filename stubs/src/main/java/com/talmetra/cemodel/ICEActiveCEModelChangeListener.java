// Stands in for the host application's current-model listener; not part of the plug-in.
package com.talmetra.cemodel;

public interface ICEActiveCEModelChangeListener {
    void activeModelChanged(CEModel oldModel, CEModel newModel);
}
