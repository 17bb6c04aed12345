// Stands in for the host application's attribute row adapter; not part of the plug-in.
package com.talmetra.ceui.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cga.AbstractAttributeSourceRow;

import java.lang.reflect.Method;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.operations.OperationManager;
import org.eclipse.swt.graphics.Font;

/** Reads and writes the rows of an attribute list for the objects of an inspector input. */
public class AttributeSourceRowAdaper {
    private final CEModel model;
    private final InspectorInput<IAttributeSourceProvider> input;
    private final String separator;
    private final Font font;

    public AttributeSourceRowAdaper(CEModel model, InspectorInput<IAttributeSourceProvider> input, String separator, Font font) {
        this.model = model;
        this.input = input;
        this.separator = separator;
        this.font = font;
    }

    public Font getFont() {
        return font;
    }

    /** The row's UI name if it has one, else its name; only the part after the last separator. */
    public String getLabel(Object row) {
        Object ui = call(row, "getUIName");
        String label = ui != null ? ui.toString() : row instanceof IAttributeSourceRow r ? r.getName() : String.valueOf(row);
        int i = separator == null || label == null ? -1 : label.lastIndexOf(separator);
        return i >= 0 ? label.substring(i + separator.length()) : label;
    }

    public String getTooltip(Object row) {
        Object d = call(row, "getDescription");
        return d != null ? d.toString() : null;
    }

    public IAttributeSourceRow getSuccessor(Object row) {
        return row instanceof IAttributeRowSuccessorProvider p ? p.getSuccessor() : null;
    }

    public CGABackendInfo.Type getType(Object row) {
        return row instanceof IAttributeSourceRow r ? r.getType() : null;
    }

    public boolean isMutable(Object row) {
        return row instanceof IAttributeSourceRow r && r.isMutable();
    }

    public Annotation.FloatRange getFloatRange(Object row) {
        return call(row, "getAnnotationFloatRange") instanceof Annotation.FloatRange f ? f : null;
    }

    public Annotation.EnumRange getEnumRange(Object row) {
        return call(row, "getEnumRange") instanceof Annotation.EnumRange e ? e : null;
    }

    /** The input objects this row applies to. */
    public IAttributeSourceProvider[] getTargets(Object row) {
        IAttributeSourceProvider[] all = input.getObjects(null);
        return row instanceof AbstractAttributeSourceRow r ? r.filterInput(all) : all;
    }

    /** The value of the first target, or null when there is none. */
    public Object getValue(Object row) {
        IAttributeSourceProvider[] t = getTargets(row);
        return t.length > 0 && row instanceof AbstractAttributeSourceRow r ? r.getValue(t[0]) : null;
    }

    /** Whether the targets disagree on the row's value. */
    public boolean isMixed(Object row) {
        IAttributeSourceProvider[] t = getTargets(row);
        return t.length > 1 && row instanceof AbstractAttributeSourceRow r && !r.allValuesAreEqualTo(t, r.getValue(t[0]));
    }

    public String format(Object row, Object value) {
        return row instanceof AbstractAttributeSourceRow r ? r.formatValue(value) : String.valueOf(value);
    }

    /** Writes the value to every target as one undoable operation. */
    public void setValue(Object row, Object value) {
        if (!(row instanceof AbstractAttributeSourceRow r) || !r.isMutable()) return;
        IAttributeSourceProvider[] targets = getTargets(row);
        if (targets.length == 0) return;
        edit(OperationManager.OP.COMMIT, model, new EditState(r, targets, value), "Set " + r.getName());
    }

    static final class EditState {
        final AbstractAttributeSourceRow row;
        final IAttributeSourceProvider[] targets;
        final Object value;
        CEObjectAttributeMap before, after;

        EditState(AbstractAttributeSourceRow row, IAttributeSourceProvider[] targets, Object value) {
            this.row = row;
            this.targets = targets;
            this.value = value;
        }
    }

    static void edit(OperationManager.OP op, CEModel model, EditState s, String name) {
        CEObjectAttributeMap map = model.getAttributeMap();
        switch (op) {
            case COMMIT -> OperationManager.execute(null, name, model, s, name);
            case DO -> {
                s.before = new CEObjectAttributeMap();
                for (IAttributeSourceProvider t : s.targets) CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(t, map, s.before);
                for (IAttributeSourceProvider t : s.targets) s.row.setValue(t, s.value);
                s.after = new CEObjectAttributeMap();
                for (IAttributeSourceProvider t : s.targets) CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(t, map, s.after);
            }
            case UNDO -> {
                s.after.removeFrom(map);
                s.before.copyInto(map);
            }
            case REDO -> {
                s.before.removeFrom(map);
                s.after.copyInto(map);
            }
        }
        for (IAttributeSourceProvider t : s.targets)
            model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, t instanceof ICELayerObject lo ? lo.getLayer() : null, t);
    }

    private static Object call(Object row, String method) {
        try {
            Method m = row.getClass().getMethod(method);
            return m.invoke(row);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
