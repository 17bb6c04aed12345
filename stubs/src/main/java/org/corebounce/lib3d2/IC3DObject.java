// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

/** An object of the 3D scene; every scene object can be picked and found by its bounds. */
public interface IC3DObject extends IC3DIntersectableObject {
}
