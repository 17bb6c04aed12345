// Stands in for the host application's own texts; not part of the plug-in.
package org.corebounce.rcp;

public enum I18N {
    BROWSE_("Browse...");

    private final String text;

    I18N(String text) {
        this.text = text;
    }

    public String value() {
        return text;
    }
}
