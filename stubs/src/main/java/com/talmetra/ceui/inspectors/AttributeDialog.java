// Stands in for the host application's settings dialog; not part of the plug-in.
package com.talmetra.ceui.inspectors;

import com.talmetra.cemodel.CEModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.MutableFieldInfo;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the {@link AdaptableField} members of a settings object. It starts from the values last
 * confirmed under its title (if any), resets to the reference object, and stores on OK.
 */
public class AttributeDialog<A> extends TitleAreaDialog {
    private static final int RESET_ID = IDialogConstants.CLIENT_ID + 1;

    private final CEModel model;
    private final String title;
    private final String description;
    private final A edited;
    private final A reference;
    private Editor editor;

    public AttributeDialog(Shell shell, CEModel model, String title, String description, A edited, A reference) {
        super(shell);
        this.model = model;
        this.title = title;
        this.description = description;
        this.edited = edited;
        this.reference = reference;
        Object previous = AdaptableHelper.load(model, edited.getClass(), getPreviousKey(title));
        if (previous != null) copyValues(previous, edited);
    }

    public static String getPreviousKey(String title) {
        return AttributeDialog.class.getName() + ".previous." + title;
    }

    public A getAttributes() {
        return edited;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title == null ? "" : title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle(title == null ? "" : title);
        if (description != null) setMessage(description);
        editor = new Editor(area, edited);
        editor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, RESET_ID, "Reset", false);
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void buttonPressed(int id) {
        if (id == RESET_ID) {
            copyValues(reference, edited);
            editor.refresh();
        } else {
            super.buttonPressed(id);
        }
    }

    @Override
    protected void okPressed() {
        AdaptableHelper.store(model, getPreviousKey(title), edited);
        super.okPressed();
    }

    /** The adaptable members of a settings object and of its group objects, keyed "group.name". */
    public static Map<String, MutableFieldInfo> members(Object attributes) {
        return AdaptableHelper.members(attributes);
    }

    /** Copies every member value of one settings object into another of the same class. */
    public static void copyValues(Object from, Object to) {
        if (from == null || from == to) return;
        Map<String, MutableFieldInfo> target = members(to);
        for (Map.Entry<String, MutableFieldInfo> e : members(from).entrySet()) {
            MutableFieldInfo t = target.get(e.getKey());
            if (t != null) t.getAdapter().trySet(e.getValue().getValue(), null);
        }
    }

    /** Widgets for the members of a settings object: text fields, check boxes and choice lists, a frame per group. */
    public static class Editor {
        private final Composite control;
        private final Map<MutableFieldInfo, Control> widgets = new LinkedHashMap<>();

        public Editor(Composite parent, Object attributes) {
            control = new Composite(parent, SWT.NONE);
            control.setLayout(new GridLayout(2, false));
            String group = "";
            Composite rows = control;
            for (Map.Entry<String, MutableFieldInfo> e : members(attributes).entrySet()) {
                String path = e.getKey(), name = e.getValue().getName();
                String g = path.length() > name.length() ? path.substring(0, path.length() - name.length() - 1) : "";
                if (!g.equals(group)) {
                    group = g;
                    Group frame = new Group(control, SWT.NONE);
                    frame.setText(g.trim());
                    frame.setLayout(new GridLayout(2, false));
                    frame.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
                    rows = frame;
                }
                add(rows, e.getValue());
            }
            refresh();
        }

        public Composite getControl() {
            return control;
        }

        private void add(Composite rows, MutableFieldInfo info) {
            Label label = new Label(rows, SWT.NONE);
            label.setText(info.getName());
            label.setToolTipText(info.getAnnotation().tooltip());
            Class<?> type = info.getType();
            Control w;
            if (type == boolean.class || type == Boolean.class) {
                Button b = new Button(rows, SWT.CHECK);
                b.addListener(SWT.Selection, ev -> info.getAdapter().trySet(b.getSelection(), null));
                w = b;
            } else if (type.isEnum() || info.get(Flags.Flag.FIXED_LIST) != null) {
                Combo c = new Combo(rows, SWT.READ_ONLY);
                c.addListener(SWT.Selection, ev -> info.trySet(c.getText()));
                w = c;
            } else if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == String.class) {
                Text t = new Text(rows, SWT.BORDER);
                t.addListener(SWT.Modify, ev -> info.trySet(t.getText()));
                w = t;
            } else {
                // other objects without a choice list are shown, not edited
                Text t = new Text(rows, SWT.BORDER | SWT.READ_ONLY);
                w = t;
            }
            w.setToolTipText(info.getAnnotation().tooltip());
            w.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            widgets.put(info, w);
        }

        /** Shows the current member values. */
        public void refresh() {
            for (Map.Entry<MutableFieldInfo, Control> e : widgets.entrySet()) {
                MutableFieldInfo info = e.getKey();
                Object v = info.getValue();
                Control w = e.getValue();
                if (w instanceof Button b) b.setSelection(Boolean.TRUE.equals(v));
                else if (w instanceof Combo c) {
                    c.removeAll();
                    Object list = info.get(Flags.Flag.FIXED_LIST);
                    if (list instanceof Supplier<?> s) list = s.get();
                    Iterable<?> choices = list instanceof Iterable<?> it ? it : list instanceof Object[] arr ? java.util.Arrays.asList(arr)
                            : info.getType().isEnum() ? java.util.Arrays.asList(info.getType().getEnumConstants()) : java.util.List.of();
                    for (Object o : choices) c.add(String.valueOf(o));
                    c.setText(String.valueOf(v));
                } else if (w instanceof Text t) {
                    String s = v == null ? "" : v.toString();
                    if (!s.equals(t.getText())) t.setText(s);
                }
            }
        }
    }
}
