// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.buffers;

public interface IC3DMaterial {
    /** The texture path relative to the workspace, or null. */
    String getWSTexturePathShortened();
}
