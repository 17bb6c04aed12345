// Stands in for the host application's rule file constants; not part of the plug-in.
package com.esri.prt.clients.ce;

public final class RuleFile {
    /** File extensions accepted for rule files. */
    public static final String[] CGA_VCGA_CGB_RPK_EXT = { "*.cga", "*.vcga", "*.cgb", "*.rpk" };

    private RuleFile() {
    }
}
