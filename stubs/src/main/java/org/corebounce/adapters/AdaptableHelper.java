// Stands in for the host application's settings store; not part of the plug-in.
package org.corebounce.adapters;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;


import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.MutableFieldInfo;

/**
 * Keeps settings objects per model and key. {@code store} takes a snapshot of the object's
 * {@link AdaptableField} values, including those of its group objects (fields whose nested class
 * declares adaptable members); {@code load} makes a new object of the stored class and applies the
 * snapshot, so callers never share an instance with the store.
 */
public final class AdaptableHelper {
    private static final Map<Object, Map<String, Map.Entry<Class<?>, Map<String, Object>>>> STORE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private AdaptableHelper() {
    }

    /** A new object with the values stored under the key, or null when none of that class is stored. */
    public static Object load(Object model, Class<?> cls, String key) {
        Map.Entry<Class<?>, Map<String, Object>> stored;
        synchronized (STORE) {
            Map<String, Map.Entry<Class<?>, Map<String, Object>>> perModel = STORE.get(model);
            stored = perModel != null ? perModel.get(key) : null;
        }
        if (stored == null || !cls.isAssignableFrom(stored.getKey())) return null;
        Object obj;
        try {
            var ctor = stored.getKey().getDeclaredConstructor();
            ctor.setAccessible(true);
            obj = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make a " + stored.getKey().getName(), e);
        }
        Map<String, MutableFieldInfo> members = members(obj);
        for (Map.Entry<String, Object> e : stored.getValue().entrySet()) {
            MutableFieldInfo info = members.get(e.getKey());
            if (info != null) info.getAdapter().trySet(copy(e.getValue()), null);
        }
        return obj;
    }

    /** Stores a snapshot of the object's values; a null object removes the entry. */
    public static void store(Object model, String key, Object attributes) {
        synchronized (STORE) {
            Map<String, Map.Entry<Class<?>, Map<String, Object>>> perModel = STORE.computeIfAbsent(model, m -> new LinkedHashMap<>());
            if (attributes == null) {
                perModel.remove(key);
                return;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, MutableFieldInfo> e : members(attributes).entrySet()) values.put(e.getKey(), copy(e.getValue().getValue()));
            perModel.put(key, new AbstractMap.SimpleImmutableEntry<>(attributes.getClass(), values));
        }
    }

    /**
     * The adaptable members of a settings object and of its group objects, keyed "group.name" for groups,
     * where group is the name the group was added under (else the name of the field holding it).
     */
    public static Map<String, MutableFieldInfo> members(Object attributes) {
        Map<String, MutableFieldInfo> into = new LinkedHashMap<>();
        collect(attributes, attributes, "", into, Collections.newSetFromMap(new IdentityHashMap<>()));
        return into;
    }

    private static void collect(Object root, Object obj, String path, Map<String, MutableFieldInfo> into, Set<Object> visited) {
        if (!visited.add(obj)) return;
        MutableFieldInfo.collect(obj, path, into);
        for (Class<?> c = obj.getClass(); c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.getType().isPrimitive() || f.isAnnotationPresent(AdaptableField.class))
                    continue;
                Object v;
                try {
                    f.setAccessible(true);
                    v = f.get(obj);
                } catch (IllegalAccessException | RuntimeException e) {
                    continue;
                }
                if (v != null && v.getClass().isMemberClass() && MutableFieldInfo.hasAdaptableMembers(v.getClass())) {
                    String group = root instanceof CEAbstractAlgoAttributes a ? a.getGroupName(v) : null;
                    collect(root, v, path + (group != null ? group : f.getName()) + ".", into, visited);
                }
            }
        }
    }

    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) return value;
        int n = Array.getLength(value);
        Object a = Array.newInstance(value.getClass().getComponentType(), n);
        System.arraycopy(value, 0, a, 0, n);
        return a;
    }
}
