// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.buffers;

import java.util.Collection;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3Df;

/**
 * Polygon geometry with face, edge and vertex views. Face f has the vertices
 * indices[0][first(f) .. first(f) + count(f) - 1]; its edge j runs from its vertex j to vertex j+1
 * (wrapping). Edge objects are created once, so a face and the geometry hand out the same instances;
 * faces and edges read the indices when asked, so rotating a face's indices in place (a new first
 * edge) shows in them at once.
 */
public class C3DBufferGeometry implements IC3DGeometryContainer {
    protected float[][] vertexAttr;
    protected int[][] indices;
    protected int[][] faces;
    protected IC3DMaterial[] materials;

    private Vertex[] vertices;
    private Face[] faceObjs;
    private Edge[] edges;
    private IC3DGeometryContainerUtils.HoleHelper holes;
    private C3DBoundingBox bounds;

    public C3DBufferGeometry(float[][] vertexAttr, int[][] indices, int[][] faces, IC3DMaterial[] materials) {
        this.vertexAttr = vertexAttr;
        this.indices = indices;
        this.faces = faces;
        this.materials = materials == null ? new IC3DMaterial[0] : materials;
        build();
    }

    private void build() {
        int nv = getVertexCount();
        vertices = new Vertex[nv];
        for (int i = 0; i < nv; i++)
            vertices[i] = new Vertex(i);
        int nf = 0, ne = 0;
        for (int[] row : faces)
            for (int c : row) {
                nf++;
                ne += c;
            }
        faceObjs = new Face[nf];
        edges = new Edge[ne];
        int f = 0, first = 0, e = 0;
        for (int[] row : faces)
            for (int c : row) {
                Face face = new Face(f, first, c, e);
                for (int k = 0; k < c; k++, e++)
                    edges[e] = new Edge(face, k, e);
                faceObjs[f++] = face;
                first += c;
            }
        holes = null;
    }

    /** The vertex at position k of the position indices (vertex k when there are none). */
    private int positionIndex(int k) {
        return indices != null && indices.length > 0 && indices[0] != null ? indices[0][k] : k;
    }

    @Override
    public float[][] getVertexAttr() {
        return vertexAttr;
    }

    @Override
    public int[][] getIndices() {
        return indices;
    }

    @Override
    public int[][] getFaces() {
        return faces;
    }

    @Override
    public IC3DMaterial[] getMaterials() {
        return materials;
    }

    public int getVertexCount() {
        return vertexAttr == null || vertexAttr.length == 0 || vertexAttr[0] == null ? 0 : vertexAttr[0].length / 3;
    }

    public Vertex getVertex(int i) {
        return vertices[i];
    }

    public int getFaceCount() {
        return faceObjs.length;
    }

    public Face getFace(int i) {
        return faceObjs[i];
    }

    public int getEdgeCount() {
        return edges.length;
    }

    /** Edge by its index over all faces. */
    public Edge getEdge(int absoluteIndex) {
        return edges[absoluteIndex];
    }

    /** Edge i counted from the first edge of the given face. */
    public Edge getEdge(int face, int i) {
        return edges[faceObjs[face].firstEdge + i];
    }

    public Components getComponents() {
        return new Components();
    }

    public IC3DGeometryContainerUtils.HoleHelper getHoleHelper() {
        if (holes == null)
            holes = new IC3DGeometryContainerUtils.HoleHelper(this);
        return holes;
    }

    /** The box of all vertices, cached until resetBoundingBox or relocate. */
    public C3DBoundingBox getBoundingBox() {
        if (bounds == null) {
            bounds = new C3DBoundingBox();
            if (getVertexCount() > 0)
                bounds.add(vertexAttr[0]);
        }
        return bounds;
    }

    /** Drops the cached box after the vertex positions were changed in place. */
    public void resetBoundingBox() {
        bounds = null;
    }

    /** Adds the offset to every vertex position. */
    public void relocate(double dx, double dy, double dz) {
        float[] p = vertexAttr[0];
        for (int i = 0; i + 2 < p.length; i += 3) {
            p[i] += (float) dx;
            p[i + 1] += (float) dy;
            p[i + 2] += (float) dz;
        }
        bounds = null;
    }

    public void copyVertices(float[] array, int offset) {
        float[] p = vertexAttr[0];
        System.arraycopy(p, 0, array, offset, getVertexCount() * 3);
    }

    public void copyVertices(double[] array, int offset, C3DOrigin<?> origin) {
        float[] p = vertexAttr[0];
        for (int i = 0, n = getVertexCount(); i < n; i++) {
            array[offset + 3 * i] = origin.render2wcX(p[3 * i]);
            array[offset + 3 * i + 1] = origin.render2wcY(p[3 * i + 1]);
            array[offset + 3 * i + 2] = origin.render2wcZ(p[3 * i + 2]);
        }
    }

    public final class Components {
        public Edge[] getEdges() {
            return edges.clone();
        }

        public Face[] getFaces() {
            return faceObjs.clone();
        }

        public Vertex[] getVertices() {
            return vertices.clone();
        }
    }

    public final class Vertex {
        private final int index;

        Vertex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public C3DBufferGeometry getGeometry() {
            return C3DBufferGeometry.this;
        }

        /** Writes the position into out (a new vector when null) and returns it. */
        public Vector3Df getPosition(Vector3Df out) {
            if (out == null)
                out = new Vector3Df();
            float[] p = vertexAttr[0];
            return out.set(p[3 * index], p[3 * index + 1], p[3 * index + 2]);
        }
    }

    public final class Face {
        private final int index, first, count;
        final int firstEdge;

