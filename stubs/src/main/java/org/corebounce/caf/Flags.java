// Stands in for the host application's field flags; not part of the plug-in.
package org.corebounce.caf;

public final class Flags {
    private Flags() {
    }

    public enum Flag {
        /** The value is chosen from a list given by a provider set with MutableFieldInfo.set. */
        FIXED_LIST,
        /** The member is a visibility option of its owner. */
        VISIBLE_OPTION,
        /** The value is a workspace file; the flag value holds the allowed extensions. */
        WS_FILE
    }

    public enum Style {
        PSHELF,
        PSHELF_OPEN
    }
}
