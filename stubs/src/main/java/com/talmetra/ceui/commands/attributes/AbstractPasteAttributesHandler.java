// Stands in for the host application's paste-attributes handler; not part of the plug-in.
package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICELayerObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.SelectionUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/** Pastes the clipboard lists of the target's kind onto one selected object of type T, undoably. */
public abstract class AbstractPasteAttributesHandler<T> extends AbstractHandler {
    protected abstract boolean isEnabled(T object);

    protected abstract AttributesTransfer<?> getTransfer(T object);

    protected abstract String getOperationName(T object);

    /** The target among the input: its lead or first object. */
    protected T getObject(InspectorInput<T> input) {
        return input.getObject();
    }

    @Override
    public Object execute(ExecutionEvent event) {
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        T target = getTarget(model);
        if (target == null || !isEnabled(target)) return null;
        AttributesTransfer<?> transfer = getTransfer(target);
        if (transfer == null || transfer.isEmpty()) return null;
        paste(OperationManager.OP.COMMIT, model, new PasteState(target, new ArrayList<>(transfer.getContents())), getOperationName(target));
        return null;
    }

    @Override
    public boolean isEnabled() {
        T target = getTarget(CEModelProvider.getDefault().getCurrentModel());
        if (target == null || !isEnabled(target)) return false;
        AttributesTransfer<?> transfer = getTransfer(target);
        return transfer != null && !transfer.isEmpty();
    }

    private T getTarget(CEModel model) {
        if (model == null) return null;
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) AbstractCopyAttributesHandler.typeArgument(getClass(), AbstractPasteAttributesHandler.class);
        Object lead = SelectionUtilities.leadElement(model.getSelectionProvider().getSelection());
        List<T> objects = new ArrayList<>();
        for (Object o : model.getSelectionProvider().getSelectedObjects())
            if (type.isInstance(o)) objects.add(type.cast(o));
        if (objects.isEmpty()) return null;
        @SuppressWarnings("unchecked")
        T[] array = objects.toArray((T[]) Array.newInstance(type, 0));
        return getObject(new InspectorInput<T>(array, type.isInstance(lead) ? type.cast(lead) : null));
    }

    /** The target with its attributes before and after the paste. */
    static final class PasteState {
        final Object target;
        final List<? extends AttributesTransfer.IAttributeList<?>> lists;
        CEObjectAttributeMap before, after;

        PasteState(Object target, List<? extends AttributesTransfer.IAttributeList<?>> lists) {
            this.target = target;
            this.lists = lists;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static void paste(OperationManager.OP op, CEModel model, PasteState state, String name) {
        CEObjectAttributeMap map = model.getAttributeMap();
        switch (op) {
            case COMMIT -> OperationManager.execute(null, name, model, state, name);
            case DO -> {
                state.before = new CEObjectAttributeMap();
                CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(java.util.List.of(state.target), map, state.before);
                for (AttributesTransfer.IAttributeList list : state.lists) list.setAttributes(state.target);
                state.after = new CEObjectAttributeMap();
                CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(java.util.List.of(state.target), map, state.after);
            }
            case UNDO -> {
                state.after.removeFrom(map);
                state.before.copyInto(map);
            }
            case REDO -> {
                state.before.removeFrom(map);
                state.after.copyInto(map);
            }
        }
        // the attributes written are those of the target's source (a lot's block)
        Object changed = state.target instanceof IAttributeSourceProvider p ? ObjectAttributes.getSource(p) : state.target;
        Object container = changed instanceof ICELayerObject lo ? lo.getLayer() : null;
        model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, container, changed);
    }
}
