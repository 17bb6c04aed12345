// Stands in for the host application's inspector provider interface; not part of the plug-in.
package org.corebounce.inspectors;

import java.util.List;

public interface IInspectorProvider {
    boolean isSupported(Object object);

    Object getTabType(Object object);

    List<IInspectorAdapter<Object>> createAdapters(Object object);

    int getPriority();

    String getTitle(Object object, int flags);
}
