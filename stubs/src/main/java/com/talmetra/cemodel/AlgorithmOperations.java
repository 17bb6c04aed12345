// Stands in for the host application's undoable algorithm results; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.operations.OperationManager;
import org.corebounce.threads.Exec;
import org.corebounce.ui.LeadStructuredSelection;

import com.esri.prt.clients.ce.IAttributeObject;

public class AlgorithmOperations {
    /**
     * COMMIT records an undoable operation that calls this method back with DO (now), UNDO and REDO.
     * DO applies the state (an ASYNC state was applied while it was built, so DO only selects);
     * UNDO reverts it. A null state does nothing.
     */
    public static void execute(OperationManager.OP op, CEModel model, AlgorithmState state, String name) {
        if (state == null)
            return;
        switch (op) {
        case COMMIT:
            OperationManager.execute(null, name, model, new Object[] { state, name });
            break;
        case DO:
            if (state.isAsync())
                state.select();
            else
                state.dodo();
            break;
        case REDO:
            state.dodo();
            break;
        case UNDO:
            state.undo();
            break;
        default:
            break;
        }
    }

    /**
     * The result of an algorithm: objects added to and removed from layers (layers may be new), and
     * attribute values set (added) and the values they replace (removed).
     */
    public static class AlgorithmState {
        public enum SelectionMode {
            REPLACE, EXTEND
        }

        /** The objects a state adds to and removes from one layer; created: the layer itself is new. */
        public static class LayerModification {
            private final boolean created;
            private final Set<ICELayerObject> added = new LinkedHashSet<>();
            private final Set<ICELayerObject> removed = new LinkedHashSet<>();

            public LayerModification(boolean created) {
                this.created = created;
            }

            public void addAddedObject(ICELayerObject o) {
                added.add(o);
            }

            public void addAddedObjects(Collection<?> objects) {
                for (Object o : objects)
                    added.add((ICELayerObject) o);
            }

            public void addRemovedObjects(Collection<?> objects) {
                for (Object o : objects)
                    removed.add((ICELayerObject) o);
            }

            public Set<ICELayerObject> getAddedObjects() {
                return added;
            }

            public Set<ICELayerObject> getRemovedObjects() {
                return removed;
            }
        }

        private final CEModel model;
        private final Exec exec;
        private final Collection<?> toSelect;
        private final SelectionMode selectionMode;
        private final Map<CELayer, LayerModification> layerModifications = new LinkedHashMap<>();
        private final List<AlgorithmState> appended = new ArrayList<>();
        private CEObjectAttributeMap added = new CEObjectAttributeMap(), removed = new CEObjectAttributeMap();
        private boolean notify = true;
        private Collection<Object> updatedObjects;

        public AlgorithmState(CEModel model) {
            this(model, Exec.SYNC);
        }

        public AlgorithmState(CEModel model, Exec exec) {
            this(model, exec, null, null);
        }

        /** toSelect: the objects to select after applying (null: the added ones); mode null: keep the selection. */
        public AlgorithmState(CEModel model, Exec exec, Collection<?> toSelect, SelectionMode mode) {
            this.model = model;
            this.exec = exec;
            this.toSelect = toSelect;
            this.selectionMode = mode;
        }

        public Map<CELayer, LayerModification> getLayerModifications() {
            return layerModifications;
        }

        public void setAttributeMaps(CEObjectAttributeMap added, CEObjectAttributeMap removed) {
            this.added = added == null ? new CEObjectAttributeMap() : added;
            this.removed = removed == null ? new CEObjectAttributeMap() : removed;
        }

        /** notify: report the updated objects as changed after applying. */
        public void setAttributeMaps(CEObjectAttributeMap added, CEObjectAttributeMap removed, boolean notify, Collection<?> updatedObjects) {
            setAttributeMaps(added, removed);
            this.notify = notify;
            this.updatedObjects = updatedObjects == null ? null : new ArrayList<>(updatedObjects);
        }

        public CEObjectAttributeMap getAddedAttributes() {
            return added;
        }

        public CEObjectAttributeMap getRemovedAttributes() {
            return removed;
        }

