// Stands in for the host application's value adapter; not part of the plug-in.
package org.corebounce.caf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Gives access to one value and tells registered updaters when it changes. */
public abstract class AbstractAdapter<T> {
    private final List<IUpdater> updaters = new CopyOnWriteArrayList<>();

    public void register(IUpdater updater) {
        if (!updaters.contains(updater)) updaters.add(updater);
    }

    /**
     * Converts and applies the value; returns false when it cannot be applied. {@code cmd} is the
     * command that causes the change; this stand-in keeps no per-command record.
     */
    public abstract boolean trySet(Object value, Object cmd);

    protected void fireRedraw() {
        for (IUpdater u : updaters) u.redraw(this);
    }
}
