// Stands in for the host application's attribute object interface; not part of the plug-in.
package com.esri.prt.clients.ce;

import java.util.UUID;

public interface IAttributeObject {
    UUID getUUID();

    /** The sub-object index; -1 for the object itself. */
    int getSubObjId();
}
