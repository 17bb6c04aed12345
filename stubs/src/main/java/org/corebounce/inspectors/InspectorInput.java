// Stands in for the host application's inspector input; not part of the plug-in.
package org.corebounce.inspectors;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The inspected objects with their lead; listeners hear about changes of the objects. */
public class InspectorInput<T> {
    private T[] objects;
    private T lead;
    private final Map<IMultiObjectListener<T>, Set<Class<?>>> listeners = new LinkedHashMap<>();

    public InspectorInput(T[] objects, T lead) {
        this.objects = objects.clone();
        this.lead = lead;
    }

    /** The objects that are T, in an array of runtime type T[]; the lead if it is one of them. */
    @SuppressWarnings("unchecked")
    public InspectorInput(Class<T> type, Collection<?> objects, Object lead) {
        List<T> typed = new ArrayList<>();
        for (Object o : objects)
            if (type.isInstance(o)) typed.add(type.cast(o));
        this.objects = typed.toArray((T[]) Array.newInstance(type, 0));
        this.lead = typed.contains(lead) ? type.cast(lead) : null;
    }

    /** The objects, narrowed by the filter if one is given. */
    public T[] getObjects(IInspectorInputFilter<T> filter) {
        return filter == null ? objects.clone() : filter.filterInput(objects.clone());
    }

    /** The lead object, or the first one. */
    public T getObject() {
        return lead != null ? lead : objects.length > 0 ? objects[0] : null;
    }

    public T getLeadOrFirstElement(IInspectorInputFilter<T> filter) {
        T[] filtered = getObjects(filter);
        for (T t : filtered)
            if (t == lead) return t;
        return filtered.length > 0 ? filtered[0] : null;
    }

    /** Adds a listener for objects of the given classes and tells it the current state at once. */
    public void addMultiObjectListener(IMultiObjectListener<T> listener, Set<Class<?>> classes) {
        listeners.put(listener, classes);
        listener.objectsChanged(this);
    }

    public void removeMultiObjectListener(IMultiObjectListener<T> listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners whose classes match one of the given objects (all, for null) that objects changed. */
    public void fireObjectsChanged(Collection<?> changed) {
        for (Map.Entry<IMultiObjectListener<T>, Set<Class<?>>> e : new ArrayList<>(listeners.entrySet()))
            if (changed == null || matches(e.getValue(), changed)) e.getKey().objectsChanged(this);
    }

    public void add(Collection<? extends T> added) {
        List<T> all = new ArrayList<>(Arrays.asList(objects));
        all.addAll(added);
        objects = all.toArray(Arrays.copyOf(objects, 0));
        for (IMultiObjectListener<T> l : new ArrayList<>(listeners.keySet())) l.objectsAdded(this, added);
    }

    public void remove(Collection<? extends T> removed) {
        List<T> all = new ArrayList<>(Arrays.asList(objects));
        all.removeAll(removed);
        objects = all.toArray(Arrays.copyOf(objects, 0));
        if (removed.contains(lead)) lead = null;
        for (IMultiObjectListener<T> l : new ArrayList<>(listeners.keySet())) l.objectsRemoved(this, removed);
    }

    private static boolean matches(Set<Class<?>> classes, Collection<?> changed) {
        if (classes == null || classes.isEmpty()) return true;
        for (Object o : changed)
            for (Class<?> c : classes)
                if (c.isInstance(o)) return true;
        return false;
    }
}
