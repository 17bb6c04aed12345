// Stands in for the host application's copy-attributes handler; not part of the plug-in.
package com.talmetra.ceui.commands.attributes;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.corebounce.ui.SelectionUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/** Copies the attribute lists of the selected lead object of type T onto the clipboard of its kind. */
public abstract class AbstractCopyAttributesHandler<T> extends AbstractHandler {
    protected abstract boolean isEnabled(T object, Object context);

    protected abstract AttributesTransfer.IAttributesProvider<?> createAttributesProvider(T object, ExecutionEvent event);

    protected abstract AttributesTransfer.Type getType(ExecutionEvent event);

    @Override
    public Object execute(ExecutionEvent event) {
        T object = getSelectedObject();
        if (object == null || !isEnabled(object, event)) return null;
        AttributesTransfer.getInstance(getType(event)).setContents(createAttributesProvider(object, event));
        return null;
    }

    @Override
    public boolean isEnabled() {
        T object = getSelectedObject();
        return object != null && isEnabled(object, null);
    }

    /** The lead (or first) selected element of the current model if it is a T. */
    protected T getSelectedObject() {
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model == null) return null;
        Object lead = SelectionUtilities.leadElement(model.getSelectionProvider().getSelection());
        Class<?> type = typeArgument(getClass(), AbstractCopyAttributesHandler.class);
        @SuppressWarnings("unchecked")
        T t = type.isInstance(lead) ? (T) lead : null;
        return t;
    }

    /** The class bound to the single type parameter of the generic base by the subclass chain of cls. */
    static Class<?> typeArgument(Class<?> cls, Class<?> base) {
        for (Class<?> c = cls; c != null && c != base; c = c.getSuperclass()) {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType p && p.getRawType() == base) {
                Type a = p.getActualTypeArguments()[0];
                if (a instanceof Class<?> k) return k;
                if (a instanceof ParameterizedType pa && pa.getRawType() instanceof Class<?> k) return k;
            }
        }
        return Object.class;
    }
}
