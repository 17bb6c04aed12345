// Stands in for the host application's attribute source provider interface; not part of the plug-in.
package com.esri.prt.clients.ce;

import org.corebounce.adapters.ListAdapter;

public interface IAttributeSourceProvider extends IAttributeObject {
    int getNumAttributeLists();

    ListAdapter<? extends IAttributeSourceRow> getAttributeList(int which);

    ListAdapter<? extends IAttributeSourceRow> getAttributeListForInspector(int which);

    String getAttributeListLabel(int which);
}
