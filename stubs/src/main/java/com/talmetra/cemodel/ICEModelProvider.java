// Stands in for the host application's model provider interface; not part of the plug-in.
package com.talmetra.cemodel;

public interface ICEModelProvider {
    CEModel getModel();
}
