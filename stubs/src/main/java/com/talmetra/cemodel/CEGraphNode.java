// Stands in for the host application's graph node; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DGraphElement;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DVertexProvider;
import org.corebounce.lib3d2.trans.C3DOrigin;

import com.talmetra.cejournal.CEJournal;

/** A node of a graph layer at a live position (x, y up, z). E is the type of its edges. */
public abstract class CEGraphNode<E> extends AbstractDerivableSource implements IC3DGraphElement, IC3DVertexProvider, Comparable<CEGraphNode<?>> {
    private final float[] position = new float[3];
    protected C3DBoundingBox bb;

    protected CEGraphNode(CEJournal journal) {
        super(journal);
    }

    protected CEGraphNode(CEModel model, float[] position) {
        super(model);
        System.arraycopy(position, 0, this.position, 0, 3);
    }

    @Override
    public CEGraphLayer<?, ?> getLayer() {
        return (CEGraphLayer<?, ?>) super.getLayer();
    }

    /** A new node at the same position, in no layer. */
    public abstract CEGraphNode<E> copy();

    /** The node's position; the array is the node's own, so writes move the node. */
    public float[] getPosition() {
        return position;
    }

    /** Distance in the ground plane (x, z). */
    public float distance2D(CEGraphNode<?> other) {
        float dx = other.position[0] - position[0], dz = other.position[2] - position[2];
        return (float) Math.sqrt(dx * dx + dz * dz);
    }

    /** Orders by x, then z, then y; -1, 0 or 1. Nodes at the same position compare equal. */
    @Override
    public int compareTo(CEGraphNode<?> o) {
        int c = Float.compare(position[0], o.position[0]);
        if (c == 0)
            c = Float.compare(position[2], o.position[2]);
        if (c == 0)
            c = Float.compare(position[1], o.position[1]);
        return Integer.signum(c);
    }

    @Override
    public C3DBoundingBox getBoundingBox() {
        if (bb == null)
            bb = new C3DBoundingBox(position);
        return bb;
    }

    public void resetBoundingBox() {
        bb = null;
    }

    /** The edges of the node's layer that end at this node, in angular order. */
    public List<IC3DObject> getConnectedEdges() {
        List<IC3DObject> ret = new ArrayList<>();
        if (getLayer() instanceof CEGraphLayer) {
            List<?> edges = ((CEGraphLayer<?, ?>) getLayer()).getGraphContext()._getNode2Seg().get(this);
            if (edges != null)
                for (Object e : edges)
                    ret.add((IC3DObject) e);
        }
        return ret;
    }

    public void relocate(double dx, double dy, double dz) {
        position[0] += dx;
        position[1] += dy;
        position[2] += dz;
        resetBoundingBox();
    }

    /**
     * Moves the node to newPosition (index is the vertex index, always 0 for a node), re-sorts the
     * edges around it and its neighbours, and reports the node as transformed.
     */
    public void updateVertices(float[] newPosition, int index) {
        if (newPosition != position)
            System.arraycopy(newPosition, 0, position, 0, 3);
        resetBoundingBox();
        CELayer layer = getLayer();
        if (layer instanceof CEGraphLayer) {
            ((CEGraphLayer<?, ?>) layer).nodeMoved(this);
            CEModel model = getModel();
            if (model != null)
                model.getChangeCore().change(ChangeCore.Change.TRANSFORMED, layer, this);
        }
    }

    /** The one vertex of a node is its position. */
    @Override
    public int getVertexCount() {
        return 1;
    }

    @Override
    public void copyVertices(float[] array, int offset) {
        System.arraycopy(position, 0, array, offset, 3);
    }

    @Override
    public void copyVertices(double[] array, int offset, C3DOrigin<?> origin) {
        array[offset] = origin.render2wcX(position[0]);
        array[offset + 1] = origin.render2wcY(position[1]);
        array[offset + 2] = origin.render2wcZ(position[2]);
    }

    @Override
    public String toString() {
        return "Node(" + position[0] + ", " + position[1] + ", " + position[2] + ")";
    }
}
