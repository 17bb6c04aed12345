// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.misc;

/** A shader program by name; never compiled, as no GL context exists (inert). */
public class C3DGLSLProgram extends C3DGLNamedObject {
    public C3DGLSLProgram(String name) {
        super(name);
    }
}
