// Stands in for the host application's inspector view; not part of the plug-in. A plain SWT pane of the
// window: for the model's selection it asks the registered inspector providers (else the registry) for
// inspector adapters and shows them, a tab per tab type, and follows selection and model changes.
package com.talmetra.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.caf.IAssociatedObjectProvider;
import org.corebounce.inspectors.IInspectorAdapter;
import org.corebounce.inspectors.IInspectorProvider;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorRegistry;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.inspectors.AdaptableFieldInspector;
import com.talmetra.ceui.inspectors.AttributeListInspector;

public class InspectorPane extends Composite {
    static {
        // the application's own inspectors: settings of layers, attribute lists of shape sources
        InspectorRegistry.registerAdapter(AdaptableFieldInspector.class, CELayer.class);
        InspectorRegistry.registerAdapter(AttributeListInspector.class, IDerivableSource.class);
    }

    /** One tab: its title, the inspected objects, and the inspector showing their adapters. */
    public static final class Tab {
        public final String title;
        public final List<Object> objects;
        public final Inspector inspector = new Inspector();
        public final CTabItem item;

        Tab(String title, List<Object> objects, CTabItem item) {
            this.title = title;
            this.objects = objects;
            this.item = item;
        }
    }

    private final CEModel model;
    private final Runnable afterChange;
    private final CTabFolder folder;
    private final List<Tab> tabs = new ArrayList<>();
    private final ISelectionChangedListener selectionListener = e -> schedule(true);
    private final IChangeUnit<Object> changeUnit = new IChangeUnit<Object>() {
        @Override
        public boolean addChange(ChangeCore.Change kind, Object m, Object container, Collection<?> elements) {
            return true;
        }

        @Override
        public void commitChanges() {
            schedule(false);
        }
    };
    private boolean rebuildPending, refreshPending;

    /** A pane on the model's selection; afterChange (may be null) runs after each change of the model. */
    public InspectorPane(Composite parent, CEModel model, Runnable afterChange) {
        super(parent, SWT.NONE);
        this.model = model;
        this.afterChange = afterChange;
        setLayout(new FillLayout());
        folder = new CTabFolder(this, SWT.BORDER | SWT.FLAT);
        model.getSelectionProvider().addSelectionChangedListener(selectionListener);
        model.getChangeCore().insert(changeUnit, ChangeCore.ANY_CHANGE);
        addDisposeListener(e -> {
            model.getSelectionProvider().removeSelectionChangedListener(selectionListener);
            model.getChangeCore().remove(changeUnit);
            clear();
        });
        rebuild();
    }

    /** Adds the pane beside the window's top view (a third of the width); it refreshes the window after model changes. */
    public static InspectorPane add(Workbench wb) {
        InspectorPane pane = new InspectorPane(wb.body, wb.model, wb::refresh);
        int[] weights = new int[(int) java.util.Arrays.stream(wb.body.getChildren()).filter(c -> !(c instanceof org.eclipse.swt.widgets.Sash)).count()];
        java.util.Arrays.fill(weights, 1);
        weights[0] = 2;
        wb.body.setWeights(weights);
        return pane;
    }

