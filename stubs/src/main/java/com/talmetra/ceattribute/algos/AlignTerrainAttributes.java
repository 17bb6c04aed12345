// Stands in for the host application's terrain alignment settings; not part of the plug-in.
package com.talmetra.ceattribute.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;

public class AlignTerrainAttributes extends CEAbstractAlgoAttributes {
    /** Added to the lowest shape height when the terrain is aligned. */
    @AdaptableField(name = "Offset", tooltip = "Height offset of the terrain below the shapes.")
    public float offset = 0;
}
