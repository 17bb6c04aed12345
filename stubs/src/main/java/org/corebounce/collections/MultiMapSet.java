// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A map from keys to sets of values. */
public class MultiMapSet<K, V> {
    public final Map<K, Set<V>> map = new LinkedHashMap<>();

    public boolean put(K key, V value) {
        return map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
    }

    /** The key's set, or a new empty set (not stored) when the key is absent. */
    public Set<V> get(K key) {
        Set<V> s = map.get(key);
        return s != null ? s : new LinkedHashSet<>();
    }

    /** Removes value from the key's set, and the key once its set is empty. */
    public boolean remove(K key, V value) {
        Set<V> s = map.get(key);
        if (s == null || !s.remove(value)) return false;
        if (s.isEmpty()) map.remove(key);
        return true;
    }

    public Set<V> removeKey(K key) {
        return map.remove(key);
    }

    public boolean isEmpty() { return map.isEmpty(); }

    public void clear() { map.clear(); }
}
