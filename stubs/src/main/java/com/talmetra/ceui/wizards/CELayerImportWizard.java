// Stands in for the host application's layer import wizard; not part of the plug-in.
package com.talmetra.ceui.wizards;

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
 * Imports a file as a layer: an import page for the file, then the pages a subclass adds in
 * addSuplementaryImportPages(). Finishing fills the parameters and hands them to doImport.
 */
public abstract class CELayerImportWizard<P extends CEImportParams> extends Wizard {
    public static final String PARAM_FILE = "File";

    private final Object importer;
    private final Class<P> paramsClass;
    protected WizardPage importPage;
    private P params;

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
        return doImport(importer, params);
    }

    /** Runs the importer with the parameters. */
    protected boolean doImport(Object importer, P params) {
        throw new UnsupportedOperationException("no layer importer runs in the stand-in");
    }

    private static final class ImportPage extends WizardPage {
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
            setControl(c);
        }
    }
}
