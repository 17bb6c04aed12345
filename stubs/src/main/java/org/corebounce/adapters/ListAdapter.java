// Stands in for the host application's row list adapter; not part of the plug-in.
package org.corebounce.adapters;

import java.util.List;

public abstract class ListAdapter<T> {
    /** A new row, copied from the given one. */
    protected abstract T createRow(T copyFrom);

    protected abstract List<T> getFromModel();

    public List<T> get() {
        return getFromModel();
    }
}
