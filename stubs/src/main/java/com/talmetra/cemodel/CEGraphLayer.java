// Stands in for the host application's graph layer; not part of the plug-in.
package com.talmetra.cemodel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IChangeUnit;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.annotation.CEMember;

/**
 * A layer of nodes and edges. It keeps live edge and node sets and a graph context whose node lists
 * hold each node's edges in angular order. Objects join and leave through modify, and through ADDED
 * and PRE_DELETE changes whose container is this layer.
 */
public abstract class CEGraphLayer<E extends CEGraphEdge<N>, N extends CEGraphNode> extends CELayer {
    private final Set<E> edges = new LinkedHashSet<>();
    private final Set<N> nodes = new LinkedHashSet<>();
    private final Set<E> edgesView = Collections.unmodifiableSet(edges);
    private final Set<N> nodesView = Collections.unmodifiableSet(nodes);
    private GraphUtilities.GraphContext<E, N> graphContext;
    private final IChangeUnit<CEModel> membership = new IChangeUnit<CEModel>() {
        @Override
        public boolean addChange(ChangeCore.Change kind, CEModel model, Object container, Collection<?> elements) {
            if (container == CEGraphLayer.this) {
                if (kind == ChangeCore.Change.ADDED)
                    add(elements);
                else if (kind == ChangeCore.Change.PRE_DELETE)
                    remove(elements);
            }
            return false;
        }

        @Override
        public void commitChanges() {
        }
    };

    protected CEGraphLayer() {
        super();
    }

    protected CEGraphLayer(String label) {
        super(label);
    }

    public Set<E> getEdges() {
        return edgesView;
    }

    public Set<N> getNodes() {
        return nodesView;
    }

    /** The node-to-edge map of the layer, rebuilt when it was invalidated. */
    public GraphUtilities.GraphContext<E, N> getGraphContext() {
        if (graphContext == null) {
            graphContext = new GraphUtilities.GraphContext<>();
            for (N n : nodes)
                graphContext.addNode(n);
            graphContext.addAll(edges);
        }
        return graphContext;
    }

    public void invalidateNode2Seg() {
        graphContext = null;
    }

    @SuppressWarnings("unchecked")
    boolean tracks(CEGraphEdge<?> edge) {
        return getGraphContext().hasStreet((E) edge);
    }

    /** An edge of this layer is about to change (before) or has changed (after) one of its nodes. */
    void edgeRewiring(CEGraphEdge<?> edge, boolean before) {
        @SuppressWarnings("unchecked")
        E e = (E) edge;
        if (before)
            getGraphContext().remove(e);
        else
            getGraphContext().add(e);
    }

    @SuppressWarnings("unchecked")
    void handlesChanged(CEGraphEdge<?> edge) {
        if (tracks(edge))
            getGraphContext().resort((E) edge);
    }

    void nodeMoved(CEGraphNode<?> node) {
        @SuppressWarnings("unchecked")
        N n = (N) node;
        getGraphContext().moved(n);
    }

    @Override
    public void setModel(CEModel model) {
        CEModel old = getModel();
        if (old != null)
            old.getChangeCore().remove(membership);
        super.setModel(model);
        if (model != null)
            model.getChangeCore().insert(membership, EnumSet.of(ChangeCore.Change.ADDED, ChangeCore.Change.PRE_DELETE));
        for (N n : nodes)
            n.setLayer(this);
        for (E e : edges)
            e.setLayer(this);
    }

