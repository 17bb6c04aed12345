// Stands in for the host application's algorithm settings interface; not part of the plug-in.
package com.talmetra.cemodel;

public interface ICEAlgoAttributes {
}
