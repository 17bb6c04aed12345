// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.buffers;

import java.util.Set;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.RefList;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DIntersectableObject;

/** An object that writes itself into render buffers. The defaults write nothing. */
public interface IC3DBufferObject extends IC3DIntersectableObject {
    enum FillType { APPEND, REPLACE }

    interface IAdditionalUpdateObjects {
        void addUpdateObjects(ChangeCore.Change change, Set<IC3DBufferObject> objects);
    }

    /** Returns false when the data did not fit the given span and was appended elsewhere. */
    default boolean fillBuffers(C3DContext context, C3DBufferObjects[] buffers, BuffersToBufferObjectSpan span, BuffersToTypesSet types,
            RefList<C3DBufferMaterial> materials, FillType fillType, BuffersToBufferObjectSpan lastSpan) {
        return true;
    }

    default void markUsedBuffers(BuffersToTypesSet set, boolean acceptMultiLayerCopy) {
    }

    default void updateBufferWithValue(C3DContext context, C3DBufferObjects[] buffers, BuffersToBufferObjectSpan span, int bufferId,
            C3DBufferObjects.Type type, float value) {
    }
}
