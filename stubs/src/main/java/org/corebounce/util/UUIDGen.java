// Stands in for the host application's utility library; not part of the plug-in.
package org.corebounce.util;

import java.util.UUID;

public class UUIDGen {
    public static UUID newUUID() {
        return UUID.randomUUID();
    }

    /** The UUID's 128 bits as 32 hex digits; createUUIDfromChars is its inverse. */
    public static String asBinaryString(UUID uuid) {
        return String.format("%016x%016x", uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    public static UUID createUUIDfromChars(String s) {
        return new UUID(Long.parseUnsignedLong(s.substring(0, 16), 16), Long.parseUnsignedLong(s.substring(16, 32), 16));
    }
}
