// Stands in for the host application's import helpers; not part of the plug-in.
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.IImportParams;

public final class LayerImportUtilities {
    private LayerImportUtilities() {
    }

    /** The parameter as a boolean (a Boolean or the text "true"/"false"), else the default. */
    public static boolean getBoolean(IImportParams params, String key, boolean defaultValue) {
        Object v = params == null ? null : params.get(key);
        if (v instanceof Boolean b) return b;
        if (v instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) return Boolean.parseBoolean(s);
        return defaultValue;
    }
}
