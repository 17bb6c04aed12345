// Stands in for the host application's row successor interface; not part of the plug-in.
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IAttributeSourceRow;

/** A row that names the row drawn after it (a separator), or null. */
public interface IAttributeRowSuccessorProvider {
    IAttributeSourceRow getSuccessor();
}
