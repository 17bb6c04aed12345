// Stands in for the host application's import parameters; not part of the plug-in.
package com.talmetra.cemodel;

public interface IImportParams {
    Object get(String key);
}
