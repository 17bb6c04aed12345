// Stands in for the host application's export framework; not part of the plug-in.
package com.talmetra.ceexport;

import java.util.ArrayList;

/** The objects to export, in export order. */
public class ExportSelection extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
