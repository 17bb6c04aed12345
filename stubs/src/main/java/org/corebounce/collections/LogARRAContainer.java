// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.Collection;

/** A set of elements (by identity) with constant-time add, remove, contains and random sampling. */
public class LogARRAContainer<T> {
    private final ArrayList<T> items = new ArrayList<>();
    private final java.util.IdentityHashMap<T, Integer> index = new java.util.IdentityHashMap<>();

    public boolean add(T t) {
        if (index.containsKey(t)) return false;
        index.put(t, items.size());
        items.add(t);
        return true;
    }

    public boolean remove(T t) {
        Integer i = index.remove(t);
        if (i == null) return false;
        T last = items.remove(items.size() - 1);
        if (last != t) {
            items.set(i, last);
            index.put(last, i);
        }
        return true;
    }

    public boolean contains(T t) { return index.containsKey(t); }

    public boolean isEmpty() { return items.isEmpty(); }

    public void clear() {
        items.clear();
        index.clear();
    }

    /** A uniformly random element, or null when empty. */
    public T sample() {
        return items.isEmpty() ? null : items.get((int) (Math.random() * items.size()));
    }

    /** Adds all elements to out and returns it. */
    public <C extends Collection<? super T>> C getAll(C out) {
        out.addAll(items);
        return out;
    }
}
