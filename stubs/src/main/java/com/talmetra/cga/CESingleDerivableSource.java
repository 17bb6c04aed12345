// Stands in for the host application's static shape; not part of the plug-in.
package com.talmetra.cga;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DMaterial;

/**
 * A shape that is its own source: one polygon geometry, built once, so its faces, edges and
 * vertices are the same objects however they are reached. Its rule attributes are kept in the
 * object's own slot of the model's attribute map.
 */
public class CESingleDerivableSource extends CEGeometry implements IDerivable {
    private final C3DBufferGeometry geometry;

    public CESingleDerivableSource(CEModel model, String label, float[][] vertexAttr, int[][] indices, int[][] faces,
            CEGeometry.Material[] materials) {
        super(model);
        setLabel(label);
        IC3DMaterial[] mats = new IC3DMaterial[materials == null ? 0 : materials.length];
        for (int i = 0; i < mats.length; i++) {
            final String texture = materials[i].getTexture();
            mats[i] = () -> texture;
        }
        geometry = new C3DBufferGeometry(vertexAttr, indices, faces, mats);
    }

    @Override
    public C3DBufferGeometry getGeometry() {
        return geometry;
    }

    public int getFaceCount() {
        return geometry.getFaceCount();
    }

    public C3DBufferGeometry.Face getFace(int i) {
        return geometry.getFace(i);
    }

    @Override
    public IDerivable[] getDerivables(boolean includingTransient) {
        return new IDerivable[] { this };
    }

    public IDerivableSource getDerivableSource() {
        return this;
    }

    public IC3DGeometryContainer getGeometryContainer() {
        return geometry;
    }

    public boolean isTransient() {
        return false;
    }

    /** No CGA engine: no model is ever derived from a shape. */
    public DerivationContext getDerivationContext() {
        return null;
    }

    public String getRuleBase() {
        String r = attributes().getString(this, "/ce/rule/ruleFile");
        return r == null ? "" : r;
    }

    public void setRuleBase(String ruleFile) {
        attributes().put(this, "/ce/rule/ruleFile", ruleFile);
    }

    public void setDeriveAutomatically(boolean auto) {
        attributes().put(this, "/ce/rule/autoDerive", auto);
    }

    public String getStartRule() {
        return attributes().getString(this, "/ce/rule/startRule");
    }

    private CEObjectAttributeMap attributes() {
        return getModel().getAttributeMap();
    }
}
