// Stands in for the host application's street geometry plug-in; not part of the plug-in.
package com.talmetra.geometry;

import org.corebounce.rcp.Log;

public class Activator {
    private static Activator plugin;

    public final Log log = Log.get(Activator.class);

    public static synchronized Activator getDefault() {
        if (plugin == null) plugin = new Activator();
        return plugin;
    }
}
