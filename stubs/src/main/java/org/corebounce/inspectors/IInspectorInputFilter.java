// Stands in for the host application's inspector input filter; not part of the plug-in.
package org.corebounce.inspectors;

public interface IInspectorInputFilter<T> {
    T[] filterInput(T[] elements);
}
