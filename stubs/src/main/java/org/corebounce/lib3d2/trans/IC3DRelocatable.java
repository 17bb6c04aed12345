// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.trans;

/** Render-space data that moves when the origin moves. */
public interface IC3DRelocatable {
    /** Adds the offset to every render-space position. */
    void relocate(double dx, double dy, double dz);
}
