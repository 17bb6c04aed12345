// Stands in for the host application's utility library; not part of the plug-in.
package org.corebounce.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plain "contains"/"firstIndexOf" compare by identity; the "Equals" variants and equals() use equals(). */
public class ArrayUtilities {
    /** a followed by b, in an array of a's component type. */
    public static <T> T[] cat(T[] a, T[] b) {
        T[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The array's length; 0 for null. */
    public static int getLength(Object array) {
        return array == null ? 0 : Array.getLength(array);
    }

    public static int firstIndexOf(Object[] array, Object o) {
        if (array != null)
            for (int i = 0; i < array.length; i++)
                if (array[i] == o) return i;
        return -1;
    }

    public static boolean contains(Object[] array, Object o) {
        return firstIndexOf(array, o) >= 0;
    }

    public static boolean containsEquals(Object[] array, Object o) {
        if (array != null)
            for (Object e : array)
                if (e == null ? o == null : e.equals(o)) return true;
        return false;
    }

    public static boolean equals(Object[] a, Object[] b) {
        return Arrays.equals(a, b);
    }

    /** A new array of the same component type with o appended. */
    public static <T> T[] append(T[] array, T o) {
        T[] r = Arrays.copyOf(array, array.length + 1);
        r[array.length] = o;
        return r;
    }

    /** A new array of the same component type without the elements equal to o. */
    @SuppressWarnings("unchecked")
    public static <T> T[] removeEquals(T[] array, Object o) {
        List<T> r = new ArrayList<>();
        for (T e : array)
            if (!(e == null ? o == null : e.equals(o))) r.add(e);
        return r.toArray((T[]) Array.newInstance(array.getClass().getComponentType(), r.size()));
    }

    /** Reverses the entries in [from, to). */
    public static void reverseArrayRange(int[] array, int from, int to) {
        for (int i = from, j = to - 1; i < j; i++, j--) {
            int t = array[i];
            array[i] = array[j];
            array[j] = t;
        }
    }

    /** The index of the first largest entry, or -1 for an empty array. */
    public static int maxIndex(double[] array) {
        int r = -1;
        for (int i = 0; i < array.length; i++)
            if (r < 0 || array[i] > array[r]) r = i;
        return r;
    }

    /** A copy of the array and, recursively, of its nested arrays; null stays null. */
    @SuppressWarnings("unchecked")
    public static <T> T deepClone(T array) {
        if (array == null) return null;
        int n = Array.getLength(array);
        Object r = Array.newInstance(array.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Object e = Array.get(array, i);
            Array.set(r, i, e != null && e.getClass().isArray() ? deepClone(e) : e);
        }
        return (T) r;
    }
}
