// Stands in for the host application's static geometry object; not part of the plug-in.
package com.talmetra.cemodel;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;

/** A layer object made of polygon geometry (faces, edges and vertices). */
public abstract class CEGeometry extends AbstractDerivableSource {
    /** A material of a geometry, given by its texture path. */
    public static class Material {
        private final String texture;

        public Material(String texture) {
            this.texture = texture;
        }

        public String getTexture() {
            return texture;
        }
    }

    protected CEGeometry(CEModel model) {
        super(model);
    }

    public abstract C3DBufferGeometry getGeometry();

    /** Number of edges over all faces. */
    public int getEdgeCount() {
        return getGeometry().getEdgeCount();
    }

    /** The edge with the given index counted over all faces. */
    public C3DBufferGeometry.Edge getEdge(int index) {
        return getGeometry().getEdge(index);
    }

    @Override
    public C3DBoundingBox getBoundingBox() {
        return getGeometry().getBoundingBox();
    }

    @Override
    public void relocate(double dx, double dy, double dz) {
        super.relocate(dx, dy, dz);
        getGeometry().relocate(dx, dy, dz);
    }
}