        public Collection<Object> getUpdatedObjects() {
            return updatedObjects;
        }

        /** Records a user value for key on obj, keeping the value and source it replaces. */
        public void setUserAttribute(IAttributeObject obj, String key, float value) {
            CEObjectAttributeMap map = model.getAttributeMap();
            if (!added.hasValue(com.esri.lang.cga.CGABackendInfo.SimpleType.FLOAT, obj, key)) {
                Object old = map.get(obj, key);
                if (old instanceof Double)
                    removed.putNoUpdate(obj, key, (Double) old);
                String oldSrc = map.getString(obj, key + ".src");
                if (oldSrc != null)
                    removed.putNoUpdate(obj, key + ".src", oldSrc);
            }
            added.putNoUpdate(obj, key, value);
            CEModelUtilities.setAttributeSourceNoUpdate(obj, key, CEObjectAttributeMap.USER_UUID, added);
            if (updatedObjects == null)
                updatedObjects = new ArrayList<>();
            if (!updatedObjects.contains(obj))
                updatedObjects.add(obj);
        }

        /** Applies other after this state, and reverts it before this one. */
        public void append(AlgorithmState other) {
            appended.add(other);
        }

        public boolean isAsync() {
            return exec == Exec.ASYNC;
        }

        /** Applies the state: new layers, attributes, objects; then reports and selects. */
        public void dodo() {
            apply(true);
            for (AlgorithmState s : appended)
                s.dodo();
        }

        /** Applies only the attribute values and reports the updated objects. */
        public void dodoAttributes() {
            swapAttributes(removed, added);
            fireUpdated();
        }

        public void undo() {
            for (int i = appended.size() - 1; i >= 0; i--)
                appended.get(i).undo();
            apply(false);
        }

        private void apply(boolean forward) {
            for (Map.Entry<CELayer, LayerModification> e : layerModifications.entrySet())
                if (e.getValue().created && forward && !model.getLayers().contains(e.getKey()))
                    model.addLayer(e.getKey());
            swapAttributes(forward ? removed : added, forward ? added : removed);
            for (Map.Entry<CELayer, LayerModification> e : layerModifications.entrySet()) {
                LayerModification m = e.getValue();
                e.getKey().modify(forward ? m.added : m.removed, forward ? m.removed : m.added, false);
            }
            fireUpdated();
            for (Map.Entry<CELayer, LayerModification> e : layerModifications.entrySet())
                if (e.getValue().created && !forward)
                    model.removeLayer(e.getKey(), false);
            if (forward)
                select();
        }

        /** Takes out the keys of out from the model's map, then puts in the values of in. */
        private void swapAttributes(CEObjectAttributeMap out, CEObjectAttributeMap in) {
            CEObjectAttributeMap map = model.getAttributeMap();
            out.removeFrom(map);
            in.copyInto(map);
        }

        private void fireUpdated() {
            if (!notify || updatedObjects == null)
                return;
            Map<Object, List<Object>> byContainer = new LinkedHashMap<>();
            for (Object o : updatedObjects) {
                Object container = o instanceof ICELayerObject ? ((ICELayerObject) o).getLayer() : null;
                byContainer.computeIfAbsent(container, k -> new ArrayList<>()).add(o);
            }
            for (Map.Entry<Object, List<Object>> e : byContainer.entrySet())
                model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, e.getKey(), e.getValue());
        }

        /** Selects the objects of the state (the added ones unless others were given), as the selection mode says. */
        public void select() {
            if (selectionMode == null)
                return;
            List<Object> sel = new ArrayList<>();
            if (toSelect != null)
                sel.addAll(toSelect);
            else
                for (LayerModification m : layerModifications.values())
                    sel.addAll(m.added);
            if (selectionMode == SelectionMode.EXTEND) {
                List<Object> ext = new ArrayList<>();
                for (Object o : model.getSelectionProvider().getSelectedObjects())
                    if (!sel.contains(o))
                        ext.add(o);
                sel.addAll(0, ext);
            }
            model.getSelectionProvider().setSelection(new LeadStructuredSelection(sel));
        }
    }
}
