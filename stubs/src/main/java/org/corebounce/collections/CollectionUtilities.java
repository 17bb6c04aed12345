// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

import java.util.Collection;

/** Untyped on purpose: callers add to collections declared with wildcards. */
public class CollectionUtilities {
    @SuppressWarnings("unchecked")
    private static Collection<Object> raw(Collection<?> c) {
        return (Collection<Object>) c;
    }

    public static void addAll(Collection<?> dst, Object[] src) {
        for (Object o : src) raw(dst).add(o);
    }

    public static void addAll(Collection<?> dst, Iterable<?> src) {
        for (Object o : src) raw(dst).add(o);
    }

    /** Removes every element of src from dst (one occurrence each). */
    public static void removeAll(Collection<?> dst, Iterable<?> src) {
        for (Object o : src) dst.remove(o);
    }

    /** Adds o unless dst already contains it; returns whether it was added. */
    public static boolean addIfUnique(Collection<?> dst, Object o) {
        return !dst.contains(o) && raw(dst).add(o);
    }
}
