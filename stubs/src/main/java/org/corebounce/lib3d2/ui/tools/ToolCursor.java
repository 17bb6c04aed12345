// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.ui.tools;

public enum ToolCursor {
    DEFAULT, SELECT, MOVE, EDIT_STREET_TOOL, STREET_POLY_TOOL
}
