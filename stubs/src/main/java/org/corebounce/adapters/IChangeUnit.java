// Stands in for the host application's change listener; not part of the plug-in.
package org.corebounce.adapters;

import java.util.Collection;

/** Receives the changes of the kinds it was inserted for, then one commit per batch. */
public interface IChangeUnit<T> {
    /** Returns true when the unit has work for {@link #commitChanges()}. */
    boolean addChange(ChangeCore.Change kind, T model, Object container, Collection<?> elements);

    void commitChanges();
}
