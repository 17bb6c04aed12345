// Stands in for the host application's utility library; not part of the plug-in.
package org.corebounce.util;

import java.util.ArrayList;
import java.util.List;

public class TextUtilities {
    /** Splits s at every sep, keeping empty parts; null gives an empty array. */
    public static String[] split(String s, char sep) {
        if (s == null) return new String[0];
        List<String> r = new ArrayList<>();
        int start = 0;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
            r.add(s.substring(start, i));
            start = i + 1;
        }
        r.add(s.substring(start));
        return r.toArray(new String[0]);
    }

    public static String intern(String s) {
        return s == null ? null : s.intern();
    }

    /** o's text; "" for null. */
    public static String toString(Object o) {
        return o == null ? "" : o.toString();
    }
}
