// Stands in for the host application's ID helper; not part of the plug-in.
package org.corebounce.rcp;

public class IDUtilities {
    /** A plug-in's activator gives its package as the plug-in ID; any other class its full name. */
    public static String id(Class<?> cls) {
        if (org.eclipse.core.runtime.Plugin.class.isAssignableFrom(cls)) return cls.getPackageName();
        return cls.getName();
    }
}
