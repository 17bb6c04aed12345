// Stands in for the host application's shelf widget; not part of the plug-in.
package org.corebounce.ui.pshelf;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** A vertical stack of items, each a header button over a body that opens and closes. */
public class PShelf extends Composite {
    static final String ITEM_KEY = PShelfItem.class.getName();

    public static class Renderer {
        private Color foreground, selectedForeground;

        public void setForeground(Color c) {
            foreground = c;
        }

        public void setSelectedForeground(Color c) {
            selectedForeground = c;
        }

        public Color getForeground() {
            return foreground;
        }

        public Color getSelectedForeground() {
            return selectedForeground;
        }
    }

    private final String id;
    private final int headerHeight;
    private final Renderer renderer = new Renderer();
    final List<PShelfItem> items = new ArrayList<>();

    public PShelf(Composite parent, int headerHeight, String id) {
        super(parent, 0);
        this.id = id;
        this.headerHeight = headerHeight;
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        setLayout(layout);
    }

    public String getId() {
        return id;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public List<PShelfItem> getItems() {
        return items;
    }

    /** The item whose body is the given composite or contains it; null outside any shelf. */
    public static PShelfItem getItem(Composite body) {
        for (Control c = body; c != null; c = c.getParent()) {
            Object item = c.getData(ITEM_KEY);
            if (item instanceof PShelfItem) return (PShelfItem) item;
        }
        return null;
    }

    public static PShelf getPShelf(Composite body) {
        PShelfItem item = getItem(body);
        return item == null ? null : item.getParent();
    }

    public void openItem(PShelfItem item) {
        if (item != null) item.setOpen(true);
    }

    /** Re-lays out after the contents of an item (or of all items, for null) changed. */
    public void itemChanged(PShelfItem item) {
        if (item != null && !item.getBody().isDisposed()) item.getBody().layout(true, true);
        layout(true, true);
    }
}
