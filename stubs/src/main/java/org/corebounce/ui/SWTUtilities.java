// Stands in for the host application's SWT helpers; not part of the plug-in.
package org.corebounce.ui;

import org.eclipse.swt.graphics.Color;

public final class SWTUtilities {
    public static final Color DARK_GRAY = new Color(64, 64, 64);

    private SWTUtilities() {
    }
}
