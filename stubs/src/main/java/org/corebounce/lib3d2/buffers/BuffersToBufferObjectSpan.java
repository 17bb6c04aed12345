// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.buffers;

import java.util.Arrays;

import org.corebounce.lib3d2.units.C3DBufferContentUnit.Buffers;

/** Per render buffer (indexed by Buffers ordinal) the element range [begin, end) an object occupies. */
public class BuffersToBufferObjectSpan {
    private final int[] begin = new int[Buffers.valuesro().length];
    private final int[] end = new int[Buffers.valuesro().length];

    public int getBegin(int buffer) {
        return begin[buffer];
    }

    public int getEnd(int buffer) {
        return end[buffer];
    }

    public void setBegin(int buffer, int value) {
        begin[buffer] = value;
    }

    public void setEnd(int buffer, int value) {
        end[buffer] = value;
    }

    public int getSpanLength(int buffer) {
        return end[buffer] - begin[buffer];
    }

    public void clear() {
        Arrays.fill(begin, 0);
        Arrays.fill(end, 0);
    }
}
