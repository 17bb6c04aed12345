// Stands in for the host application's inspector panel interface; not part of the plug-in.
package org.corebounce.inspectors;

import org.corebounce.rcp.IDUtilities;
import org.eclipse.swt.widgets.Composite;

public interface IInspectorAdapter<T> {
    default String getId() {
        return IDUtilities.id(getClass());
    }

    default String getName() {
        return getClass().getSimpleName();
    }

    /** Higher merit sorts first. */
    default int getMerit() {
        return 0;
    }

    void createPartControl(Inspector inspector, Composite parent, InspectorInput<T> input);

    InspectorInput<T> getInput();

    boolean setInput(InspectorInput<T> input);

    default void disposeInspectorAdapter() {
    }
}
