// Stands in for the host application's tool option row interface; not part of the plug-in.
package org.corebounce.ui.hid;

public interface IToolOptionRow {
    String getTitle();

    ToolOptionRow.Type getType();

    Object getValue();

    void setValue(Object value);

    boolean getToggleValue();

    void setToggleValue(boolean value);

    String getTooltip();
}
