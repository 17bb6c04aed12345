// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

public interface IC3DUIVertexProvider extends IC3DVertexProvider {
    int getFaceCount();
}
