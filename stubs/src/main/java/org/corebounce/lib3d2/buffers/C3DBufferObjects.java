// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.buffers;

import java.util.Arrays;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.misc.C3DGLNamedObject;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;

/**
 * A render buffer: parallel float arrays (one per type) of equal element count, filled on the CPU.
 * Uploading to the GPU is inert: update() only counts the uploads.
 */
public class C3DBufferObjects {
    public enum Type { VERTEX, NORMAL3F_VERTEX3F, NORMAL, COLOR, TEXCOORD, IDs, SEL }

    public static class C3DBufferObject {
        private final Type type;
        private final int elementSize;
        private float[] data = new float[0];
        private int size, pos;

        public C3DBufferObject(Type type, int elementSize) {
            this.type = type;
            this.elementSize = elementSize;
        }

        public Type getType() {
            return type;
        }

        public int getElementSize() {
            return elementSize;
        }

        /** Number of complete elements. */
        public int getCount() {
            return size / elementSize;
        }

        public float[] getData() {
            return Arrays.copyOf(data, size);
        }

        private void ensure(int floats) {
            if (floats > data.length)
                data = Arrays.copyOf(data, Math.max(floats, data.length * 2));
        }

        /** Reserves room for n more elements after the write position. */
        public C3DBufferObject growElements(int n) {
            ensure(pos + n * elementSize);
            return this;
        }

        /** Reserves n zeroed elements and moves the write position past them. */
        public C3DBufferObject growElementsAndSeek(int n) {
            growElements(n);
            Arrays.fill(data, pos, pos + n * elementSize, 0f);
            pos += n * elementSize;
            size = Math.max(size, pos);
            return this;
        }

        public C3DBufferObject seekElement(int element) {
            pos = element * elementSize;
            return this;
        }

        public C3DBufferObject putFloat(float f) {
            ensure(pos + 1);
            data[pos++] = f;
            size = Math.max(size, pos);
            return this;
        }

        public C3DBufferObject putFloats(float[] a) {
            return putFloats(a, 0, a.length);
        }

        public C3DBufferObject putFloats(float[] a, int offset, int count) {
            for (int i = 0; i < count; i++)
                putFloat(a[offset + i]);
            return this;
        }

        /** Overwrites the floats from element begin on with src[from .. to). */
        public void replace(int begin, float[] src, int from, int to) {
            ensure(begin * elementSize + to - from);
            System.arraycopy(src, from, data, begin * elementSize, to - from);
            size = Math.max(size, begin * elementSize + to - from);
        }

        /** Sets every float of the elements [begin, end) to value. */
        public void replace(int begin, int end, float value) {
            if (end <= begin)
                return;
            ensure(end * elementSize);
            Arrays.fill(data, begin * elementSize, end * elementSize, value);
            size = Math.max(size, end * elementSize);
        }

        /** Sets every element of [begin, end) to the given element value. */
        public void replace(int begin, int end, float[] element) {
            if (end <= begin)
                return;
            ensure(end * elementSize);
            for (int e = begin; e < end; e++)
                System.arraycopy(element, 0, data, e * elementSize, Math.min(elementSize, element.length));
            size = Math.max(size, end * elementSize);
        }

        public void replace(BuffersToBufferObjectSpan span, int buffer, float value) {
            replace(span.getBegin(buffer), span.getEnd(buffer), value);
        }

        void clear() {
            size = pos = 0;
        }

        void padTo(int elements) {
            if (getCount() < elements) {
                pos = size;
                growElementsAndSeek(elements - getCount());
            }
        }
    }

    /** Handle of the GPU copy; inert: binding it puts these buffers into the state (key "buffers"). */
    public class C3DBufferObjectsHandle extends C3DGLNamedObject.C3DGLHandle {
        public IImmutableState getImmutableState(GL4 gl, C3DContext context, IImmutableState state) {
            return (state instanceof IRenderer.State s ? s : new IRenderer.State()).with("buffers", C3DBufferObjects.this);
        }

        public C3DBufferObjects getBufferObjects() {
            return C3DBufferObjects.this;
        }
    }

    private final String name;
    private final C3DBufferObject[] objects;
    private int uploads;

    public C3DBufferObjects(String name, C3DBufferObject[] objects) {
        this.name = name;
        this.objects = objects;
    }

    public String getName() {
        return name;
    }

    public C3DBufferObject getBufferObject(Type type) {
        for (C3DBufferObject o : objects)
            if (o.type == type)
                return o;
        return null;
    }

    /** Element count of the first buffer object. */
    public int getCount() {
        return objects.length == 0 ? 0 : objects[0].getCount();
    }

    public boolean areBuffersSameSize() {
        for (C3DBufferObject o : objects)
            if (o.getCount() != getCount())
                return false;
        return true;
    }

    /** Positions the writes: at the end for APPEND, at the span's begin for REPLACE. */
    public void begin(BuffersToBufferObjectSpan span, int buffer, IC3DBufferObject.FillType fillType) {
        if (fillType == IC3DBufferObject.FillType.APPEND) {
            int count = 0;
            for (C3DBufferObject o : objects)
                count = Math.max(count, o.getCount());
            for (C3DBufferObject o : objects)
                o.padTo(count);
            for (C3DBufferObject o : objects)
                o.pos = o.size;
            span.setBegin(buffer, count);
        } else {
            for (C3DBufferObject o : objects)
                o.seekElement(span.getBegin(buffer));
        }
    }

    /** Ends the writes; on APPEND all buffer objects are padded to the same count and the span ends there. */
    public void end(BuffersToBufferObjectSpan span, int buffer, IC3DBufferObject.FillType fillType) {
        if (fillType == IC3DBufferObject.FillType.APPEND) {
            int count = 0;
            for (C3DBufferObject o : objects)
                count = Math.max(count, o.getCount());
            for (C3DBufferObject o : objects)
                o.padTo(count);
            span.setEnd(buffer, count);
        }
    }

    /** Empties all buffer objects, keeping room for the given number of elements. */
    public void clear(int capacity) {
        for (C3DBufferObject o : objects) {
            o.clear();
            o.ensure(capacity * o.elementSize);
        }
    }

    /** GPU upload; inert, counted only. */
    public void update() {
        uploads++;
    }

    public int getUploadCount() {
        return uploads;
    }

    public C3DBufferObjectsHandle newHandle() {
        return new C3DBufferObjectsHandle();
    }
}
