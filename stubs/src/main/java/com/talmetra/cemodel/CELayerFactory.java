// Stands in for the host application's layer factory; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.LinkedHashMap;
import java.util.Map;

public class CELayerFactory {
    private static final Map<String, CEAbstractLayerVariantImporter> IMPORTERS = new LinkedHashMap<>();

    static void register(String name, CEAbstractLayerVariantImporter importer) {
        IMPORTERS.put(name, importer);
    }

    /** The importer registered under name (its file extension), or null. */
    public static CEAbstractLayerVariantImporter getImporter(String name) {
        return IMPORTERS.get(name);
    }
}
