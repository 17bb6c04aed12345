// Stands in for the host application's inspector input listener; not part of the plug-in.
package org.corebounce.inspectors;

import java.util.Collection;

public interface IMultiObjectListener<T> {
    void objectsChanged(InspectorInput<T> input);

    void objectsAdded(InspectorInput<T> input, Collection<? extends T> objects);

    void objectsRemoved(InspectorInput<T> input, Collection<? extends T> objects);
}
