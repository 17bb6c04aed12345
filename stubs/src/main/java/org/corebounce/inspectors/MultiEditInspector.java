// Stands in for the host application's multi-object inspector base; not part of the plug-in.
package org.corebounce.inspectors;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/** An inspector panel editing all objects of its input at once, drawn into one content composite. */
public abstract class MultiEditInspector<T> implements IInspectorAdapter<T> {
    private InspectorInput<T> input;
    private Composite content;

    @Override
    public InspectorInput<T> getInput() {
        return input;
    }

    @Override
    public boolean setInput(InspectorInput<T> input) {
        boolean changed = this.input != input;
        this.input = input;
        return changed;
    }

    /** Creates the content composite (one column grid) filling the parent. */
    protected Composite createContent(Composite parent) {
        if (parent.getLayout() == null) parent.setLayout(new GridLayout(1, false));
        content = new Composite(parent, SWT.NONE);
        content.setLayout(new GridLayout(1, false));
        content.setLayoutData(fillBoth());
        return content;
    }

    protected Optional<Composite> getContent() {
        return Optional.ofNullable(content);
    }

    protected GridData fillBoth() {
        return new GridData(SWT.FILL, SWT.FILL, true, true);
    }

    /** A tool bar for the menu contributions under the given location URI; empty when none are registered. */
    protected ToolBar createAddonMenu(Composite parent, String locationUri) {
        ToolBar bar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        bar.setData("locationURI", locationUri);
        bar.setLayoutData(new GridData(SWT.END, SWT.TOP, true, false));
        return bar;
    }

    @Override
    public void disposeInspectorAdapter() {
        if (content != null && !content.isDisposed()) content.dispose();
        content = null;
    }
}
