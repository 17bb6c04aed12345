// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.math.Vector3Df;

/**
 * Pickable object. The default tests use the bounding box; the pick volume is given as a matrix
 * that maps render space onto the box [-1,1]^3.
 */
public interface IC3DIntersectableObject {
    enum IntersectionMode { INTERSECTS_OBJECT, CONTAINS_OBJECT, CONTAINS_COMPONENTS }

    enum IntersectionModeRay { OBJECT, COMPONENTS }

    final class RayIntersectionResult {
        public static final class Entry {
            public IC3DIntersectableObject object;
            public float distance;
            public Vector3Df isect;
            public float preference;
        }

        public final List<Entry> data = new ArrayList<>();

        public void add(IC3DIntersectableObject object, float distance, Vector3Df isect, float preference) {
            Entry e = new Entry();
            e.object = object;
            e.distance = distance;
            e.isect = isect == null ? null : new Vector3Df(isect);
            e.preference = preference;
            data.add(e);
        }

        public void clear() {
            data.clear();
        }

        /** The entry nearest to the ray origin, or null. */
        public Entry getClosest() {
            Entry best = null;
            for (Entry e : data)
                if (best == null || e.distance < best.distance)
                    best = e;
            return best;
        }
    }

    C3DBoundingBox getBoundingBox();

    default boolean getIntersection(C3DContext context, float[] viewport, IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
        C3DBoundingBox bb = getBoundingBox();
        if (bb == null || !bb.isValid())
            return false;
        boolean hit = mode == IntersectionMode.INTERSECTS_OBJECT ? C3DIntersection.intersectsBox(viewport, bb) : C3DIntersection.containsBox(viewport, bb);
        if (hit && result != null)
            result.add(this);
        return hit;
    }

    default boolean getIntersection(C3DIntersectionRaster raster, IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
        C3DBoundingBox bb = getBoundingBox();
        if (bb == null || !bb.isValid())
            return false;
        boolean hit = mode == IntersectionMode.INTERSECTS_OBJECT ? C3DIntersection.intersectsBox(raster.getMatrix(), bb)
                : C3DIntersection.containsBox(raster.getMatrix(), bb);
        if (hit && result != null)
            result.add(this);
        return hit;
    }

    default boolean getRayIntersection(C3DContext context, float[] viewport, IntersectionModeRay mode, Vector3Df origin, Vector3Df direction,
            RayIntersectionResult result) {
        C3DBoundingBox bb = getBoundingBox();
        if (bb == null || !bb.isValid() || !C3DIntersection.intersectsRayBBox(bb, origin, direction))
            return false;
        Vector3Df c = bb.getCenter();
        float t = c.sub(origin).dot(direction) / Math.max(1e-12f, direction.lengthSquared());
        Vector3Df p = new Vector3Df(origin.c[0] + t * direction.c[0], origin.c[1] + t * direction.c[1], origin.c[2] + t * direction.c[2]);
        result.add(this, t, p, 0f);
        return true;
    }
}
