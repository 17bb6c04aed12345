// Stands in for the host application's algorithm command driver; not part of the plug-in.
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.ceui.wizards.CEAlgoWizardPage;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.corebounce.adapters.AdaptableHelper;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * Runs an algorithm on the selection: create, init(model), loadParams(selection, attributes),
 * run(monitor), finish(), dispose(). Interactive modes first show the attributes in a wizard
 * dialog (modal: run on Finish; non-modal: run on every Finish with one algorithm instance until
 * the dialog closes).
 */
public abstract class CEAlgoCommand<A extends CEAbstractAlgoAttributes, G extends ICEAlgorithm<A>> extends CEAbstractCommand {
    public enum Mode {
        BATCH, INTERACTIVE_MODAL, INTERACTIVE_NON_MODAL
    }

    private final Mode mode;
    private final boolean requiresSelection;
    private final String title;

    public CEAlgoCommand() {
        this(Mode.INTERACTIVE_MODAL);
    }

    public CEAlgoCommand(Mode mode) {
        this(mode, false, null);
    }

    public CEAlgoCommand(Mode mode, String title) {
        this(mode, false, title);
    }

    /** requiresSelection: the command is enabled only while something is selected. */
    public CEAlgoCommand(Mode mode, boolean requiresSelection, String title) {
        this.mode = mode;
        this.requiresSelection = requiresSelection;
        this.title = title;
    }

    protected abstract G createAlgorithm();

    protected abstract A getInitialAttributes();

    protected abstract A getDefaultAttributes();

    protected List<A> getPresetAttributes() {
        return new ArrayList<>();
    }

    /** The default attributes, for script runs without settings. */
    public A getDefaultAttributesForScript() {
        return getDefaultAttributes();
    }

    public Mode getMode() {
        return mode;
    }

    public String getTitle() {
        return title != null ? title : getName();
    }

    @Override
    public boolean isEnabled() {
        CEModel model = getModel();
        if (model == null) return false;
        return !requiresSelection || model.getSelectionProvider().getSelectedObjects().length > 0;
    }

    @Override
    protected void execute(Event event, CEModel model) {
        A attributes = getInitialAttributes();
        if (attributes == null) attributes = getDefaultAttributes();
        Display display = Display.getCurrent();
        if (mode == Mode.BATCH || display == null) {
            try {
                runBatch(model, selection(model), attributes);
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getMessage(), e.getCause());
            }
            return;
        }
        WizardDialog dialog = new WizardDialog(display.getActiveShell(), new AlgoWizard(model, attributes));
        if (mode == Mode.INTERACTIVE_NON_MODAL) {
            dialog.setShellStyle(SWT.MODELESS | SWT.DIALOG_TRIM | SWT.RESIZE);
            dialog.setBlockOnOpen(false);
        }
        dialog.create();
        attributes.setWizardDialog(dialog);
        dialog.open();
    }

    private static List<Object> selection(CEModel model) {
        return new ArrayList<>(Arrays.asList(model.getSelectionProvider().getSelectedObjects()));
    }

    /** Runs a fresh algorithm on the objects without any user interface. */
    public void runBatch(CEModel model, Collection<?> objects, A attributes) throws ExecutionException {
        G algorithm = createAlgorithm();
        try {
            algorithm.init(model);
            apply(algorithm, objects, attributes, new NullProgressMonitor());
        } catch (InvocationTargetException e) {
            throw new ExecutionException(String.valueOf(e.getCause()), e.getCause());
        } catch (InterruptedException e) {
            throw new ExecutionException("cancelled", e);
        } finally {
            algorithm.dispose();
        }
    }

    private void apply(G algorithm, Collection<?> objects, A attributes, IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException {
        algorithm.loadParams(objects, attributes);
        algorithm.run(monitor);
        if (monitor.isCanceled()) throw new InterruptedException();
        algorithm.finish();
    }

    /** The settings page of an interactive run; finishing runs the algorithm (non-modal: stays open for further runs). */
    private class AlgoWizard extends Wizard {
        private final CEModel model;
        private final A attributes;
        private final CEAlgoWizardPage<A> page;
        private G algorithm;

        AlgoWizard(CEModel model, A attributes) {
            this.model = model;
            this.attributes = attributes;
            page = new CEAlgoWizardPage<>(attributes, getDefaultAttributes(), getTitle());
            page.setPresets(getPresetAttributes());
            setWindowTitle(getTitle() == null ? "" : getTitle());
            setNeedsProgressMonitor(true);
        }

        @Override
        public void addPages() {
            addPage(page);
        }

        @Override
        public boolean performFinish() {
            G algo = algorithm;
            if (algo == null) {
                algo = createAlgorithm();
                algo.init(model);
            }
            if (mode == Mode.INTERACTIVE_NON_MODAL) algorithm = algo;
            AdaptableHelper.store(model, CEAlgoWizardPage.getPreviosSettingsKey(getTitle(), null), attributes);
            List<Object> objects = selection(model);
            G running = algo;
            try {
                getContainer().run(false, true, monitor -> apply(running, objects, attributes, monitor));
            } catch (InvocationTargetException e) {
                MessageDialog.openError(getShell(), String.valueOf(getTitle()), String.valueOf(e.getCause()));
            } catch (InterruptedException e) {
                // cancelled by the user
            } finally {
                if (algorithm == null) algo.dispose();
            }
            return mode != Mode.INTERACTIVE_NON_MODAL;
        }

        @Override
        public void dispose() {
            if (algorithm != null) algorithm.dispose();
            algorithm = null;
            attributes.setWizardDialog(null);
            super.dispose();
        }
    }
}
