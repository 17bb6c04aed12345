// Stands in for the host application's shelf item; not part of the plug-in.
package org.corebounce.ui.pshelf;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class PShelfItem {
    private final PShelf parent;
    private final Button header;
    private final Composite body;
    private boolean open = true;
    private boolean lightArrows;

    public PShelfItem(PShelf parent, int style) {
        this.parent = parent;
        header = new Button(parent, SWT.PUSH | SWT.FLAT | style);
        header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        body = new Composite(parent, SWT.NONE);
        body.setLayout(new GridLayout(1, false));
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        body.setData(PShelf.ITEM_KEY, this);
        header.addListener(SWT.Selection, e -> setOpen(!open));
        parent.items.add(this);
    }

    public PShelf getParent() {
        return parent;
    }

    public Composite getBody() {
        return body;
    }

    public void setText(String text) {
        header.setText(text == null ? "" : text);
    }

    public String getText() {
        return header.getText();
    }

    public void setLightArrows(boolean light) {
        lightArrows = light;
    }

    public boolean isLightArrows() {
        return lightArrows;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
        body.setVisible(open);
        ((GridData) body.getLayoutData()).exclude = !open;
        parent.layout(true, true);
    }
}
