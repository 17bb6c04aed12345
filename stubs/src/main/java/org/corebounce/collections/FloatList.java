// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

import java.util.Arrays;

/** A growable list of primitive floats. */
public class FloatList {
    private float[] data = new float[16];
    private int size;

    private void ensure(int n) {
        if (n > data.length) data = Arrays.copyOf(data, Math.max(n, 2 * data.length));
    }

    public void add(float v) {
        ensure(size + 1);
        data[size++] = v;
    }

    public void addAll(float[] v) {
        ensure(size + v.length);
        System.arraycopy(v, 0, data, size, v.length);
        size += v.length;
    }

    public float get(int i) {
        if (i >= size) throw new IndexOutOfBoundsException(i);
        return data[i];
    }

    public void set(int i, float v) {
        if (i >= size) throw new IndexOutOfBoundsException(i);
        data[i] = v;
    }

    /** Removes the entry at index i and returns it. */
    public float remove(int i) {
        float v = get(i);
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        size--;
        return v;
    }

    public int size() { return size; }

    public void clear() { size = 0; }

    public float[] toSimpleArray() { return Arrays.copyOf(data, size); }

    /** The backing array (its length may exceed size()). */
    public float[] _getArray() { return data; }
}
