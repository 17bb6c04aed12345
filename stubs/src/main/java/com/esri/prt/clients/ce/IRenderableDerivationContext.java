// Stands in for the host application's renderable derivation context marker; not part of the plug-in.
package com.esri.prt.clients.ce;

public interface IRenderableDerivationContext {
}
