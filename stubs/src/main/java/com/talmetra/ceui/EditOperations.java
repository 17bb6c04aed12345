// Stands in for the host application's edit operations; not part of the plug-in.
package com.talmetra.ceui;

import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICELayerObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.adapters.ChangeCore;

public final class EditOperations {
    private EditOperations() {
    }

    /**
     * Removes layer objects (and their attributes) from their layers; undelete puts them back. The
     * attributes go after the objects have left (what a layer makes anew in their place, such as a
     * block over a deleted street, can still take them over), only of those that have left (a block
     * its graph still makes stays, with its own settings and lots), and come back before the objects
     * do (a block put back is made again with its own settings).
     */
    public static class DeleteSceneElementState {
        private final CEModel model;
        private final Map<CELayer, List<Object>> byLayer = new LinkedHashMap<>();
        private AlgorithmOperations.AlgorithmState state;

        public DeleteSceneElementState(CEModel model, Object[] objects) {
            this.model = model;
            for (Object o : objects)
                if (o instanceof ICELayerObject lo && lo.getLayer() != null) byLayer.computeIfAbsent(lo.getLayer(), k -> new ArrayList<>()).add(o);
        }

        public void delete() {
            CEObjectAttributeMap removed = new CEObjectAttributeMap();
            state = new AlgorithmOperations.AlgorithmState(model);
            for (Map.Entry<CELayer, List<Object>> e : byLayer.entrySet()) {
                model.getChangeCore().change(ChangeCore.Change.PRE_DELETE, e.getKey(), e.getValue());
                AlgorithmOperations.AlgorithmState.LayerModification lm = new AlgorithmOperations.AlgorithmState.LayerModification(false);
                lm.addRemovedObjects(e.getValue());
                state.getLayerModifications().put(e.getKey(), lm);
            }
            state.dodo();
            CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(byLayer.values().stream().flatMap(List::stream)
                    .filter(o -> ((ICELayerObject) o).getLayer() == null).toList(), model.getAttributeMap(), removed);
            AlgorithmOperations.AlgorithmState attributes = new AlgorithmOperations.AlgorithmState(model);
            attributes.setAttributeMaps(new CEObjectAttributeMap(), removed);
            attributes.dodo();
            state.append(attributes);
        }

        public void undelete() {
            if (state != null) state.undo();
        }
    }
}
