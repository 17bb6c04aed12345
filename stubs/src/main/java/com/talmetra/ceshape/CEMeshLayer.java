// Stands in for the host application's shape layers; not part of the plug-in.
package com.talmetra.ceshape;

import com.talmetra.cemodel.CEGeometryLayer;

/** A layer of static shapes (meshes). */
public class CEMeshLayer extends CEGeometryLayer {
    public CEMeshLayer(String label) {
        super(label);
    }
}
