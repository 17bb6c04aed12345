// Stands in for the host application's base of layer importers; not part of the plug-in.
package com.talmetra.cemodel;

/** An importer of files with one extension; it registers itself with the layer factory. */
public abstract class CEAbstractLayerVariantImporter {
    protected CEAbstractLayerVariantImporter(String extension) {
        CELayerFactory.register(extension, this);
    }
}
