// Stands in for the host application's graph edge; not part of the plug-in.
package com.talmetra.cemodel;

import java.lang.reflect.Array;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DGraphElement;
import org.corebounce.lib3d2.IC3DVertexProvider;
import org.corebounce.lib3d2.buffers.BuffersToTypesSet;
import org.corebounce.lib3d2.buffers.C3DBufferObjects;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.units.C3DBufferContentUnit;
import org.corebounce.math.Vector3Df;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CEOperation;

/**
 * An edge between two nodes of a graph layer, a cubic curve. Each end has a curve handle: STRAIGHT
 * points a third of the way to the other node; FREE is a stored vector. Handles are relative to the
 * chord, i.e. the handle vector times the node distance gives the control point offset.
 */
public abstract class CEGraphEdge<N extends CEGraphNode> extends AbstractDerivableSource implements IC3DGraphElement, IC3DBufferObject, IC3DVertexProvider {
    public enum CurveHandleState {
        STRAIGHT, FREE
    }

    private N node0, node1;
    private final CurveHandleState[] handleStates = { CurveHandleState.STRAIGHT, CurveHandleState.STRAIGHT };
    private final Vector3Df[] handles = { new Vector3Df(), new Vector3Df() };
    protected C3DBoundingBox bb;

    protected CEGraphEdge(CEJournal journal) {
        super(journal);
    }

    protected CEGraphEdge(CEModel model, N node0, N node1) {
        super(model);
        this.node0 = node0;
        this.node1 = node1;
    }

    @Override
    public CEGraphLayer<?, ?> getLayer() {
        return (CEGraphLayer<?, ?>) super.getLayer();
    }

    /** A new edge between the same nodes, in no layer. */
    public abstract CEGraphEdge<N> copy();

    /** Hook of the journal after reading or writing this edge; the base keeps nothing. */
    public void handle(CEOperation operation, CEJournal journal, int status, Object object) {
    }

    // topology

    public N getNode0() {
        return node0;
    }

    public N getNode1() {
        return node1;
    }

    public void setNode0(N node) {
        setNode(0, node);
    }

    public void setNode1(N node) {
        setNode(1, node);
    }

    private void setNode(int end, N node) {
        N old = end == 0 ? node0 : node1;
        if (old == node)
            return;
        CELayer layer = getLayer();
        boolean tracked = layer instanceof CEGraphLayer && ((CEGraphLayer<?, ?>) layer).tracks(this);
        if (tracked)
            ((CEGraphLayer<?, ?>) layer).edgeRewiring(this, true);
        if (end == 0)
            node0 = node;
        else
            node1 = node;
        resetBoundingBox();
        if (tracked)
            ((CEGraphLayer<?, ?>) layer).edgeRewiring(this, false);
    }

    /** Both end nodes, in an array of the nodes' runtime class. */
    @SuppressWarnings("unchecked")
    public N[] getNodes() {
        N[] ret = (N[]) Array.newInstance(node0.getClass() == node1.getClass() ? node0.getClass() : CEGraphNode.class, 2);
        ret[0] = node0;
        ret[1] = node1;
        return ret;
    }

    public N getOtherNode(N node) {
        return node == node0 ? node1 : node0;
    }

    public boolean containsNode(CEGraphNode<?> node) {
        return node == node0 || node == node1;
    }

    /** The node shared with the other edge, or null. */
    public N getCommonNode(CEGraphEdge<?> e) {
        if (e.containsNode(node0))
            return node0;
        return e.containsNode(node1) ? node1 : null;
    }

    /** Swaps the two ends, with their curve handles. */
    public void reverseDirection() {
        N n = node0;
        node0 = node1;
        node1 = n;
        CurveHandleState s = handleStates[0];
        handleStates[0] = handleStates[1];
        handleStates[1] = s;
        Vector3Df h = new Vector3Df(handles[0]);
        handles[0].set(handles[1]);
        handles[1].set(h);
        resetBoundingBox();
    }

    // curve handles

    public CurveHandleState getCurveHandleState(boolean atNode0) {
        return handleStates[atNode0 ? 0 : 1];
    }

