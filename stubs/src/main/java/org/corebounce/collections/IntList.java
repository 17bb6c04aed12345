// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** A growable list of primitive ints. */
public class IntList implements Iterable<Integer> {
    private int[] data = new int[16];
    private int size;

    public void add(int v) {
        if (size == data.length) data = Arrays.copyOf(data, 2 * data.length);
        data[size++] = v;
    }

    public int get(int i) {
        if (i >= size) throw new IndexOutOfBoundsException(i);
        return data[i];
    }

    public void set(int i, int v) {
        if (i >= size) throw new IndexOutOfBoundsException(i);
        data[i] = v;
    }

    /** Removes the entry at index i and returns it. */
    public int remove(int i) {
        int v = get(i);
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        size--;
        return v;
    }

    public int size() { return size; }

    public boolean isEmpty() { return size == 0; }

    public void clear() { size = 0; }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            int i;

            @Override public boolean hasNext() { return i < size; }

            @Override public Integer next() {
                if (i >= size) throw new NoSuchElementException();
                return data[i++];
            }
        };
    }

    public int[] toSimpleArray() { return Arrays.copyOf(data, size); }
}
