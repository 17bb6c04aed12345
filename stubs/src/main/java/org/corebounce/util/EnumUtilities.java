// Stands in for the host application's utility library; not part of the plug-in.
package org.corebounce.util;

public class EnumUtilities {
    /** The constant whose toString() equals s, or null when none does (or s is null). */
    public static <E extends Enum<E>> E valueOfToString(Class<E> cls, String s) {
        return valueOfToString(cls, s, null);
    }

    /** The constant whose toString() equals s, or def when none does. */
    public static <E extends Enum<E>> E valueOfToString(Class<E> cls, String s, E def) {
        if (s != null)
            for (E e : cls.getEnumConstants())
                if (e.toString().equals(s)) return e;
        return def;
    }

    /** The toString() of every constant, in declaration order. */
    public static <E extends Enum<E>> String[] toStringArray(Class<E> cls) {
        E[] all = cls.getEnumConstants();
        String[] r = new String[all.length];
        for (int i = 0; i < all.length; i++) r[i] = all[i].toString();
        return r;
    }
}
