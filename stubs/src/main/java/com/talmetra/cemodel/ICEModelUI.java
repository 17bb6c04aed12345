// Stands in for the host application's model user interface; not part of the plug-in.
package com.talmetra.cemodel;

import org.corebounce.lib3d2.C3DScene;

public interface ICEModelUI {
    C3DScene getScene();

    interface IScene3DLayerManager {
        void dispose(C3DScene scene3d);

        void refresh(C3DScene scene3d);

        long getObjectID();
    }
}
