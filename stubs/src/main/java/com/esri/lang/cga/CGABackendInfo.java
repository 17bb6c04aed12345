// Stands in for the host application's CGA type information; not part of the plug-in.
package com.esri.lang.cga;

public final class CGABackendInfo {
    /** The value kinds of attributes: Double, Boolean or String (or arrays of them). */
    public enum SimpleType { FLOAT, BOOL, STR }

    /** The declared type of an attribute. */
    public enum Type { FLOAT, BOOL, STR }

    private CGABackendInfo() {
    }
}
