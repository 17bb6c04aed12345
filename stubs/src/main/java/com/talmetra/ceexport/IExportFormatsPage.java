// Stands in for the host application's export framework; not part of the plug-in.
package com.talmetra.ceexport;

/** The page listing the export formats of one kind of data. */
public interface IExportFormatsPage {
    enum Type { GRAPH }
}
