// Stands in for the host application's shape plug-in activator; not part of the plug-in.
package com.talmetra.cga;

import org.corebounce.rcp.Log;

public class Activator {
    private static final Activator DEFAULT = new Activator();

    public final Log log = Log.get(Activator.class);

    public static Activator getDefault() {
        return DEFAULT;
    }
}
