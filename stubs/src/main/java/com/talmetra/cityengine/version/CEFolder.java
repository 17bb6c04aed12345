// Stands in for the host application's project folder names; not part of the plug-in.
package com.talmetra.cityengine.version;

public final class CEFolder {
    private CEFolder() {
    }

    /** The project folder that holds rule files. */
    public static final String RULES = "rules";
}
