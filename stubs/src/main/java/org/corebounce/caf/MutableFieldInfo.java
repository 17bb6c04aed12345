// Stands in for the host application's field reflection; not part of the plug-in.
package org.corebounce.caf;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * One {@link AdaptableField} member of an object: an annotated field, or a getter/setter pair
 * matched by annotation name (the getter carries the full annotation).
 */
public class MutableFieldInfo {
    private final Object owner;
    private final String name;
    private final AdaptableField annotation;
    private final Field field;
    private final Method getter;
    private final Method setter;
    private final Map<Flags.Flag, Object> flagValues = new EnumMap<>(Flags.Flag.class);
    private final AbstractAdapter<Object> adapter = new AbstractAdapter<Object>() {
        @Override
        public boolean trySet(Object value, Object cmd) {
            return apply(value);
        }
    };

    private MutableFieldInfo(Object owner, String name, AdaptableField annotation, Field field, Method getter, Method setter) {
        this.owner = owner;
        this.name = name;
        this.annotation = annotation;
        this.field = field;
        this.getter = getter;
        this.setter = setter;
    }

    /**
     * Puts the adaptable members declared by the class of {@code owner} (and its superclasses) into
     * {@code into}, keyed {@code pathPrefix + annotation name}, in the order of their prefixes.
     */
    public static void collect(Object owner, String pathPrefix, Map<String, MutableFieldInfo> into) {
        Map<String, Field> fields = new LinkedHashMap<>();
        Map<String, Method> getters = new LinkedHashMap<>();
        Map<String, Method> setters = new LinkedHashMap<>();
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                AdaptableField a = f.getAnnotation(AdaptableField.class);
                if (a != null && !fields.containsKey(a.name())) {
                    f.setAccessible(true);
                    fields.put(a.name(), f);
                }
            }
            for (Method m : c.getDeclaredMethods()) {
                AdaptableField a = m.getAnnotation(AdaptableField.class);
                if (a == null || m.isBridge() || m.isSynthetic()) continue;
                Map<String, Method> target = m.getParameterCount() == 0 && m.getReturnType() != void.class ? getters
                        : m.getParameterCount() == 1 ? setters : null;
                if (target != null && !target.containsKey(a.name())) {
                    m.setAccessible(true);
                    target.put(a.name(), m);
                }
            }
        }
        List<MutableFieldInfo> infos = new ArrayList<>();
        for (Field f : fields.values()) infos.add(new MutableFieldInfo(owner, f.getAnnotation(AdaptableField.class).name(),
                f.getAnnotation(AdaptableField.class), f, null, null));
        for (Map.Entry<String, Method> e : getters.entrySet()) {
            if (fields.containsKey(e.getKey())) continue;
            infos.add(new MutableFieldInfo(owner, e.getKey(), e.getValue().getAnnotation(AdaptableField.class), null, e.getValue(),
                    setters.get(e.getKey())));
        }
        for (Map.Entry<String, Method> e : setters.entrySet()) {
            if (fields.containsKey(e.getKey()) || getters.containsKey(e.getKey())) continue;
            infos.add(new MutableFieldInfo(owner, e.getKey(), e.getValue().getAnnotation(AdaptableField.class), null, null, e.getValue()));
        }
        infos.sort(Comparator.comparing(i -> i.annotation.prefix()));
        for (MutableFieldInfo i : infos) into.put(pathPrefix + i.name, i);
    }

    /** Whether the class or a superclass declares an {@link AdaptableField} member. */
    public static boolean hasAdaptableMembers(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().startsWith("java.")) return false;
            for (Field f : c.getDeclaredFields()) if (f.isAnnotationPresent(AdaptableField.class)) return true;
            for (Method m : c.getDeclaredMethods()) if (m.isAnnotationPresent(AdaptableField.class)) return true;
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public AdaptableField getAnnotation() {
        return annotation;
    }

    /** The annotated field, or null for a getter/setter pair. */
    public Field getField() {
        return field;
    }

    public Class<?> getType() {
        if (setter != null) return setter.getParameterTypes()[0];
        return getter != null ? getter.getReturnType() : field.getType();
    }

    public AbstractAdapter<?> getAdapter() {
        return adapter;
    }

    /** The current value, read from the field or the getter (null for a setter without getter). */
    public Object getValue() {
        try {
            if (field != null) return field.get(owner);
            return getter != null ? getter.invoke(owner) : null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
    }

    /** The value given to {@link #set(Flags.Flag, Object)} for the flag, or null. */
    public Object get(Flags.Flag flag) {
        return flagValues.get(flag);
    }

    public void set(Flags.Flag flag, Object value) {
        flagValues.put(flag, value);
    }

    /** Sets the member from its text form; false when the text does not convert or is out of range. */
    public boolean trySet(String text) {
        return adapter.trySet(text, null);
    }

    private boolean apply(Object value) {
        Object v;
        try {
            v = convert(value, getType());
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (v instanceof Number && wrap(getType()) != Object.class) {
            double d = ((Number) v).doubleValue();
            if (d < annotation.min() || d > annotation.max()) return false;
        }
        try {
            if (setter != null) setter.invoke(owner, v);
            else if (field != null && !Modifier.isFinal(field.getModifiers())) field.set(owner, v);
            else return false;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
        adapter.fireRedraw();
        return true;
    }

    private Object convert(Object value, Class<?> type) {
        if (value == null) {
            if (type.isPrimitive()) throw new IllegalArgumentException("null for " + type);
            return null;
        }
        Iterable<?> choices = choices();
        if (choices != null && value instanceof String) {
            for (Object c : choices) if (c != null && c.toString().equals(value)) return c;
            throw new IllegalArgumentException("not in the list: " + value);
        }
        Class<?> box = wrap(type);
        if (box.isInstance(value)) return value;
        if (Number.class.isAssignableFrom(box) && (value instanceof Number || value instanceof String)) {
            double d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(((String) value).trim());
            if (box == Double.class) return d;
            if (box == Float.class) return (float) d;
            if (d != Math.rint(d)) throw new IllegalArgumentException("not a whole number: " + value);
            if (box == Integer.class) return (int) d;
            if (box == Long.class) return (long) d;
            if (box == Short.class) return (short) d;
            if (box == Byte.class) return (byte) d;
        }
        if (box == Boolean.class && value instanceof String) {
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return Boolean.valueOf(s);
        }
        if (type.isEnum()) {
            String s = value.toString();
            for (Object c : type.getEnumConstants()) if (c.toString().equals(s)) return c;
            for (Object c : type.getEnumConstants()) if (((Enum<?>) c).name().equals(s)) return c;
            for (Object c : type.getEnumConstants()) if (c.toString().equalsIgnoreCase(s)) return c;
        }
        if (type == String.class) return value.toString();
        throw new IllegalArgumentException("cannot convert " + value + " to " + type);
    }

    /** The choices of a FIXED_LIST member when its provider is an array, an Iterable or a Supplier of one. */
    private Iterable<?> choices() {
        Object p = flagValues.get(Flags.Flag.FIXED_LIST);
        if (p instanceof Supplier) p = ((Supplier<?>) p).get();
        if (p instanceof Object[]) return Arrays.asList((Object[]) p);
        return p instanceof Iterable ? (Iterable<?>) p : null;
    }

    private static Class<?> wrap(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == float.class) return Float.class;
        if (t == double.class) return Double.class;
        if (t == boolean.class) return Boolean.class;
        if (t == long.class) return Long.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        return t == char.class ? Character.class : Void.class;
    }

    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable t = e.getCause();
        if (t instanceof RuntimeException) return (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        return new IllegalStateException(t);
    }
}
