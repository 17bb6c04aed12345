// Stands in for the host application's utility library; not part of the plug-in.
package org.corebounce.util;

import java.util.concurrent.atomic.AtomicLong;

public class ClassUtilities {
    public static final Object[] EMPTY_ObjectA = new Object[0];

    private static final AtomicLong NEXT_ID = new AtomicLong();

    /** A new process-wide unique id. */
    public static long getNewObjectID() {
        return NEXT_ID.incrementAndGet();
    }
}
