// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A map from keys to lists of values. */
public class MultiMap<K, V> {
    public final Map<K, List<V>> map = new LinkedHashMap<>();

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /** The key's list, or a new empty list (not stored) when the key is absent. */
    public List<V> get(K key) {
        List<V> l = map.get(key);
        return l != null ? l : new ArrayList<>();
    }

    /** The distinct list objects among the values (several keys may share one list). */
    public Collection<List<V>> getUniqueLists() {
        IdentityHashSet<List<V>> seen = new IdentityHashSet<>();
        List<List<V>> r = new ArrayList<>();
        for (List<V> l : map.values())
            if (seen.add(l)) r.add(l);
        return r;
    }
}
