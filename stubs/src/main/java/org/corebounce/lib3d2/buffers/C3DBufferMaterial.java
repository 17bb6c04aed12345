// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.buffers;

/** A material as it is uploaded together with buffer objects. */
public class C3DBufferMaterial {
    public final IC3DMaterial material;

    public C3DBufferMaterial(IC3DMaterial material) {
        this.material = material;
    }
}
