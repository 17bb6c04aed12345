// Stands in for the host application's marker for single-instance classes; not part of the plug-in.
package org.corebounce.rcp;

public interface ISingleton {
}
