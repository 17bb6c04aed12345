// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Spatial set of pickable objects; queries filter by bounding-box overlap in insertion order. */
public class C3DObjectSet {
    private final List<IC3DIntersectableObject> objects = new ArrayList<>();
    private final Map<IC3DIntersectableObject, Integer> index = new IdentityHashMap<>();

    public void add(IC3DIntersectableObject o) {
        if (o == null || index.containsKey(o))
            return;
        index.put(o, objects.size());
        objects.add(o);
    }

    /** Adds the pickable objects of the collection; other objects are skipped. */
    public void addAll(Collection<?> c) {
        for (Object o : c)
            if (o instanceof IC3DIntersectableObject)
                add((IC3DIntersectableObject) o);
    }

    public void remove(Object o) {
        Integer i = index.remove(o);
        if (i == null)
            return;
        objects.set(i, null);
        if (objects.size() > 64 && index.size() < objects.size() / 2)
            compact();
    }

    private void compact() {
        List<IC3DIntersectableObject> live = new ArrayList<>(index.size());
        for (IC3DIntersectableObject o : objects)
            if (o != null) {
                index.put(o, live.size());
                live.add(o);
            }
        objects.clear();
        objects.addAll(live);
    }

    public void removeAll(Collection<?> c) {
        for (Object o : c)
            remove(o);
    }

    public void removeAll() {
        objects.clear();
        index.clear();
    }

    public boolean contains(Object o) {
        return index.containsKey(o);
    }

    public int size() {
        return index.size();
    }

    /** Bounds are read at query time, so fitting the tree to its content needs no work here. */
    public void fit() {
    }

    /** Bounds are read at query time, so moved objects need no re-insertion. */
    public void updateAll() {
    }

    /** All objects whose bounding box overlaps the given box. */
    @SuppressWarnings("unchecked")
    public <T extends IC3DIntersectableObject> Collection<T> getPotentialIntersection(C3DBoundingBox box) {
        List<T> out = new ArrayList<>();
        for (IC3DIntersectableObject o : objects) {
            if (o == null)
                continue;
            C3DBoundingBox bb = o.getBoundingBox();
            if (bb != null && bb.intersects(box))
                out.add((T) o);
        }
        return out;
    }
}
