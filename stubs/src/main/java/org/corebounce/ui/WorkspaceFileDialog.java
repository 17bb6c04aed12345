// Stands in for the host application's workspace file chooser; not part of the plug-in.
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** Lists the files below a workspace container whose extension matches, and returns the chosen one. */
public class WorkspaceFileDialog extends Dialog {
    private final String title;
    private final IContainer root;
    private final IResource context;
    private final String[] extensions;
    private final List<IFile> files = new ArrayList<>();
    private org.eclipse.swt.widgets.List list;
    private IFile result;

    public WorkspaceFileDialog(Shell parent, int style, String title, IContainer root, IResource context, String[] extensions) {
        super(parent);
        setShellStyle(getShellStyle() | style);
        this.title = title;
        this.root = root;
        this.context = context;
        this.extensions = extensions;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        list = new org.eclipse.swt.widgets.List(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        try {
            root.accept(r -> {
                if (r instanceof IFile f && matches(f)) files.add(f);
                return true;
            });
        } catch (CoreException e) {
            // an inaccessible container lists nothing
        }
        for (IFile f : files) {
            list.add(f.getFullPath().toString());
            if (f.equals(context)) list.select(list.getItemCount() - 1);
        }
        return area;
    }

    private boolean matches(IFile f) {
        if (extensions == null || extensions.length == 0) return true;
        for (String e : extensions) {
            String ext = e.startsWith("*.") ? e.substring(2) : e.startsWith(".") ? e.substring(1) : e;
            if (ext.equals("*") || ext.equalsIgnoreCase(f.getFileExtension())) return true;
        }
        return false;
    }

    @Override
    protected void okPressed() {
        int i = list.getSelectionIndex();
        result = i >= 0 ? files.get(i) : null;
        super.okPressed();
    }

    public Object getSingleResult() {
        return result;
    }
}
