// Stands in for the host application's promotion interface; not part of the plug-in.
package org.corebounce.caf;

public interface IPromoteToDerivableSource {
    /** The derivable source this object stands for, or null. */
    Object tryPromoteToDerivableSource();
}
