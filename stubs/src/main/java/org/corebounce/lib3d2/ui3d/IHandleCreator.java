// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.ui3d;

import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.IC3DMutableObject;

/** Creates the handles for a selection. */
public interface IHandleCreator<M> {
    void create(M model, Set<IC3DMutableObject> selection, List<IUI3DHandle> handles, boolean clearViewFlag);
}
