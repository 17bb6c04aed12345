// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Iterates over several iterables one after the other. */
public class ItIt<T> implements Iterable<T> {
    private final List<Iterable<? extends T>> parts = new ArrayList<>();

    @SafeVarargs
    public ItIt(Iterable<? extends T>... iterables) {
        for (Iterable<? extends T> it : iterables)
            if (it != null) parts.add(it);
    }

    @Override
    public Iterator<T> iterator() {
        List<T> all = new ArrayList<>();
        for (Iterable<? extends T> it : parts)
            for (T t : it) all.add(t);
        return all.iterator();
    }
}
