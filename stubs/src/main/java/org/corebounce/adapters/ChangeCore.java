// Stands in for the host application's change dispatcher; not part of the plug-in.
package org.corebounce.adapters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Passes each change of a model to the units inserted for its kind. Units that report work get
 * {@code commitChanges()} once the change is complete: at once outside a batch, at the end of the
 * batch inside one (an operation's DO/UNDO/REDO), or on {@link #flushAllCores()}. Runnables given to
 * {@link #runOutsideCommit(Runnable)} run after the commits, and changes they fire are committed in
 * further rounds until nothing is left.
 */
public class ChangeCore {
    public enum Change {
        ADDED,
        TRANSFORMED,
        PRE_DELETE,
        PROPERTY_CHANGED
    }

    public static final Set<Change> ANY_CHANGE = Collections.unmodifiableSet(EnumSet.allOf(Change.class));

    private static final Set<ChangeCore> CORES = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final int MAX_ROUNDS = 10000;

    private final Object model;
    private final Map<IChangeUnit<?>, EnumSet<Change>> units = Collections.synchronizedMap(new IdentityHashMap<>());
    private final List<IChangeUnit<?>> order = new ArrayList<>();
    private final List<IChangeUnit<?>> pending = new ArrayList<>();
    private final List<Runnable> outside = new ArrayList<>();
    private int batch;
    private boolean committing;

    /** {@code model} is passed to the units' {@code addChange}. */
    public ChangeCore(Object model) {
        this.model = model;
        CORES.add(this);
    }

    public synchronized void insert(IChangeUnit<?> unit, Set<Change> kinds) {
        EnumSet<Change> set = EnumSet.noneOf(Change.class);
        set.addAll(kinds);
        if (units.put(unit, set) == null) order.add(unit);
    }

    public synchronized void remove(IChangeUnit<?> unit) {
        if (units.remove(unit) == null) return;
        order.removeIf(u -> u == unit);
        pending.removeIf(u -> u == unit);
    }

    public void change(Change kind, Object container, Collection<?> elements) {
        dispatch(kind, container, elements);
        commitIfIdle();
    }

    public void change(Change kind, Object container, Object element) {
        change(kind, container, Collections.singletonList(element));
    }

    /** A change made outside an operation; dispatched and committed like {@link #change}. */
    public void changeOutsideCommit(Change kind, Object container, Collection<?> elements) {
        change(kind, container, elements);
    }

    /** Runs the runnable after the current commit or batch, or at once when none is under way. */
    public void runOutsideCommit(Runnable runnable) {
        synchronized (this) {
            if (committing || batch > 0) {
                outside.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    /** Commits the pending changes of every core now. */
    public static void flushAllCores() {
        List<ChangeCore> cores;
        synchronized (CORES) {
            cores = new ArrayList<>(CORES);
        }
        for (ChangeCore c : cores) {
            if (!c.committing) c.commit();
        }
    }

    /** Starts a batch: changes are dispatched at once but committed when the outermost batch ends. */
    public synchronized void beginBatch() {
        batch++;
    }

    public void endBatch() {
        synchronized (this) {
            if (batch == 0) throw new IllegalStateException("no batch to end");
            batch--;
        }
        commitIfIdle();
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Change kind, Object container, Collection<?> elements) {
        if (elements == null || elements.isEmpty()) return;
        List<IChangeUnit<?>> targets;
        synchronized (this) {
            targets = new ArrayList<>(order);
        }
        for (IChangeUnit<?> u : targets) {
            EnumSet<Change> kinds = units.get(u);
            if (kinds == null || !kinds.contains(kind)) continue;
            if (((IChangeUnit<Object>) u).addChange(kind, model, container, elements)) {
                synchronized (this) {
                    if (pending.stream().noneMatch(p -> p == u)) pending.add(u);
                }
            }
        }
    }

    private void commitIfIdle() {
        synchronized (this) {
            if (batch > 0 || committing) return;
        }
        commit();
    }

    private void commit() {
        synchronized (this) {
            committing = true;
        }
        try {
            for (int round = 0;; round++) {
                List<IChangeUnit<?>> todo;
                List<Runnable> runs;
                synchronized (this) {
                    if (pending.isEmpty() && outside.isEmpty()) break;
                    if (round > MAX_ROUNDS) throw new IllegalStateException("changes keep coming after " + MAX_ROUNDS + " commits");
                    todo = new ArrayList<>(pending);
                    pending.clear();
                    runs = todo.isEmpty() ? new ArrayList<>(outside) : Collections.emptyList();
                    if (todo.isEmpty()) outside.clear();
                }
                for (IChangeUnit<?> u : todo) {
                    if (units.containsKey(u)) u.commitChanges();
                }
                for (Runnable r : runs) r.run();
            }
        } finally {
            synchronized (this) {
                committing = false;
            }
        }
    }
}
