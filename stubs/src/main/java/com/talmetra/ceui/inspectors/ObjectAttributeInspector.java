// Stands in for the host application's object attribute panel; not part of the plug-in.
package com.talmetra.ceui.inspectors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rules, per attribute name, that decide whether the attribute row of an object may be edited. */
public final class ObjectAttributeInspector {
    public static class Row {
        private final String name;
        private boolean mutable = true;

        public Row(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isMutable() {
            return mutable;
        }

        public void setMutable(boolean mutable) {
            this.mutable = mutable;
        }
    }

    public interface IMutableSetter {
        void setMutable(Object object, Row row);
    }

    private static final Map<String, List<IMutableSetter>> SETTERS = new LinkedHashMap<>();

    private ObjectAttributeInspector() {
    }

    public static synchronized void addMutableSetter(String attributeName, IMutableSetter setter) {
        SETTERS.computeIfAbsent(attributeName, k -> new ArrayList<>()).add(setter);
    }

    /** The row of the named attribute of the object, after all setters registered for that name ran. */
    public static synchronized Row createRow(Object object, String attributeName) {
        Row row = new Row(attributeName);
        for (IMutableSetter s : SETTERS.getOrDefault(attributeName, List.of())) s.setMutable(object, row);
        return row;
    }
}
