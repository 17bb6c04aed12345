// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.ui.hid.ToolOptionRow;

/** An optional fixed length for what a tool draws (NaN or a non-positive value: no constraint). */
public class ConstrainedLengthToolOption {
    private final IConstrainedLengthProvider provider;
    private float length = Float.NaN;
    private float lastLength = Float.NaN;

    public ConstrainedLengthToolOption(IConstrainedLengthProvider provider) {
        this.provider = provider;
    }

    public boolean hasLengthConstraint() {
        return !Float.isNaN(length) && length > 0;
    }

    public float getLengthConstraint() {
        return length;
    }

    public void setLengthConstraint(float length) {
        this.length = length;
        if (length > 0)
            lastLength = length;
    }

    /** A change made in the row: stored, then reported to the provider. */
    private void userSet(float length) {
        setLengthConstraint(length);
        provider.setConstrainableLength(length);
    }

    /** A row whose value is the constraint (or the provider's current length) and whose toggle switches it. */
    public ToolOptionRow getLengthConstraintToolOption(String title, String valueId, String toggleId) {
        return new ToolOptionRow(title, valueId, toggleId) {
            @Override
            public Object getValue() {
                return hasLengthConstraint() ? length : provider.getConstrainableLength();
            }

            @Override
            protected void setStringValueImpl(String value) {
                try {
                    userSet(Float.parseFloat(value.trim()));
                } catch (NumberFormatException | NullPointerException e) {
                    userSet(Float.NaN);
                }
            }

            @Override
            public boolean getToggleValue() {
                return hasLengthConstraint();
            }

            @Override
            protected void setToggleValueImpl(boolean on) {
                userSet(on ? (lastLength > 0 ? lastLength : provider.getConstrainableLength()) : Float.NaN);
            }
        };
    }
}
