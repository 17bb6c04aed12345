// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.units;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.corebounce.lib3d2.C3DContext;

/** One instance of a state class per render context, created by its no-argument constructor on first request. */
public class C3DContextStateManager {
    private static final Map<C3DContext, Map<Class<?>, Object>> STATES = new WeakHashMap<>();

    public static synchronized <T> T getStateForContext(C3DContext context, Class<T> cls) {
        Map<Class<?>, Object> m = STATES.computeIfAbsent(context, c -> new LinkedHashMap<>());
        Object s = m.get(cls);
        if (s == null) {
            try {
                Constructor<T> c = cls.getDeclaredConstructor();
                c.setAccessible(true);
                s = c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + cls.getName(), e);
            }
            m.put(cls, s);
        }
        return cls.cast(s);
    }

    /** The instances of the class in all contexts that have one. */
    public static synchronized <T> Iterable<T> getStateForAllContexts(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Map<Class<?>, Object> m : STATES.values()) {
            Object s = m.get(cls);
            if (s != null)
                out.add(cls.cast(s));
        }
        return out;
    }

    public static synchronized void removeContext(C3DContext context) {
        STATES.remove(context);
    }
}
