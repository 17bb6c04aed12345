// Stands in for the host application's attribute source row interface; not part of the plug-in.
package com.esri.prt.clients.ce;

import com.esri.lang.cga.CGABackendInfo;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEObjectAttributeMap;

import java.util.Collection;

public interface IAttributeSourceRow {
    /** The short attribute name, e.g. "streetWidth". */
    String getName();

    /** The full key, e.g. "/ce/street/streetWidth". */
    String getNameWithPrefix();

    CGABackendInfo.Type getType();

    /** The value of this attribute for the object, resolved through its source (user, object, layer or default). */
    Object getValue(IAttributeSourceProvider object, CEObjectAttributeMap map, Collection<? extends CELayer> layers);

    boolean isMutable();
}
