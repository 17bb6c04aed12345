// Stands in for the host application's model listener; not part of the plug-in.
package com.talmetra.cemodel;

public interface ICEModelListener {
    void preferencesChanged(CEModel model, Object data);

    void dataStoreChanged(CEModel model, Object data);

    void modelRelocated(double dx, double dy, double dz);

    void save(CEModel model);
}
