// Stands in for the host application's CGA refactoring helpers; not part of the plug-in.
package com.talmetra.text.cga;

public final class CGARefactoringUtils {
    /** What separates inserted code from its surroundings. */
    public enum Context {
        NONE(""), NEWLINE("\n");

        final String text;

        Context(String text) {
            this.text = text;
        }
    }

    private CGARefactoringUtils() {
    }
}
