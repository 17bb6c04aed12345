// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.trans;

public interface IC3DOriginProvider {
    C3DOrigin<?> getOrigin();
}
