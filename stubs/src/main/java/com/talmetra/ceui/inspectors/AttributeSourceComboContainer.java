// Stands in for the host application's attribute row panel; not part of the plug-in.
package com.talmetra.ceui.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.talmetra.cemodel.CEModel;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.inspectors.InspectorInput;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * One SWT row (label and editor) per attribute row; rows that are another row's successor, or
 * untyped read-only rows, are drawn as separators.
 */
public class AttributeSourceComboContainer extends Composite {
    private static final int LABEL_WIDTH = 170;
    private AttributeSourceRowAdaper adapter;
    private CEModel model;
    private InspectorInput<?> input;
    private final List<Object> rows = new ArrayList<>();
    private final Map<Object, Control> editors = new IdentityHashMap<>();
    private boolean updating;

    public AttributeSourceComboContainer(Composite parent, int style) {
        super(parent, style);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        setLayout(layout);
    }

    public void setRowAdapter(AttributeSourceRowAdaper adapter) {
        this.adapter = adapter;
    }

    public void setModel(CEModel model) {
        this.model = model;
    }

    public CEModel getModel() {
        return model;
    }

    public void setInput(InspectorInput<?> input) {
        this.input = input;
    }

    public InspectorInput<?> getInput() {
        return input;
    }

    /** Rebuilds the widgets if the rows differ from the shown ones (returns true), then shows the current values. */
    public boolean setRows(List<?> newRows) {
        boolean same = newRows.size() == rows.size();
        for (int i = 0; same && i < rows.size(); i++) same = rows.get(i) == newRows.get(i);
        if (!same) {
            for (Control c : getChildren()) c.dispose();
            editors.clear();
            rows.clear();
            rows.addAll(newRows);
            Set<Object> separators = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
            for (Object r : rows) {
                Object s = adapter.getSuccessor(r);
                if (s != null) separators.add(s);
                if (adapter.getType(r) == null && !adapter.isMutable(r)) separators.add(r);
            }
            for (Object r : rows) {
                if (separators.contains(r)) {
                    Label sep = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
                    sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
                } else {
                    createRow(r);
                }
            }
        }
        refreshValues();
        return !same;
    }

    private void createRow(Object row) {
        Label label = new Label(this, SWT.WRAP);
        label.setText(String.valueOf(adapter.getLabel(row)));
        label.setToolTipText(adapter.getTooltip(row));
        if (adapter.getFont() != null) label.setFont(adapter.getFont());
        // long labels wrap, so that the value column keeps its room
        GridData labelData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        labelData.widthHint = Math.min(LABEL_WIDTH, label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        label.setLayoutData(labelData);
        adapter.getTargets(row); // a row may narrow its range to the current targets
        Annotation.EnumRange enumRange = adapter.getEnumRange(row);
        Control editor;
        if (adapter.getType(row) == CGABackendInfo.Type.BOOL) {
            Button b = new Button(this, SWT.CHECK);
            b.addListener(SWT.Selection, e -> write(row, b.getSelection()));
            editor = b;
        } else if (enumRange != null) {
            Combo c = new Combo(this, SWT.READ_ONLY);
            for (String l : enumRange.labels != null ? enumRange.labels : enumRange.values) c.add(l);
            c.addListener(SWT.Selection, e -> {
                int i = c.getSelectionIndex();
                Annotation.EnumRange r = adapter.getEnumRange(row);
                if (i >= 0 && r != null && i < r.values.length) write(row, r.values[i]);
            });
            editor = c;
        } else {
            Text t = new Text(this, SWT.BORDER);
            Annotation.FloatRange range = adapter.getFloatRange(row);
            if (range != null) t.setToolTipText("[" + range.low + ", " + range.high + "]");
            t.addListener(SWT.DefaultSelection, e -> write(row, parse(row, t.getText(), range)));
            t.addListener(SWT.FocusOut, e -> write(row, parse(row, t.getText(), range)));
            editor = t;
        }
        editor.setEnabled(adapter.isMutable(row));
        editor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        editors.put(row, editor);
    }

    private Object parse(Object row, String text, Annotation.FloatRange range) {
        if (adapter.getType(row) != CGABackendInfo.Type.FLOAT) return text;
        try {
            double d = Double.parseDouble(text.trim());
            if (range != null) d = Math.max(range.low, Math.min(range.high, d));
            return d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void write(Object row, Object value) {
        if (updating || value == null) return;
        Object old = adapter.getValue(row);
        if (!adapter.isMixed(row) && value.equals(old)) return;
        adapter.setValue(row, value);
        refreshValues();
    }

    /** Shows the current values; rows on which the targets disagree show empty. */
    public void refreshValues() {
        updating = true;
        try {
            for (Map.Entry<Object, Control> e : editors.entrySet()) {
                Object row = e.getKey();
                boolean mixed = adapter.isMixed(row);
                Object v = mixed ? null : adapter.getValue(row);
                Control c = e.getValue();
                if (c.isDisposed()) continue;
                if (c instanceof Button b) b.setSelection(Boolean.TRUE.equals(v));
                else if (c instanceof Combo combo) {
                    Annotation.EnumRange r = adapter.getEnumRange(row);
                    String[] labels = r == null ? new String[0] : r.labels != null ? r.labels : r.values;
                    if (!java.util.Arrays.equals(labels, combo.getItems())) combo.setItems(labels);
                    // the value is matched raw, or as the row shows it (a row may show a raw value by a label)
                    String shown = v == null ? null : adapter.format(row, v);
                    int index = -1;
                    for (int i = 0; r != null && i < r.values.length; i++)
                        if (r.values[i].equals(String.valueOf(v)) || labels[i].equals(shown)) index = i;
                    if (index >= 0) combo.select(index);
                    else combo.deselectAll();
                } else if (c instanceof Text t) {
                    String s = v == null ? "" : adapter.format(row, v);
                    if (!s.equals(t.getText())) t.setText(s);
                }
            }
        } finally {
            updating = false;
        }
    }
}
