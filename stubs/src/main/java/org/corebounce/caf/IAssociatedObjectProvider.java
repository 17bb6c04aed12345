// Stands in for the host application's associated-object interface; not part of the plug-in.
package org.corebounce.caf;

import java.util.Collection;

public interface IAssociatedObjectProvider {
    void getAssociatedObjects(Collection<Object> holder);
}
