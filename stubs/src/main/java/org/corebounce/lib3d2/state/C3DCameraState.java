// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.state;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class C3DCameraState {
    /** Unit vector from the given render-space point towards the camera of the context. */
    public static Vector3Df getNegatedViewVectorRelative(C3DContext context, float[] point) {
        return context.getCamera().getNegatedViewVector();
    }
}
