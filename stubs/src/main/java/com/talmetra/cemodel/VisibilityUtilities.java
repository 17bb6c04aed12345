// Stands in for the host application's viewport visibility index; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.Collection;

/** Inert: the stand-in has no viewport visibility index; visibility is read from the layers when needed. */
public class VisibilityUtilities {
    public static void add(CEModel model, Collection<?> objects) {
    }

    public static void remove(CEModel model, Collection<?> objects) {
    }
}
