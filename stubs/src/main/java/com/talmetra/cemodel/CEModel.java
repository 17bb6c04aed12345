// Stands in for the host application's scene model; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;

import com.talmetra.geometry.streets.TransitionGenerator;

public class CEModel implements IC3DOriginProvider {
    /** The version that models created in this session carry. */
    static final int CURRENT_MAJOR = 2024, CURRENT_MINOR = 1;

    private final List<CELayer> layers = new ArrayList<>();
    private final List<ICEModelListener> listeners = new ArrayList<>();
    private final ChangeCore changeCore = new ChangeCore(this);
    private final C3DObjectSet objectSet = new C3DObjectSet();
    private final C3DOrigin<CEModel> origin = new C3DOrigin<>(this);
    private final CESelectionProvider selectionProvider = new CESelectionProvider();
    private CEObjectAttributeMap attributeMap;
    private ICEModelUI ui;
    private String defaultNodeType = TransitionGenerator.TransitionContext.NodeType.CROSSING.toString();
    private boolean disposed;
    int versionMajor = CURRENT_MAJOR, versionMinor = CURRENT_MINOR;

    public CEModel(String name) {
    }

    public CEObjectAttributeMap getAttributeMap() {
        if (attributeMap == null)
            attributeMap = new CEObjectAttributeMap(this);
        return attributeMap;
    }

    public List<CELayer> getLayers() {
        return Collections.unmodifiableList(layers);
    }

    public void addLayer(CELayer layer) {
        if (layers.contains(layer))
            return;
        layers.add(layer);
        layer.setModel(this);
        changeCore.change(ChangeCore.Change.ADDED, this, layer);
    }

    public void removeLayer(CELayer layer, boolean dispose) {
        if (!layers.contains(layer))
            return;
        changeCore.change(ChangeCore.Change.PRE_DELETE, this, layer);
        layers.remove(layer);
        layer.setModel(null);
        if (dispose)
            layer.dispose();
    }

    public CELayer findLayer(UUID uuid) {
        for (CELayer l : layers)
            if (l.getUUID().equals(uuid))
                return l;
        return null;
    }

    public CELayer findLayer(String label) {
        for (CELayer l : layers)
            if (l.getLabel().equals(label))
                return l;
        return null;
    }

    public ChangeCore getChangeCore() {
        return changeCore;
    }

    public C3DObjectSet getC3DObjectSet() {
        return objectSet;
    }

    @Override
    public C3DOrigin<CEModel> getOrigin() {
        return origin;
    }

    public CESelectionProvider getSelectionProvider() {
        return selectionProvider;
    }

    /** The model's viewer; the stand-in has one scene per model and draws nothing. */
    public ICEModelUI getUI() {
        if (ui == null) {
            final C3DScene scene = new C3DScene();
            ui = () -> scene;
        }
        return ui;
    }

    /** Inert: the stand-in has no views to repaint when a layer's visible objects change. */
    public void fireVisibilityListener(Object changed) {
    }

    public void addModelListener(ICEModelListener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public String getDefaultNodeType() {
        return defaultNodeType;
    }

    /** Sets the node type of new nodes and returns the previous one. */
    public String setDefaultNodeType(String type) {
        String old = defaultNodeType;
        defaultNodeType = type;
        return old;
    }

    /** Whether generated shapes are transient (never in this stand-in, which keeps them). */
    public boolean useTransientShapes() {
        return false;
    }

    /** Inert: the stand-in never moves the origin, so there is nothing to hold back. */
    public void preventRelocate() {
    }

    /** Inert, see preventRelocate. */
    public void allowRelocate(boolean relocateNow) {
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        for (CELayer l : new ArrayList<>(layers))
            removeLayer(l, true);
        disposed = true;
    }

    /** The box around every object of every layer (invalid, i.e. empty, for an empty model). */
    public C3DBoundingBox getBoundingBox() {
        C3DBoundingBox bb = new C3DBoundingBox();
        for (CELayer l : layers)
            for (IC3DObject o : l.getScene3DObjects(CELayer.ALL))
                bb.add(o.getBoundingBox());
        return bb;
    }
}
