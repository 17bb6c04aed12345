// Stands in for the host application's generated shape; not part of the plug-in.
package com.talmetra.cga;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEModelProvider;

import java.util.UUID;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.caf.IPromoteToDerivableSource;
import org.corebounce.caf.ITypeLabelProvider.ImageSize;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;

/**
 * Shape number subObjId of a source: shares the source's UUID, so its attributes live in the
 * source's sub-object slot. Rule attributes ("/ce/rule/...") are kept in the model's attribute map.
 */
public class Derivable implements IDerivable, IAttributeSourceProvider, ICEModelProvider, IPromoteToDerivableSource {
    private static final String RULE_FILE = "/ce/rule/ruleFile", START_RULE = "/ce/rule/startRule", AUTO_DERIVE = "/ce/rule/autoDerive";

    private final int subObjId;
    private final IDerivableSource source;
    private final boolean isTransient;
    private C3DGeometry geometry;
    private String typeLabel;

    public Derivable(int subObjId, IDerivableSource source) {
        this(subObjId, source, false);
    }

    private Derivable(int subObjId, IDerivableSource source, boolean isTransient) {
        this.subObjId = subObjId;
        this.source = source;
        this.isTransient = isTransient;
    }

    /** A placeholder shape without geometry, shown for a source whose shapes are not generated. */
    public static Derivable createTransient(IDerivableSource source, String typeLabel) {
        Derivable d = new Derivable(0, source, true);
        d.typeLabel = typeLabel;
        return d;
    }

    /** Inert: no icons are loaded headless. */
    public static void addTypeToImage(String typeLabel, ImageSize size, String pluginId, String path) {
    }

    public UUID getUUID() {
        return source.getUUID();
    }

    public int getSubObjId() {
        return subObjId;
    }

    public IDerivableSource getDerivableSource() {
        return source;
    }

    /** A shape stands for its source. */
    public Object tryPromoteToDerivableSource() {
        return source;
    }

    public CEModel getModel() {
        return ((ICEModelProvider) source).getModel();
    }

    public String getLabel() {
        return source.getLabel();
    }

    public boolean isTransient() {
        return isTransient;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public void setTypeLabel(String typeLabel) {
        this.typeLabel = typeLabel;
    }

    public void setGeometry(C3DGeometry geometry) {
        this.geometry = geometry;
    }

    public IC3DGeometryContainer getGeometryContainer() {
        return geometry;
    }

    public C3DBoundingBox getBoundingBox() {
        return geometry != null ? geometry.getBoundingBox() : new C3DBoundingBox();
    }

    public int getFaceCount() {
        return geometry != null ? geometry.getFaceCount() : 0;
    }

    public void relocate(double dx, double dy, double dz) {
        if (geometry != null) geometry.relocate(dx, dy, dz);
    }

    public void dispose() {
        geometry = null;
    }

    /** No CGA engine: no model is ever derived from a shape. */
    public DerivationContext getDerivationContext() {
        return null;
    }

    public String getRuleBase() {
        String r = getModel().getAttributeMap().getString(this, RULE_FILE);
        return r == null ? "" : r;
    }

    public void setRuleBase(String ruleFile) {
        getModel().getAttributeMap().put(this, RULE_FILE, ruleFile);
    }

    public void setDeriveAutomatically(boolean auto) {
        getModel().getAttributeMap().put(this, AUTO_DERIVE, auto);
    }

    public String getStartRule() {
        return getModel().getAttributeMap().getString(this, START_RULE);
    }

    // No CGA engine, so a shape has no rule attribute lists of its own.
    public int getNumAttributeLists() {
        return 0;
    }

    public ListAdapter<? extends IAttributeSourceRow> getAttributeList(int which) {
        throw new IndexOutOfBoundsException(which);
    }

    public ListAdapter<? extends IAttributeSourceRow> getAttributeListForInspector(int which) {
        throw new IndexOutOfBoundsException(which);
    }

    public String getAttributeListLabel(int which) {
        throw new IndexOutOfBoundsException(which);
    }

    @Override
    public String toString() {
        return getLabel() + "[" + subObjId + "]";
    }
}
