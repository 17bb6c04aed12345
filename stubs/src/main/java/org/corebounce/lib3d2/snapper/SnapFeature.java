// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.snapper;

import org.corebounce.math.Vector3Df;

/** A snapping line through an origin along a direction (a point when the direction is zero). */
public class SnapFeature {
    public enum SnapFeatureType { POINT, GUIDE, PROJECTION_ON_LINE, STREET_PROLONGATION, STREET_ORTHO }

    private final SnapFeatureType type;
    private final Vector3Df origin, direction;
    private final Object source;

    public SnapFeature(SnapFeatureType type, Vector3Df origin, Vector3Df direction, Object source) {
        this.type = type;
        this.origin = new Vector3Df(origin);
        this.direction = direction == null ? new Vector3Df() : new Vector3Df(direction);
        this.source = source;
    }

    public SnapFeatureType getType() {
        return type;
    }

    public Vector3Df getOrigin() {
        return new Vector3Df(origin);
    }

    public Vector3Df getDirection() {
        return new Vector3Df(direction);
    }

    public Object getSource() {
        return source;
    }

    /** The point of the feature nearest to p in the x-z plane (the height follows the feature). */
    public Vector3Df project(Vector3Df p) {
        float dx = direction.c[0], dz = direction.c[2], l2 = dx * dx + dz * dz;
        if (l2 == 0)
            return new Vector3Df(origin);
        float t = ((p.c[0] - origin.c[0]) * dx + (p.c[2] - origin.c[2]) * dz) / l2;
        return new Vector3Df(origin.c[0] + t * dx, origin.c[1] + t * direction.c[1], origin.c[2] + t * dz);
    }
}
