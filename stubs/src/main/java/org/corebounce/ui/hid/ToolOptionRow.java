// Stands in for the host application's tool option row; not part of the plug-in.
package org.corebounce.ui.hid;

/** One row of the tool options bar: a value field, a toggle, both, a sub-toolbar or a separator. */
public class ToolOptionRow implements IToolOptionRow {
    public enum Type {
        VALUE, TOGGLE, TOOLBAR, SEPARATOR
    }

    private final String title;
    private final String valueId;
    private final String toggleId;
    private boolean toggle;

    public ToolOptionRow(String title, String valueId, String toggleId) {
        this.title = title;
        this.valueId = valueId;
        this.toggleId = toggleId;
    }

    public ToolOptionRow() {
        this(null, null, null);
    }

    public String getTitle() {
        return title;
    }

    public String getValueId() {
        return valueId;
    }

    public String getToggleId() {
        return toggleId;
    }

    public Type getType() {
        if (valueId == null && toggleId == null) return Type.SEPARATOR;
        return valueId != null ? Type.VALUE : Type.TOGGLE;
    }

    public Object getValue() {
        return null;
    }

    public Object getDefaultValue() {
        return null;
    }

    public void setValue(Object value) {
        setValueImpl(value);
    }

    public void setStringValue(String value) {
        setStringValueImpl(value);
    }

    protected void setValueImpl(Object value) {
        setStringValueImpl(value == null ? null : value.toString());
    }

    /** Read-only by default. */
    protected void setStringValueImpl(String value) {
    }

    public boolean getToggleValue() {
        return toggle;
    }

    public void setToggleValue(boolean value) {
        setToggleValueImpl(value);
    }

    protected void setToggleValueImpl(boolean value) {
        toggle = value;
    }

    public String getTooltip() {
        return title;
    }

    public String getToolbarId() {
        return null;
    }

    /** A listener run by the row's extra button, or null for none. */
    public Object getExtraAction() {
        return null;
    }

    public String getExtraActionLabel() {
        return null;
    }

    public String getExtraActionComment() {
        return null;
    }

    public boolean isExtraActionEnabled() {
        return false;
    }
}
