// Stands in for the host application's derivation context; not part of the plug-in.
package com.esri.prt.clients.ce;

/** The context of a model generated from one shape. */
public abstract class DerivationContext {
    private final IDerivable derivable;

    protected DerivationContext(IDerivable derivable) {
        this.derivable = derivable;
    }

    public IDerivable getDerivable() {
        return derivable;
    }
}
