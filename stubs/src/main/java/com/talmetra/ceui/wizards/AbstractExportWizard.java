// Stands in for the host application's export wizard; not part of the plug-in.
package com.talmetra.ceui.wizards;

import com.talmetra.ceexport.AbstractExportContext;
import com.talmetra.ceexport.ExportResult;
import com.talmetra.ceexport.ExportSelection;
import com.talmetra.ceexport.IExportFormatsPage;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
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
 * Exports the objects resolved from the input: a settings page for the output file (added per
 * data type by addExportPages); finishing resolves the selection and sets up the export context.
 */
public abstract class AbstractExportWizard extends Wizard {
    /** The output file last used, per selection key. */
    private static final Map<String, String> PREVIOUS = new HashMap<>();

    private final Set<Object> input = new LinkedHashSet<>();
    private AbstractExportContext context;
    private SettingsPage settingsPage;
    private ExportSelection selection;
    private File outputFile;

    protected abstract ExportSelection resolveSelection(Set<Object> input, IProgressMonitor monitor);

    public abstract String getSelectionKey();

    /** The objects chosen for export (the workbench selection). */
    public void setInput(Set<Object> objects) {
        input.clear();
        input.addAll(objects);
    }

    /** Sets the output file without the settings page (batch use). */
    public void setOutputFile(File file) {
        outputFile = file;
    }

    @Override
    public void addPages() {
        context = new AbstractExportContext();
    }

    protected void addExportPages(IExportFormatsPage.Type type) {
        settingsPage = new SettingsPage(type);
        addPage(settingsPage);
    }

    protected AbstractExportContext getContext() {
        if (context == null) context = new AbstractExportContext();
        return context;
    }

    protected WizardPage getSettingsPage() {
        return settingsPage;
    }

    protected ExportSelection getSelection() {
        return selection;
    }

    @Override
    public boolean performFinish() {
        selection = resolveSelection(input, new NullProgressMonitor());
        File file = settingsPage != null && settingsPage.file != null ? new File(settingsPage.file) : outputFile;
        getContext().setOutputFile(file);
        if (file != null) PREVIOUS.put(getSelectionKey(), file.getPath());
        return true;
    }

    protected void handleExportException(AbstractExportContext exportContext, Throwable t, ExportResult exportResult) {
        throw new IllegalStateException("export failed", t);
    }

    private final class SettingsPage extends WizardPage {
        String file;

        SettingsPage(IExportFormatsPage.Type type) {
            super("settings", "Export " + type.name().toLowerCase(), null);
            file = PREVIOUS.get(getSelectionKey());
        }

        @Override
        public void createControl(Composite parent) {
            Composite c = new Composite(parent, SWT.NONE);
            c.setLayout(new GridLayout(3, false));
            new Label(c, SWT.NONE).setText("Output file");
            Text text = new Text(c, SWT.BORDER);
            text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            if (file != null) text.setText(file);
            text.addListener(SWT.Modify, e -> file = text.getText().trim());
            Button browse = new Button(c, SWT.PUSH);
            browse.setText("Browse...");
            browse.addListener(SWT.Selection, e -> {
                String f = new FileDialog(getShell(), SWT.SAVE).open();
                if (f != null) text.setText(f);
            });
            setControl(c);
        }
    }
}
