// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

import java.util.TreeMap;

/** A map with float keys kept in ascending order. */
public class SortedFloatMap<V> {
    private final TreeMap<Float, V> map = new TreeMap<>();

    public V put(float key, V value) { return map.put(key, value); }

    public V get(float key) { return map.get(key); }

    /** The keys in ascending order. */
    public float[] keySet() {
        float[] r = new float[map.size()];
        int i = 0;
        for (Float k : map.keySet()) r[i++] = k;
        return r;
    }

    /** The value of the smallest key, or null when empty. */
    public V firstValue() { return map.isEmpty() ? null : map.firstEntry().getValue(); }

    public boolean isEmpty() { return map.isEmpty(); }

    public int size() { return map.size(); }

    public void clear() { map.clear(); }
}
