// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.buffers.IC3DBufferObject;

/** The 3D scene of a model with its attached views. Redraws are counted only (inert). */
public class C3DScene {
    private final List<IC3DRenderHost> hosts = new ArrayList<>();
    private final Set<IC3DBufferObject> dynamicObjects = Collections.newSetFromMap(new IdentityHashMap<>());
    private int redraws;

    public void attachRenderHost(IC3DRenderHost host) {
        if (!hosts.contains(host))
            hosts.add(host);
    }

    public void detachRenderHost(IC3DRenderHost host) {
        hosts.remove(host);
    }

    public List<IC3DRenderHost> getAttachedRenderHosts() {
        return new ArrayList<>(hosts);
    }

    public void redrawViews() {
        redraws++;
    }

    public int getRedrawCount() {
        return redraws;
    }

    /** Marks an object as changing every frame (for example while dragged). */
    public void moveBufferObjectToDynamic(IC3DBufferObject o) {
        dynamicObjects.add(o);
    }

    public void moveAllDynamicBufferObjectsToStatic() {
        dynamicObjects.clear();
    }

    public Set<IC3DBufferObject> getDynamicBufferObjects() {
        return Collections.unmodifiableSet(dynamicObjects);
    }
}
