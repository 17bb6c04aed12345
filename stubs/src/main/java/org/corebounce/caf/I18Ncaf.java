// Stands in for the host application's translation helper; not part of the plug-in.
package org.corebounce.caf;

public class I18Ncaf {
    /** Marks a text that has no translation. */
    public static String flagText(String text) {
        return "!" + text + "!";
    }

    /** The host's own translations are not here, so a key is its own English text. */
    public static String t(String text) {
        return text;
    }
}
