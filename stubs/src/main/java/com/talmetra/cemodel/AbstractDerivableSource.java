// Stands in for the host application's base of shape sources; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.jface.resource.ImageDescriptor;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cejournal.CEJournal;

/** An object of a layer that has a model, a label, a stable UUID and generated shapes (derivables). */
public abstract class AbstractDerivableSource implements IDerivableSource, ICELayerObject, IC3DObject, ICEModelProvider {
    private CEModel model;
    private CELayer layer;
    private String label = "";
    UUID uuid = UUIDGen.newUUID();
    private IDerivable[] derivables;

    protected AbstractDerivableSource(CEModel model) {
        this.model = model;
    }

    /** Read from a journal: the model is the one the journal is loading into. */
    protected AbstractDerivableSource(CEJournal journal) {
        this(journal == null ? null : journal.getObject(CEModel.class));
    }

    @Override
    public CEModel getModel() {
        return model != null || layer == null ? model : layer.getModel();
    }

    @Override
    public CELayer getLayer() {
        return layer;
    }

    @Override
    public void setLayer(CELayer layer) {
        this.layer = layer;
        if (layer != null && layer.getModel() != null)
            model = layer.getModel();
    }

    @Override
    public Object getContainer() {
        return layer;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public int getSubObjId() {
        return -1;
    }

    @Override
    public IDerivable[] getDerivables(boolean includingTransient) {
        return derivables;
    }

    @Override
    public void setDerivables(IDerivable[] derivables) {
        this.derivables = derivables;
    }

    /** The tree children: the shapes (derivables). */
    public Object[] getChildren(Object parent) {
        IDerivable[] d = getDerivables(false);
        return d == null ? ClassUtilities.EMPTY_ObjectA : d.clone();
    }

    @Override
    public C3DOrigin<?> getOrigin() {
        CEModel m = getModel();
        return m == null ? null : m.getOrigin();
    }

    /** The variant of the object: that of its layer (0 outside a layer). */
    public long getVariant() {
        return layer == null ? 0 : layer.getVariant();
    }

    @Override
    public float[] packLayerAndVariant() {
        CEModel m = getModel();
        int layerIndex = m == null || layer == null ? -1 : m.getLayers().indexOf(layer);
        return new float[] { layerIndex, getVariant() };
    }

    /** The colour the user gave the object; the stand-in offers no way to set one, so none is set. */
    public C3DColor getUserColor() {
        return null;
    }

    /** The layer's palette colour: a hue taken from the layer's UUID. */
    public C3DColor getPaletteColor() {
        if (layer == null)
            return null;
        float h = (layer.getUUID().hashCode() & 0xffff) / 65536f;
        java.awt.Color c = java.awt.Color.getHSBColor(h, 0.6f, 0.9f);
        return new C3DColor(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f);
    }

    /** Inert: the stand-in has no icons. */
    public ImageDescriptor getImageDescriptor(Object object) {
        return null;
    }

    /** What a script iterates over for this object: its shapes. */
    public Iterator<Object> scriptObjectIterator() {
        return Arrays.asList(getChildren(this)).iterator();
    }

    /** Moves the object's shapes. */
    public void relocate(double dx, double dy, double dz) {
        if (derivables != null)
            for (IDerivable der : derivables)
                der.relocate(dx, dy, dz);
    }

    /** Releases the shapes held by this base class. */
    public void dispose() {
        if (derivables != null)
            for (IDerivable der : derivables)
                der.dispose();
        derivables = null;
    }
}
