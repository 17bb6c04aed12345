// Stands in for the host application's copied attribute value; not part of the plug-in.
package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.cga.AbstractAttributeSourceRow;

/** The name and value of one attribute row of an object, taken when created. */
public class RuleAttribute {
    private final String name;
    private final Object value;

    /** The value is read, as the inspector reads it, from the first object the row keeps of the given one (a shape's source). */
    public RuleAttribute(IAttributeSourceRow row, IAttributeSourceProvider object) {
        this.name = row.getName();
        IAttributeSourceProvider[] kept = row instanceof AbstractAttributeSourceRow r ? r.filterInput(new IAttributeSourceProvider[] { object }) : new IAttributeSourceProvider[0];
        this.value = kept.length > 0 ? ((AbstractAttributeSourceRow) row).getValue(kept[0]) : null;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /** Writes the value through the row of the target object. */
    public void setValue(IAttributeSourceRow row, IAttributeSourceProvider target) {
        if (row instanceof AbstractAttributeSourceRow r && value != null) r.setValue(target, value);
    }
}
