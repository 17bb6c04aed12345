// Stands in for the host application's undoable operation manager; not part of the plug-in.
package org.corebounce.operations;

import com.talmetra.cemodel.CEModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.corebounce.adapters.ChangeCore;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Runs a change as an undoable operation. The caller's method that calls {@code execute} (found on
 * the stack, with its exact parameter types) is called back as {@code (OP.DO, model, params...)}
 * before {@code execute} returns, and later with {@code OP.UNDO} and {@code OP.REDO}. The operation
 * goes onto the workbench operation history under the model's undo context. Each callback runs as
 * one batch of the model's {@link ChangeCore}. An operation executed while another one's callback
 * runs becomes part of that one.
 */
public final class OperationManager {
    public enum OP {
        COMMIT,
        DO,
        UNDO,
        REDO
    }

    private static final Map<CEModel, IUndoContext> CONTEXTS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ThreadLocal<Deque<List<IUndoableOperation>>> RUNNING = ThreadLocal.withInitial(ArrayDeque::new);

    private OperationManager() {
    }

    /**
     * @param target null when the calling method is static, else the object to call it on
     * @return the operation, already done
     */
    public static IUndoableOperation execute(Object target, String label, CEModel model, Object... params) {
        StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.filter(f -> f.getDeclaringClass() != OperationManager.class).findFirst()).orElseThrow();
        Method callback;
        try {
            callback = caller.getDeclaringClass().getDeclaredMethod(caller.getMethodName(), caller.getMethodType().parameterArray());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("caller not found: " + caller, e);
        }
        Class<?>[] types = callback.getParameterTypes();
        if (types.length != params.length + 2 || types[0] != OP.class || (target == null) != Modifier.isStatic(callback.getModifiers()))
            throw new IllegalArgumentException(callback + " cannot be called back with (OP, model, " + params.length + " parameters)");
        callback.setAccessible(true);
        IUndoableOperation op = new CallbackOperation(label != null ? label : caller.getMethodName(), callback, target, model, params);
        if (model != null) op.addContext(getUndoContext(model));
        Deque<List<IUndoableOperation>> running = RUNNING.get();
        if (!running.isEmpty()) {
            // part of the operation whose callback is running
            run(op, OP.DO);
            running.peek().add(op);
            return op;
        }
        try {
            OperationHistoryFactory.getOperationHistory().execute(op, new NullProgressMonitor(), null);
        } catch (ExecutionException e) {
            throw unwrap(e);
        }
        return op;
    }

    /** As the four-argument form, labelled with the calling method's name. */
    public static IUndoableOperation execute(Object target, CEModel model, Object... params) {
        return execute(target, null, model, params);
    }

    /**
     * Replaces the given operations, already done and on the history, with one operation that undoes
     * them in reverse order and redoes them in order. Null entries are skipped.
     */
    public static IUndoableOperation convertToCompositeOperation(List<IUndoableOperation> operations, String label, CEModel model) {
        List<IUndoableOperation> parts = new ArrayList<>();
        for (IUndoableOperation o : operations) if (o != null) parts.add(o);
        if (parts.isEmpty()) return null;
        CompositeOperation composite = new CompositeOperation(label, parts);
        if (model != null) composite.addContext(getUndoContext(model));
        Deque<List<IUndoableOperation>> running = RUNNING.get();
        if (!running.isEmpty() && running.peek().removeAll(parts)) {
            running.peek().add(composite);
            return composite;
        }
        IOperationHistory history = OperationHistoryFactory.getOperationHistory();
        for (IUndoableOperation o : parts) history.replaceOperation(o, new IUndoableOperation[0]);
        history.add(composite);
        return composite;
    }

    /** The undo context of the model's operations on the workbench operation history. */
    public static IUndoContext getUndoContext(CEModel model) {
        synchronized (CONTEXTS) {
            return CONTEXTS.computeIfAbsent(model, m -> new ObjectUndoContext(m, "model"));
        }
    }

    private static void run(IUndoableOperation op, OP kind) {
        try {
            IStatus s = kind == OP.DO ? op.execute(null, null) : kind == OP.UNDO ? op.undo(null, null) : op.redo(null, null);
            if (!s.isOK()) throw new IllegalStateException(s.getMessage());
        } catch (ExecutionException e) {
            throw unwrap(e);
        }
    }

    private static RuntimeException unwrap(ExecutionException e) {
        Throwable t = e.getCause();
        if (t instanceof RuntimeException) return (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        return new IllegalStateException(e);
    }

    /** Calls the caller back; nested operations started during DO or REDO become its parts. */
    private static final class CallbackOperation extends AbstractOperation {
        private final Method callback;
        private final Object target;
        private final CEModel model;
        private final Object[] params;
        private List<IUndoableOperation> parts = new ArrayList<>();

        CallbackOperation(String label, Method callback, Object target, CEModel model, Object[] params) {
            super(label);
            this.callback = callback;
            this.target = target;
            this.model = model;
            this.params = params.clone();
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
            parts = call(OP.DO);
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
            ChangeCore cc = model != null ? model.getChangeCore() : null;
            if (cc != null) cc.beginBatch();
            try {
                for (int i = parts.size() - 1; i >= 0; i--) run(parts.get(i), OP.UNDO);
                call(OP.UNDO);
            } finally {
                if (cc != null) cc.endBatch();
            }
            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
            ChangeCore cc = model != null ? model.getChangeCore() : null;
            if (cc != null) cc.beginBatch();
            try {
                List<IUndoableOperation> again = call(OP.REDO);
                // parts the callback did not start again itself are redone here
                if (again.isEmpty()) for (IUndoableOperation p : parts) run(p, OP.REDO);
                else parts = again;
            } finally {
                if (cc != null) cc.endBatch();
            }
            return Status.OK_STATUS;
        }

        private List<IUndoableOperation> call(OP kind) {
            Object[] args = new Object[params.length + 2];
            args[0] = kind;
            args[1] = model;
            System.arraycopy(params, 0, args, 2, params.length);
            List<IUndoableOperation> nested = new ArrayList<>();
            Deque<List<IUndoableOperation>> running = RUNNING.get();
            ChangeCore cc = model != null ? model.getChangeCore() : null;
            if (cc != null) cc.beginBatch();
            running.push(nested);
            try {
                callback.invoke(target, args);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof RuntimeException) throw (RuntimeException) t;
                if (t instanceof Error) throw (Error) t;
                throw new IllegalStateException(t);
            } finally {
                running.pop();
                if (cc != null) cc.endBatch();
            }
            return nested;
        }
    }

    private static final class CompositeOperation extends AbstractOperation {
        private final List<IUndoableOperation> parts;

        CompositeOperation(String label, List<IUndoableOperation> parts) {
            super(label);
            this.parts = parts;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
            for (IUndoableOperation p : parts) run(p, OP.DO);
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
            for (int i = parts.size() - 1; i >= 0; i--) run(parts.get(i), OP.UNDO);
            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
            for (IUndoableOperation p : parts) run(p, OP.REDO);
            return Status.OK_STATUS;
        }
    }
}
