// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

import java.util.ArrayList;

/** A list of references. */
public class RefList<T> extends ArrayList<T> {
}
