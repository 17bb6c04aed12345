// Stands in for the host application's viewport derivation context; not part of the plug-in.
package com.talmetra.cga;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IRenderableDerivationContext;

public class UIDerivationContext extends DerivationContext implements IRenderableDerivationContext {
    public UIDerivationContext(IDerivable derivable) {
        super(derivable);
    }
}