    @SuppressWarnings("unchecked")
    private void add(Collection<?> objects) {
        GraphUtilities.GraphContext<E, N> gc = getGraphContext();
        for (Object o : objects) {
            if (o instanceof CEGraphNode && nodes.add((N) o)) {
                ((N) o).setLayer(this);
                gc.addNode((N) o);
            }
        }
        for (Object o : objects) {
            if (o instanceof CEGraphEdge && edges.add((E) o)) {
                E e = (E) o;
                e.setLayer(this);
                for (N n : List.of(e.getNode0(), e.getNode1()))
                    if (nodes.add(n)) {
                        n.setLayer(this);
                        gc.addNode(n);
                    }
                gc.add(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void remove(Collection<?> objects) {
        GraphUtilities.GraphContext<E, N> gc = getGraphContext();
        for (Object o : objects)
            if (o instanceof CEGraphEdge && edges.remove(o))
                gc.remove((E) o);
        for (Object o : objects)
            if (o instanceof CEGraphNode && nodes.remove(o))
                gc.removeNode((N) o);
    }

    /**
     * Adds and deletes nodes and edges (del may be null). End nodes of added edges join the layer;
     * nodes left without edges by the deletion leave it. Then PRE_DELETE and ADDED are reported and
     * modifyNoUpdate updates what depends on the graph; the other layer objects given to add (objects
     * the layer makes from its graph, such as blocks put back by an undo) go to it as changed objects,
     * for the layer to take back where they still fit.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void modify(Collection<?> add, Collection<?> del, boolean needsParamCorrection) {
        Set<E> addEdges = new LinkedHashSet<>(), delEdges = new LinkedHashSet<>();
        Set<N> addNodes = new LinkedHashSet<>(), delNodes = new LinkedHashSet<>();
        if (del != null)
            for (Object o : del) {
                // objects already dropped by a PRE_DELETE change still name this layer
                if (o instanceof CEGraphEdge && (edges.contains(o) || ((CEGraphEdge<?>) o).getLayer() == this))
                    delEdges.add((E) o);
                else if (o instanceof CEGraphNode && (nodes.contains(o) || ((CEGraphNode<?>) o).getLayer() == this))
                    delNodes.add((N) o);
            }
        List<ICELayerObject> changed = new ArrayList<>();
        if (add != null)
            for (Object o : add) {
                if (o instanceof CEGraphEdge && !edges.contains(o))
                    addEdges.add((E) o);
                else if (o instanceof CEGraphNode && !nodes.contains(o))
                    addNodes.add((N) o);
                else if (o instanceof ICELayerObject && !(o instanceof CEGraphEdge) && !(o instanceof CEGraphNode))
                    changed.add((ICELayerObject) o);
            }
        for (E e : addEdges)
            for (N n : List.of(e.getNode0(), e.getNode1()))
                if (!nodes.contains(n) || delNodes.contains(n)) {
                    delNodes.remove(n);
                    if (!nodes.contains(n))
                        addNodes.add(n);
                }
        Map<N, List<E>> n2s = getGraphContext()._getNode2Seg();
        for (E e : delEdges)
            for (N n : List.of(e.getNode0(), e.getNode1())) {
                if (addNodes.contains(n) || delNodes.contains(n))
                    continue;
                boolean dangling = true;
                for (E other : n2s.getOrDefault(n, Collections.emptyList()))
                    if (!delEdges.contains(other))
                        dangling = false;
                for (E other : addEdges)
                    if (other.containsNode(n))
                        dangling = false;
                if (dangling)
                    delNodes.add(n);
            }
        List<Object> deleted = new ArrayList<>(delEdges);
        deleted.addAll(delNodes);
        List<Object> added = new ArrayList<>(addNodes);
        added.addAll(addEdges);
        CEModel model = getModel();
        if (model != null && !deleted.isEmpty())
            model.getChangeCore().change(ChangeCore.Change.PRE_DELETE, this, deleted);
        remove(deleted);
        add(added);
        if (model != null && !added.isEmpty())
            model.getChangeCore().change(ChangeCore.Change.ADDED, this, added);
        modifyNoUpdate(delEdges, addEdges, delNodes, addNodes, changed, needsParamCorrection);
        // deleted objects are no longer in the layer
        for (Object o : deleted)
            if (((AbstractDerivableSource) o).getLayer() == this)
                ((AbstractDerivableSource) o).setLayer(null);
    }

    /** Brings what depends on the graph (shapes) up to date with a modification; the base has nothing. */
    protected void modifyNoUpdate(Set<E> deleteEdges, Set<E> addEdges, Set<N> deleteNodes, Set<N> addNodes,
            Collection<? extends ICELayerObject> changedObjects, boolean needsParamCorrection) {
    }

    @Override
    public Collection<ICELayerObject> getLayerObjects(boolean visibleOnly) {
        List<ICELayerObject> ret = new ArrayList<>();
        if (visibleOnly && !isVisible())
            return ret;
        ret.addAll(edges);
        ret.addAll(nodes);
        return ret;
    }

    /** A deleted node takes its edges with it. */
    @Override
    public void expandForDelete(ICELayerObject obj, Set<ICELayerObject> collection) {
        super.expandForDelete(obj, collection);
        if (obj instanceof CEGraphNode) {
            List<E> es = getGraphContext()._getNode2Seg().get(obj);
            if (es != null)
                collection.addAll(es);
        }
    }

    /**
     * Copies the given edges and nodes (edges bring their end nodes) with their attributes and
     * @CEMember fields into targetLayer, which must be a graph layer; returns the copies.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<? extends ICELayerObject> copyObjects(Collection<? extends IAttributeObject> coll, CELayer targetLayer, boolean keepUUIDs)
            throws CETransactionException {
        if (!(targetLayer instanceof CEGraphLayer))
            throw new CETransactionException("graph objects can only be copied into a graph layer");
        Map<AbstractDerivableSource, AbstractDerivableSource> copies = new LinkedHashMap<>();
        List<E> sourceEdges = new ArrayList<>();
        for (Object o : coll) {
            if (o instanceof CEGraphEdge && edges.contains(o)) {
                E e = (E) o;
                sourceEdges.add(e);
                copyNode(e.getNode0(), copies, keepUUIDs);
                copyNode(e.getNode1(), copies, keepUUIDs);
            } else if (o instanceof CEGraphNode && nodes.contains(o))
                copyNode((N) o, copies, keepUUIDs);
        }
        for (E e : sourceEdges) {
            E c = (E) e.copy();
            c.setNode0((N) copies.get(e.getNode0()));
            c.setNode1((N) copies.get(e.getNode1()));
            for (boolean end : new boolean[] { true, false })
                if (e.getCurveHandleState(end) == CEGraphEdge.CurveHandleState.FREE)
                    c.setCurveHandleFree(e.getCurveHandle(null, end), end);
            copyMembers(e, c, keepUUIDs);
            copies.put(e, c);
        }
        CEModel src = getModel(), dst = targetLayer.getModel();
        if (src != null && dst != null)
            for (Map.Entry<AbstractDerivableSource, AbstractDerivableSource> c : copies.entrySet())
                CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(c.getKey(), src.getAttributeMap(), c.getValue(), dst.getAttributeMap());
        List<ICELayerObject> ret = new ArrayList<>(copies.values());
        targetLayer.modify(ret, null, false);
        return ret;
    }

    private static void copyNode(CEGraphNode<?> n, Map<AbstractDerivableSource, AbstractDerivableSource> copies, boolean keepUUIDs) {
        if (!copies.containsKey(n)) {
            CEGraphNode<?> c = n.copy();
            copyMembers(n, c, keepUUIDs);
            copies.put(n, c);
        }
    }

    /** Copies the @CEMember fields (sharing their values) and, if asked, the UUID. */
    private static void copyMembers(AbstractDerivableSource from, AbstractDerivableSource to, boolean keepUUIDs) {
        if (keepUUIDs)
            to.uuid = from.uuid;
        for (Class<?> c = from.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.isAnnotationPresent(CEMember.class)) {
                    try {
                        f.setAccessible(true);
                        f.set(to, f.get(from));
                    } catch (IllegalAccessException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
    }

    @Override
    public void relocate(double dx, double dy, double dz) {
        for (N n : nodes)
            n.relocate(dx, dy, dz);
        for (E e : edges)
            e.relocate(dx, dy, dz);
    }

    @Override
    public String getTypeLabel() {
        return "Graph Layer";
    }
}
