// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

/** A line segment between two points, pickable (temporary lines of tools). */
public class Line3Df implements IC3DIntersectableObject {
    public final Vector3Df p0 = new Vector3Df(), p1 = new Vector3Df();

    public Line3Df() {
    }

    public Line3Df(Vector3Df p0, Vector3Df p1) {
        this.p0.set(p0);
        this.p1.set(p1);
    }

    public float length() {
        return p0.distance(p1);
    }

    @Override
    public C3DBoundingBox getBoundingBox() {
        return new C3DBoundingBox().add(p0).add(p1);
    }
}
