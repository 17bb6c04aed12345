// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/** A set that compares its elements by identity. */
public class IdentityHashSet<T> extends AbstractSet<T> {
    private final java.util.IdentityHashMap<T, Boolean> map;

    public IdentityHashSet() {
        map = new java.util.IdentityHashMap<>();
    }

    public IdentityHashSet(int expectedSize) {
        map = new java.util.IdentityHashMap<>(expectedSize);
    }

    public IdentityHashSet(Collection<? extends T> c) {
        this(Math.max(c.size(), 16));
        addAll(c);
    }

    @Override public boolean add(T e) { return map.put(e, Boolean.TRUE) == null; }

    @Override public boolean remove(Object o) { return map.remove(o) != null; }

    @Override public boolean contains(Object o) { return map.containsKey(o); }

    @Override public int size() { return map.size(); }

    @Override public void clear() { map.clear(); }

    @Override public Iterator<T> iterator() { return map.keySet().iterator(); }
}
