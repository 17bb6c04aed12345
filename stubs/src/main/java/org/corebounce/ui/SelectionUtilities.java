// Stands in for the host application's selection helpers; not part of the plug-in.
package org.corebounce.ui;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class SelectionUtilities {
    private SelectionUtilities() {
    }

    public static Set<Object> elements(ISelection selection) {
        return elements(selection, Object.class);
    }

    public static Set<Object> elements(ISelectionProvider provider) {
        return provider == null ? new LinkedHashSet<>() : elements(provider.getSelection());
    }

    public static <T> Set<T> elements(ISelection selection, Class<T> type) {
        Set<T> result = new LinkedHashSet<>();
        if (selection instanceof IStructuredSelection s)
            for (Object o : s.toList())
                if (type.isInstance(o)) result.add(type.cast(o));
        return result;
    }

    /** The lead element of a lead selection, else the first element, else null. */
    public static Object leadElement(ISelection selection) {
        if (selection instanceof LeadStructuredSelection l) return l.getLeadElement();
        if (selection instanceof IStructuredSelection s) return s.getFirstElement();
        return null;
    }
}
