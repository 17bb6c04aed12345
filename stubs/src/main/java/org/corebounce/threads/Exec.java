// Stands in for the host application's thread helper; not part of the plug-in.
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

/** How work is run: on the display thread when a display exists, otherwise on the calling thread. */
public enum Exec {
    /** Runs the work and returns when it is done. */
    SYNC,
    /** Queues the work on the display thread; without a display it runs at once. */
    ASYNC;

    public void execute(Runnable work) {
        Display d = EXE.findDisplay();
        if (d == null || d.getThread() == Thread.currentThread()) {
            work.run();
        } else if (this == SYNC) {
            d.syncExec(work);
        } else {
            d.asyncExec(work);
        }
    }
}
