// Stands in for the host application's export framework; not part of the plug-in.
package com.talmetra.ceexport;

/** Marks objects the export formats can write. */
public interface IExportable {
}
