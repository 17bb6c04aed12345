// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.ui.hid.UIVector;

/** An interactive handle in a 3D view. */
public interface IUI3DHandle {
    /** Distance of the pointer to the handle (lower wins), or Float.MAX_VALUE for a miss. */
    float intersects(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer, float epsilon);

    void setSelected(C3DContext context, AbstractToolDispatcher<?> dispatcher, boolean selected);

    void begin(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer);

    void drag(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer);

    void end(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer);

    void cancel(C3DContext context, AbstractToolDispatcher<?> dispatcher);

    C3DNode getRenderNode();
}
