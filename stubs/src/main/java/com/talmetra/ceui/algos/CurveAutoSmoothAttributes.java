// Stands in for the host application's curve auto smooth settings; not part of the plug-in.
package com.talmetra.ceui.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;

public class CurveAutoSmoothAttributes extends CEAbstractAlgoAttributes {
    @AdaptableField(name = "Maximum angle", tooltip = "Nodes where the street turns by at most this angle (degrees) are smoothed", prefix = "a", min = 0, max = 180)
    public float maxAngle = 45f;
}
