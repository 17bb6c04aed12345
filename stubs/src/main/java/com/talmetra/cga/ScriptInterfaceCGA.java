// Stands in for the host application's shape script interface; not part of the plug-in.
package com.talmetra.cga;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ScriptInterfaceCGA {
    private ScriptInterfaceCGA() {
    }

    /** Flattens a script argument (a single object, an array, or nested collections) into a list, keeping order and duplicates. */
    public static List<Object> expandToList(Object objects) {
        List<Object> out = new ArrayList<>();
        expand(objects, out);
        return out;
    }

    /** Like expandToList, without duplicates (first occurrence wins). */
    public static Set<Object> expandToSet(Object objects) {
        Set<Object> out = new LinkedHashSet<>();
        expand(objects, out);
        return out;
    }

    private static void expand(Object o, java.util.Collection<Object> out) {
        if (o == null) return;
        if (o instanceof Iterable<?> it) {
            for (Object x : it) expand(x, out);
        } else if (o instanceof Object[] arr) {
            for (Object x : arr) expand(x, out);
        } else {
            out.add(o);
        }
    }
}
