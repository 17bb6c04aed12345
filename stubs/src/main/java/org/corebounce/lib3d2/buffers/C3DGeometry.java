// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.buffers;

import java.util.Collection;

import org.corebounce.collections.RefList;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.units.C3DBufferContentUnit.Buffers;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.IntersectionUtilities.RayTriangle3DResult;
import org.corebounce.math.Vector3Df;

/** Polygon geometry that can write itself into render buffers (triangles as fans, edges as lines). */
public class C3DGeometry extends C3DBufferGeometry implements IC3DBufferObject {
    private Object superObject;
    private boolean disposed;

    public C3DGeometry(float[][] vertexAttr, int[][] indices, int[][] faces, IC3DMaterial[] materials) {
        super(vertexAttr, indices, faces, materials);
    }

    /** One polygon through all vertices in order. */
    public C3DGeometry(float[] vertices) {
        this(new float[][] { vertices }, new int[][] { sequence(vertices.length / 3) }, new int[][] { { vertices.length / 3 } },
                new IC3DMaterial[] { new C3DMaterialUtilities.C3DSimpleMaterial(null, false) });
    }

    public C3DGeometry(float[] vertices, int[] indices, int[] faceCounts, float[] uvs, int[] uvIndices, IC3DMaterial material) {
        this(new float[][] { vertices, uvs }, new int[][] { indices, uvIndices }, new int[][] { faceCounts }, new IC3DMaterial[] { material });
    }

    private static int[] sequence(int n) {
        int[] s = new int[n];
        for (int i = 0; i < n; i++)
            s[i] = i;
        return s;
    }

    public void setSuperObject(Object superObject) {
        this.superObject = superObject;
    }

    public Object getSuperObject() {
        return superObject;
    }

    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public boolean fillBuffers(C3DContext context, C3DBufferObjects[] buffers, BuffersToBufferObjectSpan span, BuffersToTypesSet types,
            RefList<C3DBufferMaterial> materials, FillType fillType, BuffersToBufferObjectSpan lastSpan) {
        for (Buffers b : Buffers.valuesro()) {
            int id = b.ordinal();
            C3DBufferObjects bo = id < buffers.length ? buffers[id] : null;
            if (bo == null)
                continue;
            boolean tri = (types == null || types.buffersHaveType(b, C3DBufferObjects.Type.NORMAL3F_VERTEX3F))
                    && bo.getBufferObject(C3DBufferObjects.Type.NORMAL3F_VERTEX3F) != null;
            boolean lines = (types == null || types.buffersHaveType(b, C3DBufferObjects.Type.VERTEX)) && bo.getBufferObject(C3DBufferObjects.Type.VERTEX) != null;
            if (!tri && !lines)
                continue;
            bo.begin(span, id, FillType.APPEND);
            if (tri)
                writeTriangles(bo.getBufferObject(C3DBufferObjects.Type.NORMAL3F_VERTEX3F));
            if (lines)
                writeLines(bo.getBufferObject(C3DBufferObjects.Type.VERTEX));
            bo.end(span, id, FillType.APPEND);
        }
        return fillType == FillType.APPEND;
    }

    private void writeTriangles(C3DBufferObjects.C3DBufferObject out) {
        Vector3Df a = new Vector3Df(), b = new Vector3Df(), c = new Vector3Df(), n = new Vector3Df();
        for (int f = 0; f < getFaceCount(); f++) {
            Face face = getFace(f);
            face.getVertex(0).getPosition(a);
            for (int k = 1; k + 1 < face.getVertexCount(); k++) {
                face.getVertex(k).getPosition(b);
                face.getVertex(k + 1).getPosition(c);
                b.sub(a).cross(c.sub(a), n);
                if (n.lengthSquared() > 0)
                    n.normalize();
                for (Vector3Df p : new Vector3Df[] { a, b, c })
                    out.putFloats(n.c).putFloats(p.c);
            }
        }
    }

    private void writeLines(C3DBufferObjects.C3DBufferObject out) {
        for (int e = 0; e < getEdgeCount(); e++) {
            out.putFloats(getEdge(e).getVertex(0).getPosition(null).c);
            out.putFloats(getEdge(e).getVertex(1).getPosition(null).c);
        }
    }

    @Override
    public boolean getIntersection(C3DContext context, float[] viewport, IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
        boolean hit;
        if (mode == IntersectionMode.INTERSECTS_OBJECT) {
            hit = false;
            for (int e = 0; e < getEdgeCount() && !hit; e++)
                hit = getEdge(e).getIntersection(context, viewport, mode, null);
        } else {
            hit = getVertexCount() > 0;
            float[] p = vertexAttr[0];
            for (int i = 0; i < getVertexCount() && hit; i++)
                hit = C3DIntersection.inVolume(viewport, p[3 * i], p[3 * i + 1], p[3 * i + 2]);
        }
        if (hit && result != null)
            result.add(this);
        return hit;
    }

    @Override
    public boolean getIntersection(C3DIntersectionRaster raster, IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
        return getIntersection(null, raster.getMatrix(), mode, result);
    }

    @Override
    public boolean getRayIntersection(C3DContext context, float[] viewport, IntersectionModeRay mode, Vector3Df origin, Vector3Df direction,
            RayIntersectionResult result) {
        RayTriangle3DResult r = new RayTriangle3DResult();
        Vector3Df a = new Vector3Df(), b = new Vector3Df(), c = new Vector3Df();
        float bestT = Float.MAX_VALUE;
        Vector3Df bestP = null;
        for (int f = 0; f < getFaceCount(); f++) {
            Face face = getFace(f);
            face.getVertex(0).getPosition(a);
            for (int k = 1; k + 1 < face.getVertexCount(); k++) {
                IntersectionUtilities.rayTriangle3D(origin, direction, a, face.getVertex(k).getPosition(b), face.getVertex(k + 1).getPosition(c), r);
                if (r.type == RayTriangle3DResult.Type.INTERSECTING && r.t < bestT) {
                    bestT = r.t;
                    bestP = new Vector3Df(r.point);
                }
            }
        }
        if (bestP == null)
            return false;
        result.add(this, bestT, bestP, 0f);
        return true;
    }
}
