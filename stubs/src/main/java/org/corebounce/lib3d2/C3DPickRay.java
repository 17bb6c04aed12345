// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class C3DPickRay {
    private final Vector3Df origin = new Vector3Df();
    private final Vector3Df direction = new Vector3Df(0, -1, 0);

    public C3DPickRay() {
    }

    public C3DPickRay(Vector3Df origin, Vector3Df direction) {
        this.origin.set(origin);
        this.direction.set(direction);
    }

    /** The live origin vector. */
    public Vector3Df _getOrigin() {
        return origin;
    }

    /** The live direction vector. */
    public Vector3Df _getDirection() {
        return direction;
    }
}
