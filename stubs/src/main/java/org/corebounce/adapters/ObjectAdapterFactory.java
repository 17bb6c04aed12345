// Stands in for the host application's adapter factory; not part of the plug-in.
package org.corebounce.adapters;

import java.lang.reflect.Field;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

public final class ObjectAdapterFactory {
    private ObjectAdapterFactory() {
    }

    /**
     * The workspace resource named by the field's value. The field belongs to {@code obj} or to one
     * of its group objects. Null when the value names nothing or no workspace is open.
     */
    public static IResource getResource(Object obj, Field field) {
        Object holder = findHolder(obj, field.getDeclaringClass());
        if (holder == null) return null;
        Object value;
        try {
            field.setAccessible(true);
            value = field.get(holder);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (value instanceof IResource) return (IResource) value;
        if (!(value instanceof String) || ((String) value).isEmpty()) return null;
        try {
            return ResourcesPlugin.getWorkspace().getRoot().findMember(new Path((String) value));
        } catch (IllegalStateException e) {
            return null; // no workspace is running
        }
    }

    private static Object findHolder(Object obj, Class<?> declaring) {
        if (declaring.isInstance(obj)) return obj;
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!declaring.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(obj);
                    if (v != null) return v;
                } catch (IllegalAccessException | RuntimeException e) {
                    // not readable: look further
                }
            }
        }
        return null;
    }
}