    /** The inspector pane of the window, or null. */
    public static InspectorPane of(Workbench wb) {
        for (org.eclipse.swt.widgets.Control c : wb.body.getChildren())
            if (c instanceof InspectorPane p)
                return p;
        return null;
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    /** A rebuild (selection changed) or a refresh of the shown values (model changed), once, after the current event. */
    private void schedule(boolean rebuild) {
        if (isDisposed())
            return;
        boolean first = !rebuildPending && !refreshPending;
        rebuildPending |= rebuild;
        refreshPending |= !rebuild;
        if (first)
            getDisplay().asyncExec(() -> {
                if (isDisposed())
                    return;
                boolean r = rebuildPending;
                rebuildPending = refreshPending = false;
                if (r)
                    rebuild();
                else
                    for (Tab t : tabs)
                        t.inspector.fireObjectsChanged(null);
                if (afterChange != null)
                    afterChange.run();
            });
    }

    /** The objects the inspector shows for the selected ones: a street or node stands for its shapes. */
    static Set<Object> inspected(Collection<?> selected) {
        Set<Object> out = new LinkedHashSet<>();
        for (Object o : selected) {
            if (o instanceof IAssociatedObjectProvider p) {
                List<Object> holder = new ArrayList<>(List.of(o));
                p.getAssociatedObjects(holder);
                out.addAll(holder);
            } else {
                out.add(o);
            }
        }
        return out;
    }

    /** The registered provider of the highest priority that supports the object, or null. */
    static IInspectorProvider provider(Object o) {
        for (IInspectorProvider p : InspectorRegistry.getProviders())
            if (p.isSupported(o))
                return p;
        return null;
    }

    /** Shows the inspectors of the current selection, one tab per tab type. */
    public void rebuild() {
        clear();
        LeadStructuredSelection sel = model.getSelectionProvider().getSelection();
        Set<Object> objects = inspected(sel.toList());
        Object lead = sel.getLeadElement();
        if (lead != null && !objects.contains(lead)) {
            Set<Object> leads = inspected(List.of(lead));
            lead = leads.isEmpty() ? null : leads.iterator().next();
        }
        Map<Object, List<Object>> byType = new LinkedHashMap<>();
        Map<Object, IInspectorProvider> providers = new LinkedHashMap<>();
        for (Object o : objects) {
            IInspectorProvider p = provider(o);
            Object type = p != null ? p.getTabType(o) : o.getClass();
            byType.computeIfAbsent(type, k -> new ArrayList<>()).add(o);
            providers.putIfAbsent(type, p);
        }
        for (Map.Entry<Object, List<Object>> e : byType.entrySet()) {
            List<Object> group = e.getValue();
            Object first = group.contains(lead) ? lead : group.get(0);
            IInspectorProvider p = providers.get(e.getKey());
            List<IInspectorAdapter<Object>> adapters = p != null ? p.createAdapters(first) : InspectorRegistry.createAdapters(first);
            String title = p != null ? p.getTitle(first, 0) : null;
            if (title == null)
                title = e.getKey() instanceof Class<?> c ? c.getSimpleName() : String.valueOf(e.getKey());
            CTabItem item = new CTabItem(folder, SWT.NONE);
            item.setText(group.size() > 1 ? title + " (" + group.size() + ")" : title);
            ScrolledComposite scroll = new ScrolledComposite(folder, SWT.V_SCROLL | SWT.H_SCROLL);
            Composite body = new Composite(scroll, SWT.NONE);
            body.setLayout(new FillLayout());
            scroll.setContent(body);
            scroll.setExpandHorizontal(true);
            scroll.setExpandVertical(true);
            item.setControl(scroll);
            Tab tab = new Tab(title, group, item);
            if (adapters.isEmpty())
                new Label(body, SWT.NONE).setText("No inspector for this object.");
            else
                tab.inspector.show(body, group, lead, adapters);
            tabs.add(tab);
            scroll.addListener(SWT.Resize, ev -> fit(scroll, body));
            fit(scroll, body);
        }
        if (!tabs.isEmpty())
            folder.setSelection(0);
        layout(true, true);
    }

    private static void fit(ScrolledComposite scroll, Composite body) {
        if (!body.isDisposed())
            scroll.setMinSize(body.computeSize(Math.max(1, scroll.getClientArea().width), SWT.DEFAULT));
    }

    private void clear() {
        for (Tab t : tabs) {
            t.inspector.clear();
            if (!t.item.isDisposed()) {
                if (t.item.getControl() != null)
                    t.item.getControl().dispose();
                t.item.dispose();
            }
        }
        tabs.clear();
    }
}
