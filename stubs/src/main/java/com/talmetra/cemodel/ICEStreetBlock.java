// Stands in for the host application's street block marker; not part of the plug-in.
package com.talmetra.cemodel;

public interface ICEStreetBlock {
}
