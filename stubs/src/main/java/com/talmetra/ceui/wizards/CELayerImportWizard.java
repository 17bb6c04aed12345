// Stands in for the host application's layer import wizard; not part of the plug-in.
package com.talmetra.ceui.wizards;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Imports a file as a layer: an import page for the file and the importer's options, then the pages
 * a subclass adds in addSuplementaryImportPages(). Finishing fills the parameters (the file and each
 * option under its key) and hands them to doImport.
 */
public abstract class CELayerImportWizard<P extends CEImportParams> extends Wizard {
    public static final String PARAM_FILE = "File";

    private final Object importer;
    private final Class<P> paramsClass;
    protected WizardPage importPage;
    private P params;
    private final Map<String, Object> options = new LinkedHashMap<>();
    private final Map<String, String> optionLabels = new LinkedHashMap<>();

    public CELayerImportWizard(Object importer, Class<P> paramsClass) {
        this.importer = importer;
        this.paramsClass = paramsClass;
        importPage = new ImportPage();
    }

    public Object getImporter() {
        return importer;
    }

    @Override
    public void addPages() {
        addPage(importPage);
        addSuplementaryImportPages();
    }

    protected void addSuplementaryImportPages() {
    }

    /** An option shown on the import page: a check box for a Boolean value, a text field for a String. */
    protected void addImportOption(String key, String label, Object value) {
        options.put(key, value);
        optionLabels.put(key, label);
    }

    /** The option's current value. */
    protected Object getImportOption(String key) {
        return options.get(key);
    }

    /** The parameters of the last finish. */
    public P getParams() {
        return params;
    }

    @Override
    public boolean performFinish() {
        try {
            params = paramsClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        params.put(PARAM_FILE, ((ImportPage) importPage).file);
        options.forEach(params::put);
        return doImport(importer, params);
    }

    /** Runs the importer with the parameters. */
    protected boolean doImport(Object importer, P params) {
        throw new UnsupportedOperationException("no layer importer runs in the stand-in");
    }

    private final class ImportPage extends WizardPage {
        String file;

        ImportPage() {
            super("import", "Import", null);
            setPageComplete(false);
        }

        @Override
        public void createControl(Composite parent) {
            Composite c = new Composite(parent, SWT.NONE);
            c.setLayout(new GridLayout(3, false));
            new Label(c, SWT.NONE).setText("File");
            Text text = new Text(c, SWT.BORDER);
            text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            text.addListener(SWT.Modify, e -> {
                file = text.getText().trim();
                setPageComplete(!file.isEmpty() && new java.io.File(file).isFile());
            });
            Button browse = new Button(c, SWT.PUSH);
            browse.setText("Browse...");
            browse.addListener(SWT.Selection, e -> {
                String f = new FileDialog(getShell(), SWT.OPEN).open();
                if (f != null) text.setText(f);
            });
            optionLabels.forEach((key, label) -> {
                Object value = options.get(key);
                if (value instanceof Boolean) {
                    Button check = new Button(c, SWT.CHECK);
                    check.setText(label);
                    check.setSelection((Boolean) value);
                    check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
                    check.addListener(SWT.Selection, e -> {
                        options.put(key, check.getSelection());
                        if (getContainer() != null && getContainer().getCurrentPage() != null) getContainer().updateButtons();
                    });
                } else {
                    new Label(c, SWT.NONE).setText(label);
                    Text field = new Text(c, SWT.BORDER);
                    field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
                    field.setText(String.valueOf(value));
                    field.addListener(SWT.Modify, e -> options.put(key, field.getText().trim()));
                }
            });
            setControl(c);
        }
    }
}