        Face(int index, int first, int count, int firstEdge) {
            this.index = index;
            this.first = first;
            this.count = count;
            this.firstEdge = firstEdge;
        }

        private int vertexIndex(int i) {
            return positionIndex(first + i);
        }

        public int getIndex() {
            return index;
        }

        public int getVertexCount() {
            return count;
        }

        public Vertex getVertex(int i) {
            return vertices[vertexIndex(i)];
        }

        public int getEdgeCount() {
            return count;
        }

        public Edge getEdge(int i) {
            return edges[firstEdge + i];
        }

        public C3DBufferGeometry getGeometry() {
            return C3DBufferGeometry.this;
        }

        /** Shoelace area in the x-z plane; the sign gives the winding. */
        public float getSignedAreaXZ() {
            float[] p = vertexAttr[0];
            double a = 0;
            for (int i = 0, n = count; i < n; i++) {
                int u = 3 * vertexIndex(i), w = 3 * vertexIndex((i + 1) % n);
                a += (double) p[u] * p[w + 2] - (double) p[w] * p[u + 2];
            }
            return (float) (a * 0.5);
        }

        /** Even-odd point-in-polygon test in the x-z plane. */
        public boolean containsXZ(float x, float z) {
            float[] p = vertexAttr[0];
            boolean in = false;
            for (int i = 0, n = count, j = n - 1; i < n; j = i++) {
                float xi = p[3 * vertexIndex(i)], zi = p[3 * vertexIndex(i) + 2];
                float xj = p[3 * vertexIndex(j)], zj = p[3 * vertexIndex(j) + 2];
                if ((zi > z) != (zj > z) && x < (xj - xi) * (z - zi) / (zj - zi) + xi)
                    in = !in;
            }
            return in;
        }
    }

    public final class Edge implements IC3DIntersectableObject {
        private final Face face;
        private final int index, absoluteIndex;

        Edge(Face face, int index, int absoluteIndex) {
            this.face = face;
            this.index = index;
            this.absoluteIndex = absoluteIndex;
        }

        /** Vertex 0 (start) or 1 (end). */
        public Vertex getVertex(int i) {
            return face.getVertex(i == 0 ? index : (index + 1) % face.count);
        }

        /** Index of the edge within its face. */
        public int getIndex() {
            return index;
        }

        /** Index of the edge over all faces of the geometry. */
        public int getAbsoluteIndex() {
            return absoluteIndex;
        }

        public int getFaceIndex() {
            return face.getIndex();
        }

        public Face getFace() {
            return face;
        }

        public C3DBufferGeometry getGeometry() {
            return C3DBufferGeometry.this;
        }

        public float getLength() {
            return getVertex(0).getPosition(null).distance(getVertex(1).getPosition(null));
        }

        /** Unit vector from vertex 0 to vertex 1, written into out (a new vector when null). */
        public Vector3Df getDirection(Vector3Df out) {
            Vector3Df a = getVertex(0).getPosition(null);
            Vector3Df d = getVertex(1).getPosition(null).sub(a, out == null ? new Vector3Df() : out);
            if (d.lengthSquared() > 0)
                d.normalize();
            return d;
        }

        @Override
        public C3DBoundingBox getBoundingBox() {
            return new C3DBoundingBox().add(getVertex(0).getPosition(null)).add(getVertex(1).getPosition(null));
        }

        @Override
        public boolean getIntersection(C3DContext context, float[] viewport, IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
            float[] a = getVertex(0).getPosition(null).c, b = getVertex(1).getPosition(null).c;
            boolean hit = mode == IntersectionMode.INTERSECTS_OBJECT ? C3DIntersection.segmentInVolume(viewport, a, 0, b, 0)
                    : C3DIntersection.inVolume(viewport, a[0], a[1], a[2]) && C3DIntersection.inVolume(viewport, b[0], b[1], b[2]);
            if (hit && result != null)
                result.add(this);
            return hit;
        }

        @Override
        public boolean getIntersection(C3DIntersectionRaster raster, IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
            return getIntersection(null, raster.getMatrix(), mode, result);
        }

        /** Hit when the ray passes the edge closer than 1% of the distance along the ray (at least 0.05). */
        @Override
        public boolean getRayIntersection(C3DContext context, float[] viewport, IntersectionModeRay mode, Vector3Df origin, Vector3Df direction,
                RayIntersectionResult result) {
            Vector3Df a = getVertex(0).getPosition(null), e = getVertex(1).getPosition(null).sub(a);
            Vector3Df d = direction, w = a.sub(origin);
            float dd = d.dot(d), ee = e.dot(e), de = d.dot(e), dw = d.dot(w), ew = e.dot(w);
            float den = dd * ee - de * de;
            float t = den > 1e-12f ? Math.max(0, Math.min(1, (dw * de - ew * dd) / den)) : 0;
            float s = dd > 0 ? Math.max(0, (dw + de * t) / dd) : 0;
            t = ee > 0 ? Math.max(0, Math.min(1, (s * de - ew) / ee)) : 0;
            Vector3Df pr = new Vector3Df(origin.c[0] + s * d.c[0], origin.c[1] + s * d.c[1], origin.c[2] + s * d.c[2]);
            Vector3Df pe = new Vector3Df(a.c[0] + t * e.c[0], a.c[1] + t * e.c[1], a.c[2] + t * e.c[2]);
            float dist = pr.distance(pe);
            if (dist > Math.max(0.05f, 0.01f * s * (float) Math.sqrt(dd)))
                return false;
            result.add(this, s, pe, 0f);
            return true;
        }
    }
}
