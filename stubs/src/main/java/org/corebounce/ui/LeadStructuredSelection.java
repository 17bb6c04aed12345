// Stands in for the host application's selection with a lead element; not part of the plug-in.
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.StructuredSelection;

public class LeadStructuredSelection extends StructuredSelection {
    private final Object lead;

    public LeadStructuredSelection(Collection<?> elements, Object lead) {
        super(new ArrayList<Object>(elements));
        this.lead = lead;
    }

    public LeadStructuredSelection(Collection<?> elements) {
        this(elements, elements.isEmpty() ? null : elements.iterator().next());
    }

    public Object getLeadElement() {
        return lead;
    }
}
