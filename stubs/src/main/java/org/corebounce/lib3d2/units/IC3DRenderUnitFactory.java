// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.units;

import org.corebounce.lib3d2.trans.IC3DOriginProvider;

/** Adds render units for a model to the render core of a view. */
public interface IC3DRenderUnitFactory {
    void insertRenderUnit(C3DRenderCore core, IC3DOriginProvider model);
}
