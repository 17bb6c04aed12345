// Stands in for the host application's shelf state memory; not part of the plug-in.
package org.corebounce.ui.pshelf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Remembers, per key, which item texts of a shelf were closed, and restores that on a shelf. */
public final class PShelfState {
    private static final Map<String, Set<String>> CLOSED = new HashMap<>();

    private PShelfState() {
    }

    public static void setPShelfState(PShelf shelf, String key) {
        if (shelf == null || shelf.isDisposed()) return;
        Set<String> closed = CLOSED.computeIfAbsent(key, k -> new HashSet<>());
        for (PShelfItem item : shelf.getItems())
            if (closed.contains(item.getText())) item.setOpen(false);
        shelf.addDisposeListener(e -> {
            closed.clear();
            for (PShelfItem item : shelf.getItems())
                if (!item.isOpen()) closed.add(item.getText());
        });
    }
}
