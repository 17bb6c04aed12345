// Stands in for the host application's journal operation kind; not part of the plug-in.
package com.talmetra.cejournal;

public enum CEOperation {
    READ, WRITE
}
