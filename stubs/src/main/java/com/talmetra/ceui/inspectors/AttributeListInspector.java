// Stands in for the host application's attribute inspector of shape sources; not part of the plug-in.
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.cemodel.CEModelUtilities;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiEditInspector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The attribute lists of the inspected objects themselves (no substitution), a labelled section per
 * list label, each a row container over all inspected objects.
 */
public class AttributeListInspector extends MultiEditInspector<IAttributeSourceProvider>
        implements IMultiObjectListener<IAttributeSourceProvider>, AttributeSection.IComboContainerFactory {
    private final Map<String, AttributeSection> sections = new LinkedHashMap<>();

    @Override
    public void createPartControl(Inspector inspector, Composite parent, InspectorInput<IAttributeSourceProvider> input) {
        createContent(parent);
        input.addMultiObjectListener(this, null);
    }

    @Override
    public String getName() {
        return sections.size() == 1 ? sections.keySet().iterator().next() : super.getName();
    }

    @Override
    public boolean setInput(InspectorInput<IAttributeSourceProvider> input) {
        boolean changed = super.setInput(input);
        collectSections();
        return changed;
    }

    /** Puts each attribute list of the inputs into the section of its label. */
    private void collectSections() {
        for (AttributeSection s : sections.values()) s.getAttributeLists().clear();
        for (IAttributeSourceProvider p : getInput().getObjects(null))
            for (int i = 0; i < p.getNumAttributeLists(); i++) {
                ListAdapter list = p.getAttributeListForInspector(i);
                sections.computeIfAbsent(p.getAttributeListLabel(i), AttributeSection::new).add(list);
            }
    }

    @Override
    public void objectsChanged(InspectorInput<IAttributeSourceProvider> input) {
        if (!getContent().isPresent() || getContent().get().isDisposed()) return;
        collectSections();
        boolean layout = false;
        for (AttributeSection s : sections.values()) layout |= s.refresh(this);
        if (layout) getContent().get().getParent().layout(true, true);
    }

    @Override
    public void objectsAdded(InspectorInput<IAttributeSourceProvider> input, Collection<? extends IAttributeSourceProvider> objects) {
        objectsChanged(input);
    }

    @Override
    public void objectsRemoved(InspectorInput<IAttributeSourceProvider> input, Collection<? extends IAttributeSourceProvider> objects) {
        objectsChanged(input);
    }

    @Override
    public AttributeSourceComboContainer createContainer(AttributeSection section) {
        Composite content = getContent().get();
        if (sections.size() > 1) {
            Label title = new Label(content, SWT.NONE);
            title.setText(section.getLabel());
        }
        AttributeSourceComboContainer container = new AttributeSourceComboContainer(content, SWT.NONE);
        container.setRowAdapter(new AttributeSourceRowAdaper(CEModelUtilities.getCEModelFor(getInput().getObject()), getInput(), "/", content.getFont()));
        container.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        container.setModel(CEModelUtilities.getCEModelFor(getInput().getObject()));
        container.setInput(getInput());
        return container;
    }

    @Override
    public void disposeInspectorAdapter() {
        if (getInput() != null) getInput().removeMultiObjectListener(this);
        for (AttributeSection s : sections.values()) s.dispose();
        sections.clear();
        super.disposeInspectorAdapter();
    }
}
