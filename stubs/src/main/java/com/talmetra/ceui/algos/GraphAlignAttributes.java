// Stands in for the host application's graph alignment settings; not part of the plug-in.
package com.talmetra.ceui.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;

public class GraphAlignAttributes extends CEAbstractAlgoAttributes {
    @AdaptableField(name = "Offset", tooltip = "Height of the graph nodes above the terrain", prefix = "a")
    public float offset = 0f;
}
