// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.IntersectionUtilities.RayPlane3DResult;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class ToolUtilities {
    /** Where the pointer's view ray meets the ground plane y = 0 (the ray origin if it never does). */
    public static Vector3Df mapToTerrain(C3DContext context, UIVector pointer) {
        Vector3Df o = new Vector3Df(), d = new Vector3Df();
        context.getViewRay(pointer, o, d);
        RayPlane3DResult r = IntersectionUtilities.rayPlane(o, d, new Vector3Df(0, 1, 0), 0, null);
        return r.type == RayPlane3DResult.Type.INTERSECTING ? new Vector3Df(r.point) : o;
    }
}
