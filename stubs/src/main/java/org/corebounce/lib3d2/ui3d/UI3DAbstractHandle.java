// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;

public abstract class UI3DAbstractHandle implements IUI3DHandle {
    /** Whether the pointer is over this handle. */
    protected boolean selected;

    @Override
    public void setSelected(C3DContext context, AbstractToolDispatcher<?> dispatcher, boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void cancel(C3DContext context, AbstractToolDispatcher<?> dispatcher) {
    }
}
