// Stands in for the host application's import parameters; not part of the plug-in.
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.IImportParams;

import java.util.LinkedHashMap;
import java.util.Map;

/** Import parameters by key. */
public class CEImportParams implements IImportParams {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
