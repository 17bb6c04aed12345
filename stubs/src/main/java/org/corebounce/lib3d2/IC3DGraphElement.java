// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

/** Marker of graph nodes and edges; they are edited in place, so they are mutable objects. */
public interface IC3DGraphElement extends IC3DMutableObject {
}
