// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

import java.util.Map;

/** A map that compares its keys by identity. */
public class IdentityHashMap<K, V> extends java.util.IdentityHashMap<K, V> {
    public IdentityHashMap() {
    }

    public IdentityHashMap(int expectedSize) {
        super(expectedSize);
    }

    public IdentityHashMap(Map<? extends K, ? extends V> m) {
        super(m);
    }
}
