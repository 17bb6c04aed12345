// Stands in for the host application's object journal; not part of the plug-in.
package com.talmetra.cejournal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CEJournal {
    private final List<Object> context = new ArrayList<>();

    public CEJournal(Object... context) {
        this.context.addAll(Arrays.asList(context));
    }

    /** The innermost context object of the given type, or null. */
    public <T> T getObject(Class<T> cls) {
        for (int i = context.size() - 1; i >= 0; i--) {
            if (cls.isInstance(context.get(i)))
                return cls.cast(context.get(i));
        }
        return null;
    }
}
