// Stands in for the host application's algorithm settings wizard page; not part of the plug-in.
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.ceui.inspectors.AttributeDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** A wizard page editing the settings of an algorithm, with a reset to the reference settings. */
public class CEAlgoWizardPage<A> extends WizardPage {
    private final A attributes;
    private final A reference;
    private AttributeDialog.Editor editor;
    private List<A> presets = new ArrayList<>();

    public CEAlgoWizardPage(A attributes, A reference, String title) {
        this(attributes, reference, null, title, null, null);
    }

    public CEAlgoWizardPage(A attributes, A reference, ImageDescriptor image, String title, String pageName, String description) {
        super(pageName != null ? pageName : String.valueOf(title), title, image);
        this.attributes = attributes;
        this.reference = reference;
        if (description != null) setDescription(description);
    }

    /** The key under which the settings last used with this title (and variant, if any) are stored per model. */
    public static String getPreviosSettingsKey(String title, String variant) {
        return CEAlgoWizardPage.class.getName() + ".previous." + title + (variant != null ? "." + variant : "");
    }

    /** Settings offered in a choice list above the fields; choosing one copies its values. */
    public void setPresets(List<? extends A> presets) {
        this.presets = new ArrayList<>(presets);
    }

    public A getAttributes() {
        return attributes;
    }

    @Override
    public void createControl(Composite parent) {
        Composite c = new Composite(parent, SWT.NONE);
        c.setLayout(new GridLayout(1, false));
        if (!presets.isEmpty()) {
            Combo combo = new Combo(c, SWT.READ_ONLY);
            for (int i = 0; i < presets.size(); i++) combo.add(label(presets.get(i), i));
            combo.addListener(SWT.Selection, e -> {
                AttributeDialog.copyValues(presets.get(combo.getSelectionIndex()), attributes);
                editor.refresh();
            });
        }
        editor = new AttributeDialog.Editor(c, attributes);
        if (reference != null && reference != attributes) {
            Button reset = new Button(c, SWT.PUSH);
            reset.setText("Reset");
            reset.addListener(SWT.Selection, e -> {
                AttributeDialog.copyValues(reference, attributes);
                editor.refresh();
            });
        }
        setControl(c);
    }

    private static String label(Object preset, int i) {
        String key = preset instanceof CEAbstractAlgoAttributes a ? a.getKey() : null;
        return key != null ? key : "Preset " + (i + 1);
    }
}
