// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.leaf;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.math.Vector3Df;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

/** A polyline render node (two points after construction); drawing is inert. */
public class C3DLine extends C3DLeaf {
    private final List<Vector3Df> points = new ArrayList<>();
    private C3DColor color = new C3DColor(1f, 1f, 1f);

    public C3DLine() {
        super("line");
        points.add(new Vector3Df());
        points.add(new Vector3Df());
    }

    public void set(Vector3Df p0, Vector3Df p1) {
        set(0, p0);
        set(1, p1);
    }

    /** Sets point i, adding points up to it when needed. */
    public void set(int i, Vector3Df p) {
        while (points.size() <= i)
            points.add(new Vector3Df());
        points.get(i).set(p);
    }

    public Vector3Df get(int i) {
        return new Vector3Df(points.get(i));
    }

    public int getPointCount() {
        return points.size();
    }

    /** Length of segment i (from point i to point i + 1). */
    public float getLength(int i) {
        return points.get(i).distance(points.get(i + 1));
    }

    public Line3Df getSegment(int i) {
        return new Line3Df(points.get(i), points.get(i + 1));
    }

    public void setColor(C3DColor color) {
        this.color = color;
    }

    public C3DColor getColor() {
        return color;
    }

    public void dispose() {
        dispose(null);
    }

    @Override
    protected void render(GL4 gl, C3DContext context, MatricesStack matrices, IImmutableState state) {
        context.getRenderer().drawCallArrays(state, matrices.getMvCurrent(null), matrices.getProjCurrent(null), GL4.GL_LINE_STRIP, 0, points.size());
    }

    @Override
    public C3DBoundingBox getLocalBoundingBox() {
        C3DBoundingBox bb = new C3DBoundingBox();
        for (Vector3Df p : points)
            bb.add(p);
        return bb;
    }
}
