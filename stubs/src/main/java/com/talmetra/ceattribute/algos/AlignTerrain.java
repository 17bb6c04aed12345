// Stands in for the host application's terrain alignment algorithm; not part of the plug-in.
package com.talmetra.ceattribute.algos;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceattribute.TerrainOperations;
import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.eclipse.core.runtime.IProgressMonitor;

/** Flattens the visible terrain layers under each shape to the shape's lowest point (plus the offset). */
public class AlignTerrain {
    private CEModel model;
    private Set<IDerivable> shapes;
    private AlignTerrainAttributes attributes;
    private TerrainOperations.TerrainState state;

    public void init(CEModel model) {
        this.model = model;
        this.state = null;
    }

    public void loadParams(Set<IDerivable> shapes, AlignTerrainAttributes attributes) {
        this.shapes = shapes;
        this.attributes = attributes;
    }

    public void run(IProgressMonitor monitor) {
        List<CEAttributeLayer<?>> terrains = new ArrayList<>();
        for (CELayer l : model.getLayers()) {
            if (l instanceof CEAttributeLayer<?> a && l.isVisible()) terrains.add(a);
        }
        List<TerrainOperations.Patch> patches = new ArrayList<>();
        for (IDerivable d : shapes) {
            if (monitor != null && monitor.isCanceled()) break;
            C3DBoundingBox bb = d.getBoundingBox();
            if (bb == null || !bb.isValid()) continue;
            float[] e = bb.ext; // min x, y, z, max x, y, z
            patches.add(new TerrainOperations.Patch(e[0], e[2], e[3], e[5], e[1] + attributes.offset));
        }
        state = new TerrainOperations.TerrainState(terrains, patches);
    }

    public TerrainOperations.TerrainState getTerrainState() {
        return state;
    }
}
