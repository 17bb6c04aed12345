// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/** A map with int keys kept in ascending order. */
public class SortedIntMap<V> {
    private final TreeMap<Integer, V> map = new TreeMap<>();

    public V put(int key, V value) { return map.put(key, value); }

    public V get(int key) { return map.get(key); }

    /** The values in ascending key order. */
    public Collection<V> values() { return new ArrayList<>(map.values()); }

    public int size() { return map.size(); }
}
