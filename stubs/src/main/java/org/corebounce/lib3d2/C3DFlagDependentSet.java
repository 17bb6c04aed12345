// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** The visible objects of a view, with the objects added since the last look and the isolation set. */
public class C3DFlagDependentSet implements Iterable<IC3DObject> {
    private final Set<IC3DObject> objects = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<IC3DObject> added = new LinkedHashSet<>();
    private final Set<IC3DObject> isolation = new LinkedHashSet<>();
    private boolean changed;

    public void add(IC3DObject o) {
        if (o != null && objects.add(o)) {
            added.add(o);
            changed = true;
        }
    }

    public void addAll(Collection<? extends IC3DObject> c) {
        for (IC3DObject o : c)
            add(o);
    }

    public void remove(Object o) {
        if (objects.remove(o)) {
            added.remove(o);
            changed = true;
        }
    }

    public void removeAll(Collection<?> c) {
        for (Object o : c)
            remove(o);
    }

    public boolean contains(Object o) {
        return objects.contains(o);
    }

    public int size() {
        return objects.size();
    }

    @Override
    public Iterator<IC3DObject> iterator() {
        return objects.iterator();
    }

    /** The objects added since the last call, as a new mutable set; the record is cleared. */
    public Set<IC3DObject> getAndClearAdded() {
        Set<IC3DObject> s = Collections.newSetFromMap(new IdentityHashMap<>());
        s.addAll(added);
        added.clear();
        return s;
    }

    public boolean hasChanged() {
        return changed;
    }

    public void clearChanged() {
        changed = false;
    }

    /** The objects shown in isolation mode (live). */
    public Set<IC3DObject> getIsolation() {
        return isolation;
    }

    public void addToIsolation(Collection<? extends IC3DObject> c) {
        if (isolation.addAll(c))
            changed = true;
    }

    public void clearIsolation() {
        if (!isolation.isEmpty()) {
            isolation.clear();
            changed = true;
        }
    }
}
