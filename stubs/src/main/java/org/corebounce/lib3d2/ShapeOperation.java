// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import com.talmetra.cemodel.CEModel;

import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.eclipse.core.commands.operations.IUndoableOperation;

/** An undoable change of shapes: subclasses apply it in dodo() and revert it in undo(). */
public abstract class ShapeOperation {
    private final C3DOrigin<?> origin;
    private final String label;

    protected ShapeOperation(C3DOrigin<?> origin, String label) {
        this.origin = origin;
        this.label = label;
    }

    public C3DOrigin<?> getOrigin() {
        return origin;
    }

    public String getLabel() {
        return label;
    }

    public abstract void dodo();

    public abstract void undo();

    /**
     * COMMIT runs the operation through the OperationManager (which calls this method back with DO
     * and, on undo and redo, with UNDO and REDO) and returns it; DO and REDO call dodo(), UNDO calls
     * undo().
     */
    public IUndoableOperation perform(OP op, CEModel model) {
        switch (op) {
        case COMMIT:
            return OperationManager.execute(this, label, model);
        case UNDO:
            undo();
            return null;
        default:
            dodo();
            return null;
        }
    }
}
