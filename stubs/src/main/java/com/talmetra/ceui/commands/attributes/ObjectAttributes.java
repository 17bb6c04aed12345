// Stands in for the host application's object attribute helper; not part of the plug-in.
package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;

public final class ObjectAttributes {
    private ObjectAttributes() {
    }

    /** The derivable source of a derivable when that source has attributes, else the object itself. */
    public static IAttributeSourceProvider getSource(IAttributeSourceProvider object) {
        if (object instanceof IDerivable d && d.getDerivableSource() instanceof IAttributeSourceProvider s) return s;
        return object;
    }
}