    public void setCurveHandleState(CurveHandleState state, boolean atNode0) {
        handleStates[atNode0 ? 0 : 1] = state;
        handlesChanged();
    }

    /** Makes the handle at the given end FREE with the given vector, relative to the nodes' x/z distance. */
    public void setCurveHandleFree(Vector3Df handle, boolean atNode0) {
        int i = atNode0 ? 0 : 1;
        handleStates[i] = CurveHandleState.FREE;
        handles[i].set(handle);
        handlesChanged();
    }

    /** The edge leaves its nodes in new directions: its box and the order of edges around its nodes change. */
    private void handlesChanged() {
        resetBoundingBox();
        if (getLayer() != null)
            getLayer().handlesChanged(this);
    }

    /** The tangent at the given end, relative to the nodes' x/z distance, into dst (a new vector when dst is null). */
    public Vector3Df getCurveHandle(Vector3Df dst, boolean atNode0) {
        if (dst == null)
            dst = new Vector3Df();
        int i = atNode0 ? 0 : 1;
        if (handleStates[i] == CurveHandleState.FREE)
            return dst.set(handles[i]);
        float[] a = (atNode0 ? node0 : node1).getPosition(), b = (atNode0 ? node1 : node0).getPosition();
        dst.set(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        float len = (float) Math.hypot(dst.c[0], dst.c[2]);
        return len == 0 ? dst : dst.mulEq(1f / (3f * len));
    }

    /** Whether the curve is the straight chord: each handle is STRAIGHT, or FREE along the chord within it. */
    public boolean isStraight() {
        return handleAlongChord(0) && handleAlongChord(1);
    }

    private boolean handleAlongChord(int i) {
        if (handleStates[i] == CurveHandleState.STRAIGHT)
            return true;
        float[] a = (i == 0 ? node0 : node1).getPosition(), b = (i == 0 ? node1 : node0).getPosition();
        Vector3Df d = new Vector3Df(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        float len = d.length();
        if (len == 0)
            return false;
        d.mulEq(1f / len);
        Vector3Df h = handles[i];
        float along = h.c[0] * d.c[0] + h.c[1] * d.c[1] + h.c[2] * d.c[2];
        float off2 = h.lengthSquared() - along * along;
        return along >= 0 && along <= 1 + 1e-4f && off2 <= 1e-8f;
    }

    // geometry

    /** The four control points of the edge's cubic. */
    Vector3Df[] controlPoints() {
        Vector3Df p0 = new Vector3Df(node0.getPosition()), p3 = new Vector3Df(node1.getPosition());
        float chord = node0.distance2D(node1);
        Vector3Df p1 = getCurveHandle(null, true).mulEq(chord).add(p0);
        Vector3Df p2 = getCurveHandle(null, false).mulEq(chord).add(p3);
        return new Vector3Df[] { p0, p1, p2, p3 };
    }

    private static final int SAMPLES = 16;

    /** Points along the cubic, SAMPLES + 1 of them. */
    float[][] sample() {
        Vector3Df[] p = controlPoints();
        float[][] ret = new float[SAMPLES + 1][3];
        for (int s = 0; s <= SAMPLES; s++) {
            float t = s / (float) SAMPLES, u = 1 - t;
            float b0 = u * u * u, b1 = 3 * u * u * t, b2 = 3 * u * t * t, b3 = t * t * t;
            for (int k = 0; k < 3; k++)
                ret[s][k] = b0 * p[0].c[k] + b1 * p[1].c[k] + b2 * p[2].c[k] + b3 * p[3].c[k];
        }
        return ret;
    }

    private float arcLength(boolean with3d) {
        if (isStraight()) {
            float[] a = node0.getPosition(), b = node1.getPosition();
            float dx = b[0] - a[0], dy = with3d ? b[1] - a[1] : 0, dz = b[2] - a[2];
            return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        float[][] pts = sample();
        double len = 0;
        for (int s = 1; s < pts.length; s++) {
            double dx = pts[s][0] - pts[s - 1][0], dy = with3d ? pts[s][1] - pts[s - 1][1] : 0, dz = pts[s][2] - pts[s - 1][2];
            len += Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return (float) len;
    }

    /** Length of the curve. */
    public float length() {
        return arcLength(true);
    }

    /** Length of the curve in the ground plane (x, z). */
    public float length2d() {
        return arcLength(false);
    }

    /**
     * The angle at the node shared with e between the directions to the two far nodes in x/z: pi when
     * e continues this edge straight, 0 when it folds back. Edges without a shared node give the angle
     * between their directions.
     */
    public float getNodeAngle2d(CEGraphEdge<?> e) {
        CEGraphNode<?> c = getCommonNode(e);
        if (c == null)
            return angle2d(node0.getPosition(), node1.getPosition(), e.node0.getPosition(), e.node1.getPosition());
        CEGraphNode<?> a = c == node0 ? node1 : node0, b = c == e.node0 ? e.node1 : e.node0;
        return angle2d(c.getPosition(), a.getPosition(), c.getPosition(), b.getPosition());
    }

    /** The acute angle (0..pi/2) between the lines of the two edges in x/z. */
    public float getAngleBetween2d(CEGraphEdge<?> e) {
        float a = angle2d(node0.getPosition(), node1.getPosition(), e.node0.getPosition(), e.node1.getPosition());
        return a > Math.PI / 2 ? (float) Math.PI - a : a;
    }

    private static float angle2d(float[] a0, float[] a1, float[] b0, float[] b1) {
        double ax = a1[0] - a0[0], az = a1[2] - a0[2], bx = b1[0] - b0[0], bz = b1[2] - b0[2];
        double la = Math.hypot(ax, az), lb = Math.hypot(bx, bz);
        if (la == 0 || lb == 0)
            return 0;
        double cos = (ax * bx + az * bz) / (la * lb);
        return (float) Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    /**
     * Distance in x/z from p to the edge's chord; footInside[0] tells whether the nearest point lies
     * strictly between the nodes.
     */
    public float distance2d(float[] p, boolean[] footInside) {
        float[] a = node0.getPosition(), b = node1.getPosition();
        double dx = b[0] - a[0], dz = b[2] - a[2], l2 = dx * dx + dz * dz;
        double t = l2 == 0 ? 0 : ((p[0] - a[0]) * dx + (p[2] - a[2]) * dz) / l2;
        if (footInside != null)
            footInside[0] = t > 0 && t < 1;
        t = Math.max(0, Math.min(1, t));
        return (float) Math.hypot(a[0] + t * dx - p[0], a[2] + t * dz - p[2]);
    }

    @Override
    public C3DBoundingBox getBoundingBox() {
        if (bb == null) {
            bb = new C3DBoundingBox();
            for (Vector3Df p : controlPoints())
                bb.add(p);
        }
        return bb;
    }

    public void resetBoundingBox() {
        bb = null;
    }

    /** The nodes carry the positions, so moving an edge only invalidates its box. */
    public void relocate(double dx, double dy, double dz) {
        resetBoundingBox();
    }

    /** The line buffer an edge is drawn into. */
    protected int getLineType() {
        return C3DBufferContentUnit.Buffers.LINES.ordinal();
    }

    /** An edge draws its centre line into its line buffer. */
    @Override
    public void markUsedBuffers(BuffersToTypesSet set, boolean acceptMultiLayerCopy) {
        set.addTypeToBuffers(C3DBufferContentUnit.Buffers.valuesro()[getLineType()], C3DBufferObjects.Type.VERTEX);
    }

    /** The vertices of an edge are its two nodes' positions. */
    @Override
    public int getVertexCount() {
        return 2;
    }

    @Override
    public void copyVertices(float[] array, int offset) {
        System.arraycopy(node0.getPosition(), 0, array, offset, 3);
        System.arraycopy(node1.getPosition(), 0, array, offset + 3, 3);
    }

    @Override
    public void copyVertices(double[] array, int offset, C3DOrigin<?> origin) {
        node0.copyVertices(array, offset, origin);
        node1.copyVertices(array, offset + 3, origin);
    }

    @Override
    public String toString() {
        return "Edge(" + node0 + ", " + node1 + ")";
    }
}
