// Stands in for the host application's inspector view; not part of the plug-in.
package org.corebounce.inspectors;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.ui.pshelf.PShelf;
import org.corebounce.ui.pshelf.PShelfItem;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows inspector adapters for the inspected objects in a shelf below a parent composite, one
 * item each; every adapter gets an input of the objects of its own type.
 */
public class Inspector {
    private final List<IInspectorAdapter<?>> adapters = new ArrayList<>();
    private final List<InspectorInput<?>> inputs = new ArrayList<>();
    private PShelf shelf;

    public void show(Composite parent, Collection<?> objects, Object lead, List<? extends IInspectorAdapter<?>> newAdapters) {
        clear();
        shelf = new PShelf(parent, 18, Inspector.class.getName());
        for (IInspectorAdapter<?> a : newAdapters) {
            PShelfItem item = new PShelfItem(shelf, 0);
            show(a, item.getBody(), objects, lead);
            item.setText(a.getName());
            adapters.add(a);
        }
        parent.layout(true, true);
    }

    private <T> void show(IInspectorAdapter<T> adapter, Composite body, Collection<?> objects, Object lead) {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) inputType(adapter.getClass());
        InspectorInput<T> input = new InspectorInput<>(type, objects, lead);
        inputs.add(input);
        adapter.setInput(input);
        adapter.createPartControl(this, body, input);
    }

    /** Tells the inputs that the given objects (all, for null) changed. */
    public void fireObjectsChanged(Collection<?> changed) {
        for (InspectorInput<?> i : inputs) i.fireObjectsChanged(changed);
    }

    public void clear() {
        for (IInspectorAdapter<?> a : adapters) a.disposeInspectorAdapter();
        adapters.clear();
        inputs.clear();
        if (shelf != null && !shelf.isDisposed()) shelf.dispose();
        shelf = null;
    }

    public List<IInspectorAdapter<?>> getAdapters() {
        return adapters;
    }

    /** The class an adapter class binds to the type parameter of IInspectorAdapter (Object if unknown). */
    static Class<?> inputType(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            List<Type> types = new ArrayList<>(List.of(c.getGenericInterfaces()));
            types.add(c.getGenericSuperclass());
            for (Type t : types) {
                if (t instanceof ParameterizedType p && p.getRawType() instanceof Class<?> raw && IInspectorAdapter.class.isAssignableFrom(raw)
                        && p.getActualTypeArguments()[0] instanceof Class<?> arg)
                    return arg;
            }
        }
        return Object.class;
    }
}
