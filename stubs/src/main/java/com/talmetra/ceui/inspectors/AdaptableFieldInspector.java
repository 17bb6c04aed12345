// Stands in for the host application's inspector of an object's settings; not part of the plug-in.
package com.talmetra.ceui.inspectors;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.ICELayerObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.caf.MutableFieldInfo;
import org.corebounce.inspectors.IInspectorAdapter;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The {@code @AdaptableField} members of the lead object: a check box for a boolean, a text field
 * otherwise. An edit is applied to every inspected object of the lead's class, which the model then
 * hears of as a property change of that object in its container.
 */
public class AdaptableFieldInspector implements IInspectorAdapter<Object> {
    private InspectorInput<Object> input;
    private Composite content;

    @Override
    public String getName() {
        Object lead = input == null ? null : input.getObject();
        return lead == null ? "Settings" : lead.getClass().getSimpleName();
    }

    @Override
    public InspectorInput<Object> getInput() {
        return input;
    }

    @Override
    public boolean setInput(InspectorInput<Object> input) {
        boolean changed = this.input != input;
        this.input = input;
        return changed;
    }

    @Override
    public void createPartControl(Inspector inspector, Composite parent, InspectorInput<Object> input) {
        setInput(input);
        content = new Composite(parent, SWT.NONE);
        content.setLayout(new GridLayout(2, false));
        content.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Object lead = input.getObject();
        if (lead == null) return;
        for (Map.Entry<String, MutableFieldInfo> e : members(lead).entrySet()) {
            MutableFieldInfo info = e.getValue();
            Label label = new Label(content, SWT.NONE);
            label.setText(e.getKey());
            label.setToolTipText(info.getAnnotation().tooltip());
            Object value = info.getValue();
            if (info.getType() == boolean.class || info.getType() == Boolean.class) {
                Button b = new Button(content, SWT.CHECK);
                b.setSelection(Boolean.TRUE.equals(value));
                b.addListener(SWT.Selection, ev -> apply(e.getKey(), b.getSelection()));
            } else {
                Text t = new Text(content, SWT.BORDER);
                t.setText(value == null ? "" : value.toString());
                t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                t.addListener(SWT.DefaultSelection, ev -> apply(e.getKey(), t.getText()));
            }
        }
    }

    private static Map<String, MutableFieldInfo> members(Object object) {
        Map<String, MutableFieldInfo> m = new LinkedHashMap<>();
        MutableFieldInfo.collect(object, "", m);
        return m;
    }

    /** Sets the member on each inspected object of the lead's class and tells its model. */
    private void apply(String name, Object value) {
        Class<?> cls = input.getObject().getClass();
        for (Object o : input.getObjects(null)) {
            if (o.getClass() != cls) continue;
            if (!members(o).get(name).getAdapter().trySet(value, null)) continue;
            CEModel model = CEModelUtilities.getCEModelFor(o);
            // a layer's container is its model, a layer object's its layer
            Object container = o instanceof ICELayerObject lo && !(o instanceof CELayer) ? lo.getLayer() : model;
            if (model != null) model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, container, o);
        }
    }

    @Override
    public void disposeInspectorAdapter() {
        if (content != null && !content.isDisposed()) content.dispose();
        content = null;
    }
}
