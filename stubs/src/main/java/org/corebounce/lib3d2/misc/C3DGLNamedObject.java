// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.misc;

import javax.media.opengl.GL4;

/** A named GL object. No GL context is ever opened, so handles only track their disposal (inert). */
public class C3DGLNamedObject {
    public static class C3DGLHandle {
        private boolean disposed;

        public void dispose(GL4 gl) {
            disposed = true;
        }

        public boolean isDisposed() {
            return disposed;
        }
    }

    private final String name;

    public C3DGLNamedObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
