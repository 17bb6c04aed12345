// Stands in for the host application's adapter listener; not part of the plug-in.
package org.corebounce.caf;

public interface IUpdater {
    void redraw(AbstractAdapter<?> adapter);
}
