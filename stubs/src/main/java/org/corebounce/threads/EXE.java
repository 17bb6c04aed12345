// Stands in for the host application's thread helper; not part of the plug-in.
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

/** Knows the UI (SWT) thread. */
public class EXE {
    private static volatile Thread swtThread;

    public static void setSWTThread(Thread thread) {
        swtThread = thread;
    }

    /** The display of the current thread, else of the registered UI thread, else null (none is created). */
    static Display findDisplay() {
        Display d = Display.getCurrent();
        if (d == null && swtThread != null) d = Display.findDisplay(swtThread);
        return d == null || d.isDisposed() ? null : d;
    }
}
