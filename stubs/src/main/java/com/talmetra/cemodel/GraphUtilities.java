// Stands in for the host application's graph helpers; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;

import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.NodeOrderComparator;

public class GraphUtilities {
    /**
     * Node-to-edge map. Each node's list holds its edges ordered clockwise in the x/z plane by the
     * direction in which they leave the node (descending atan2(z, x) of the curve handle at the node,
     * ties by UUID). Lists are replaced, not changed in place, when edges come and go, so a caller
     * may iterate a list while rewiring edges.
     */
    public static class GraphContext<E extends CEGraphEdge<N>, N extends CEGraphNode> {
        private final Map<N, List<E>> node2Seg = new HashMap<>();
        private final Set<E> edges = Collections.newSetFromMap(new java.util.IdentityHashMap<>());

        public GraphContext() {
        }

        public Map<N, List<E>> _getNode2Seg() {
            return node2Seg;
        }

        public boolean hasStreet(E e) {
            return edges.contains(e);
        }

        void addNode(N n) {
            node2Seg.computeIfAbsent(n, k -> new ArrayList<>());
        }

        void removeNode(N n) {
            node2Seg.remove(n);
        }

        public void add(E e) {
            if (!edges.add(e))
                return;
            insert(e.getNode0(), e);
            if (e.getNode1() != e.getNode0())
                insert(e.getNode1(), e);
        }

        public void addAll(Collection<? extends E> es) {
            for (E e : es)
                add(e);
        }

        public void remove(E e) {
            if (!edges.remove(e))
                return;
            for (N n : List.of(e.getNode0(), e.getNode1())) {
                List<E> old = node2Seg.get(n);
                if (old != null && old.contains(e)) {
                    List<E> l = new ArrayList<>(old);
                    l.remove(e);
                    node2Seg.put(n, l);
                }
            }
        }

        /** Re-sorts the edges around the node and around its neighbours after it moved. */
        public void moved(N n) {
            List<E> l = node2Seg.get(n);
            if (l == null)
                return;
            Set<N> touched = new LinkedHashSet<>();
            touched.add(n);
            for (E e : l)
                touched.add(e.getOtherNode(n));
            for (N t : touched) {
                List<E> s = node2Seg.get(t);
                if (s != null) {
                    s = new ArrayList<>(s);
                    s.sort(order(t));
                    node2Seg.put(t, s);
                }
            }
        }

        /** Re-sorts the edges around both nodes of e after its curve handles changed. */
        void resort(E e) {
            for (N n : List.of(e.getNode0(), e.getNode1())) {
                List<E> s = node2Seg.get(n);
                if (s != null && s.contains(e)) {
                    s = new ArrayList<>(s);
                    s.sort(order(n));
                    node2Seg.put(n, s);
                }
            }
        }

        private void insert(N n, E e) {
            List<E> l = new ArrayList<>(node2Seg.getOrDefault(n, Collections.emptyList()));
            l.add(e);
            l.sort(order(n));
            node2Seg.put(n, l);
        }
    }

    /** The clockwise order of the edges leaving street node n, as the plug-in orders them. */
    static Comparator<CEGraphEdge<?>> order(CEGraphNode<?> n) {
        return NodeOrderComparator.initStaticEdgeComparator((CEStreetNode) n);
    }

    /** An edge walked from node0 to node1 (forward) or back. */
    public static class DirectedEdge {
        public final CEGraphEdge edge;
        public final boolean forward;

        public DirectedEdge(CEGraphEdge<?> edge, boolean forward) {
            this.edge = edge;
            this.forward = forward;
        }

        /** The edge walked away from the given node. */
        public DirectedEdge(CEGraphEdge<?> edge, CEGraphNode<?> from) {
            this(edge, edge.getNode0() == from);
        }

        /** The node the walk starts at. */
        public CEGraphNode getNode0() {
            return forward ? edge.getNode0() : edge.getNode1();
        }

        public CEGraphNode getNode1() {
            return forward ? edge.getNode1() : edge.getNode0();
        }
    }

    public static <N extends CEGraphNode, E extends CEGraphEdge<N>> GraphContext<E, N> createGraphContext(Collection<? extends E> edges) {
        GraphContext<E, N> gc = new GraphContext<>();
        gc.addAll(edges);
        return gc;
    }

    /** The end nodes of the edges. */
    public static <N extends CEGraphNode, E extends CEGraphEdge<N>> IdentityHashSet<N> getNodes(Collection<? extends E> edges) {
        IdentityHashSet<N> ret = new IdentityHashSet<>();
        for (E e : edges) {
            ret.add(e.getNode0());
            ret.add(e.getNode1());
        }
        return ret;
    }

    /** Adds the nodes and every edge that ends at one of them to out. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void expand(Collection<?> nodes, Map<?, ? extends List<?>> node2Seg, Collection out) {
        for (Object n : nodes) {
            out.add(n);
            List<?> l = node2Seg.get(n);
            if (l != null)
                out.addAll(l);
        }
    }

    /** The angle at the node shared by the two edges, in x/z: pi when they continue straight. */
    public static float getNodeAngle(CEGraphEdge<?> e1, CEGraphEdge<?> e2) {
        return e1.getNodeAngle2d(e2);
    }

    /**
     * The edges reached from the given ones by walking through nodes where the next edge turns by
     * less than maxAngle (radians) from a straight continuation, in the edges' layers.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Set<CEGraphEdge<?>> findContinuousEdges(Set<CEGraphEdge<?>> edges, List<?> layers, float maxAngle) {
        Set<CEGraphEdge<?>> ret = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        ret.addAll(edges);
        Deque<CEGraphEdge<?>> todo = new ArrayDeque<>(edges);
        while (!todo.isEmpty()) {
            CEGraphEdge<?> e = todo.pop();
            if (!(e.getLayer() instanceof CEGraphLayer) || !layers.contains(e.getLayer()))
                continue;
            Map<?, ? extends List<?>> n2s = ((CEGraphLayer) e.getLayer()).getGraphContext()._getNode2Seg();
            for (Object n : new Object[] { e.getNode0(), e.getNode1() }) {
                List<?> l = n2s.get(n);
                if (l == null)
                    continue;
                for (Object o : l) {
                    CEGraphEdge<?> next = (CEGraphEdge<?>) o;
                    if (next != e && !ret.contains(next) && Math.PI - e.getNodeAngle2d(next) < maxAngle) {
                        ret.add(next);
                        todo.push(next);
                    }
                }
            }
        }
        return ret;
    }
}
