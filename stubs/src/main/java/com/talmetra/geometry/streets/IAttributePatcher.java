// Stands in for the host application's street geometry engine; not part of the plug-in.
package com.talmetra.geometry.streets;

import com.talmetra.cemodel.CEObjectAttributeMap;

/** Receives attribute values that a transition decides for its node (e.g. the type of a SMART node). */
public interface IAttributePatcher {
    void put(String attribute, String value);

    void put(String attribute, double value);

    boolean allowCulDeSac();

    /** Writes the collected values into the attribute map. */
    void patch(CEObjectAttributeMap map);
}
