// Stands in for the host application's attribute section; not part of the plug-in.
package com.talmetra.ceui.inspectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.ui.pshelf.PShelfItem;

/** A labelled group of attribute lists, drawn by one row container created on its first refresh. */
public class AttributeSection {
    public interface IComboContainerFactory {
        AttributeSourceComboContainer createContainer(AttributeSection section);
    }

    private final String label;
    private final List<ListAdapter> lists = new ArrayList<>();
    private PShelfItem item;
    private AttributeSourceComboContainer container;

    public AttributeSection(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void add(ListAdapter list) {
        for (ListAdapter l : lists)
            if (l == list) return;
        lists.add(list);
    }

    /** Keeps only the lists contained (by identity) in the given collection. */
    public void retainAll(Collection<?> keep) {
        lists.removeIf(l -> keep.stream().noneMatch(k -> k == l));
    }

    public List<ListAdapter> getAttributeLists() {
        return lists;
    }

    public void setPShelfItem(PShelfItem item) {
        this.item = item;
    }

    public PShelfItem getPShelfItem() {
        return item;
    }

    /** Creates the container if needed and shows the current rows; true when a layout is needed. */
    public boolean refresh(IComboContainerFactory factory) {
        boolean layout = false;
        if (container == null || container.isDisposed()) {
            container = factory.createContainer(this);
            layout = true;
        }
        List<Object> rows = new ArrayList<>();
        for (ListAdapter l : lists) rows.addAll(l.get());
        return container.setRows(rows) | layout;
    }

    public void dispose() {
        if (container != null && !container.isDisposed()) container.dispose();
        container = null;
        lists.clear();
    }
}
