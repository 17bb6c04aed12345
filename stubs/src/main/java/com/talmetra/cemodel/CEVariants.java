// Stands in for the host application's scene variants; not part of the plug-in.
package com.talmetra.cemodel;

public class CEVariants {
    public static final CEVariant DEFAULT_VARIANT = new CEVariant(0);
}
