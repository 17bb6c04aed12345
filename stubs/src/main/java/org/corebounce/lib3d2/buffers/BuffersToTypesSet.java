// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.buffers;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.corebounce.lib3d2.units.C3DBufferContentUnit.Buffers;

/** Which buffer object types of which render buffers are in use. */
public class BuffersToTypesSet {
    private final Map<Buffers, EnumSet<C3DBufferObjects.Type>> types = new EnumMap<>(Buffers.class);

    public void addTypeToBuffers(Buffers buffers, C3DBufferObjects.Type type) {
        types.computeIfAbsent(buffers, b -> EnumSet.noneOf(C3DBufferObjects.Type.class)).add(type);
    }

    public boolean buffersHaveType(Buffers buffers, C3DBufferObjects.Type type) {
        EnumSet<C3DBufferObjects.Type> s = types.get(buffers);
        return s != null && s.contains(type);
    }

    public void clear() {
        types.clear();
    }
}
