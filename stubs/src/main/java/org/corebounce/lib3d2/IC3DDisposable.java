// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import javax.media.opengl.GL4;

public interface IC3DDisposable {
    void dispose(GL4 gl);
}
