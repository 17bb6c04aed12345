// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.snapper;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;

/** Outcome of a snap: the snapped position (null when nothing snapped) and the object snapped to (null for features). */
public class SnapResults {
    private final Vector3Df position;
    private final IC3DIntersectableObject object;
    private final SnapFeature feature;

    public SnapResults(Vector3Df position, IC3DIntersectableObject object, SnapFeature feature) {
        this.position = position;
        this.object = object;
        this.feature = feature;
    }

    public Vector3Df getSnapPosition() {
        return position;
    }

    public IC3DIntersectableObject getValidSnapObject() {
        return object;
    }

    public SnapFeature getSnapFeature() {
        return feature;
    }
}
