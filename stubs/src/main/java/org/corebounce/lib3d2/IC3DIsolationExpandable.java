// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import java.util.Set;

public interface IC3DIsolationExpandable {
    void isolationExpand(Set<IC3DObject> objects);
}
