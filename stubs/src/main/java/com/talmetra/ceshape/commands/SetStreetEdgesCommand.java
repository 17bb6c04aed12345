// Stands in for the host application's shape commands; not part of the plug-in.
package com.talmetra.ceshape.commands;

import com.talmetra.cemodel.AlgorithmOperations.AlgorithmState;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.StreetWidthUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Sets the street widths along the edges of shapes. */
public final class SetStreetEdgesCommand {
    private SetStreetEdgesCommand() {
    }

    /**
     * The state that replaces the street widths of each shape by the given ones (one per edge,
     * negative where the edge faces no street); undo gives the old widths back.
     */
    public static AlgorithmState buildState(CEModel model, Map<CEGeometry, float[]> edgeWidths) {
        CEObjectAttributeMap current = model.getAttributeMap();
        CEObjectAttributeMap added = new CEObjectAttributeMap(), removed = new CEObjectAttributeMap();
        List<Object> updated = new ArrayList<>();
        for (Map.Entry<CEGeometry, float[]> e : edgeWidths.entrySet()) {
            CEGeometry g = e.getKey();
            float[] w = e.getValue();
            for (int k = 0; k < w.length; k++)
                if (w[k] >= 0) StreetWidthUtils.addStreetWidthNoUpdate(g, k, w[k], added);
            // the attribute names the widths are kept under, learnt from a probe
            CEObjectAttributeMap probe = new CEObjectAttributeMap();
            StreetWidthUtils.addStreetWidthNoUpdate(g, 0, 0, probe);
            Set<String> names = new HashSet<>();
            probe.getNames(g.getUUID(), g.getSubObjId(), names);
            for (String name : names) keep(current, removed, g, name);
            updated.add(g);
        }
        AlgorithmState state = new AlgorithmState(model);
        state.setAttributeMaps(added, removed, true, updated);
        return state;
    }

    /** Copies the current value of key on obj (if any) into dst. */
    private static void keep(CEObjectAttributeMap src, CEObjectAttributeMap dst, CEGeometry obj, String key) {
        Object v = src.get(obj, key);
        if (v instanceof String) dst.putNoUpdate(obj, key, (String) v);
        else if (v instanceof Double) dst.putNoUpdate(obj, key, (Double) v);
        else if (v instanceof Boolean) dst.putNoUpdate(obj, key, (Boolean) v);
        else if (v instanceof double[]) dst.addFloatAttributeArray(obj, key, (double[]) v);
        else if (v instanceof String[]) dst.addStringAttributeArray(obj, key, (String[]) v);
        else if (v instanceof boolean[]) dst.addBooleanAttributeArray(obj, key, (boolean[]) v);
    }
}
