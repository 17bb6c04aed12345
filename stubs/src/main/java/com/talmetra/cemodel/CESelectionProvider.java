// Stands in for the host application's selection of a model; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class CESelectionProvider implements ISelectionProvider {
    private final List<ISelectionChangedListener> listeners = new ArrayList<>();
    private LeadStructuredSelection selection = new LeadStructuredSelection(Collections.emptyList());

    CESelectionProvider() {
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener l) {
        listeners.remove(l);
    }

    @Override
    public LeadStructuredSelection getSelection() {
        return selection;
    }

    @Override
    public void setSelection(ISelection sel) {
        replaceSelection(sel);
    }

    /** Sets the selection and returns the previous one. */
    public LeadStructuredSelection replaceSelection(ISelection sel) {
        LeadStructuredSelection old = selection;
        if (sel instanceof LeadStructuredSelection)
            selection = (LeadStructuredSelection) sel;
        else if (sel instanceof IStructuredSelection)
            selection = new LeadStructuredSelection(((IStructuredSelection) sel).toList());
        else
            selection = new LeadStructuredSelection(Collections.emptyList());
        SelectionChangedEvent e = new SelectionChangedEvent(this, selection);
        for (ISelectionChangedListener l : new ArrayList<>(listeners))
            l.selectionChanged(e);
        return old;
    }

    public Object[] getSelectedObjects() {
        return selection.toArray();
    }

    public Set<Object> getSelectedObjectsSet() {
        return new LinkedHashSet<Object>(selection.toList());
    }

    /** Tells the listeners again that the selection is current, as its associated objects changed. */
    public void fireAssociatedObjectsChanged() {
        SelectionChangedEvent e = new SelectionChangedEvent(this, selection);
        for (ISelectionChangedListener l : new ArrayList<>(listeners))
            l.selectionChanged(e);
    }
}
