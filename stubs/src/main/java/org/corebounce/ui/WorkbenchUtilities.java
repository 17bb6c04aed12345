// Stands in for the host application's workbench helpers; not part of the plug-in.
package org.corebounce.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class WorkbenchUtilities {
    private WorkbenchUtilities() {
    }

    /** The active shell of the current display, else its first shell; with create, a new shell when there is none. */
    public static Shell getActiveShell(boolean create) {
        Display display = Display.getCurrent();
        if (display == null) return null;
        Shell shell = display.getActiveShell();
        if (shell == null && display.getShells().length > 0) shell = display.getShells()[0];
        if (shell == null && create) shell = new Shell(display);
        return shell;
    }
}
