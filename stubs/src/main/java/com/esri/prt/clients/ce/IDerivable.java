// Stands in for the host application's shape (derivable) interface; not part of the plug-in.
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;

public interface IDerivable extends IAttributeObject, IC3DObject {
    IDerivableSource getDerivableSource();

    DerivationContext getDerivationContext();

    C3DBoundingBox getBoundingBox();

    /** The shape's geometry; null while it has none. */
    IC3DGeometryContainer getGeometryContainer();

    void relocate(double dx, double dy, double dz);

    void dispose();

    boolean isTransient();

    String getRuleBase();

    void setRuleBase(String ruleFile);

    void setDeriveAutomatically(boolean auto);

    String getStartRule();

    int getFaceCount();
}
