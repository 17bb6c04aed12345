// Stands in for the host application's inspector registry; not part of the plug-in.
package org.corebounce.inspectors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Inspector adapter classes registered per object type, and the registered inspector providers. */
public final class InspectorRegistry {
    public static final Comparator<IInspectorAdapter<?>> SORT_BY_MERIT = (a, b) -> Integer.compare(b.getMerit(), a.getMerit());

    private static final Map<Class<?>, Class<?>> ADAPTERS = new LinkedHashMap<>();
    private static final List<IInspectorProvider> PROVIDERS = new ArrayList<>();

    private InspectorRegistry() {
    }

    public static void registerAdapter(Class<?> adapterClass, Class<?> objectType) {
        ADAPTERS.put(adapterClass, objectType);
    }

    /** Registers the provider, replacing one of the same class registered before. */
    public static void registerProvider(IInspectorProvider provider) {
        PROVIDERS.removeIf(p -> p.getClass() == provider.getClass());
        PROVIDERS.add(provider);
        PROVIDERS.sort((a, b) -> Integer.compare(b.getPriority(), a.getPriority()));
    }

    public static List<IInspectorProvider> getProviders() {
        return PROVIDERS;
    }

    /** New adapters of every registered class whose object type the object has, sorted by merit. */
    public static List<IInspectorAdapter<Object>> createAdapters(Object object) {
        List<IInspectorAdapter<Object>> result = new ArrayList<>();
        for (Map.Entry<Class<?>, Class<?>> e : ADAPTERS.entrySet())
            if (e.getValue().isInstance(object)) result.add(createInspectorAdapter(e.getKey()));
        result.sort(SORT_BY_MERIT);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static IInspectorAdapter<Object> createInspectorAdapter(Class<?> adapterClass) {
        try {
            return (IInspectorAdapter<Object>) adapterClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create inspector " + adapterClass.getName(), e);
        }
    }
}
