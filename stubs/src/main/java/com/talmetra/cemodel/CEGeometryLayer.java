// Stands in for the host application's layer of static geometry; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CEGeometryLayer extends CELayer {
    public CEGeometryLayer(String label) {
        super(label);
    }

    /** The geometry objects of the layer. */
    @Override
    public Collection<CEGeometry> getLayerObjects(boolean visibleOnly) {
        List<CEGeometry> ret = new ArrayList<>();
        for (ICELayerObject o : super.getLayerObjects(visibleOnly))
            if (o instanceof CEGeometry)
                ret.add((CEGeometry) o);
        return ret;
    }
}
