// Stands in for the host application's transform script interface; not part of the plug-in.
package com.talmetra.ceui;

import com.talmetra.cga.ScriptInterfaceCGA;

import java.util.List;

import org.corebounce.math.Vector3Df;

public final class ScriptInterfaceTransforms {
    private ScriptInterfaceTransforms() {
    }

    /** A new vector from a script value: a vector, a float or double array, or a sequence of three numbers. */
    public static Vector3Df getVector(Object value) {
        if (value instanceof Vector3Df v) return new Vector3Df(v);
        if (value instanceof float[] f && f.length >= 3) return new Vector3Df(f[0], f[1], f[2]);
        if (value instanceof double[] d && d.length >= 3) return new Vector3Df((float) d[0], (float) d[1], (float) d[2]);
        List<Object> list = ScriptInterfaceCGA.expandToList(value);
        if (list.size() != 3) throw new IllegalArgumentException("not a vector of three numbers: " + value);
        float[] c = new float[3];
        for (int i = 0; i < 3; i++) {
            if (!(list.get(i) instanceof Number n)) throw new IllegalArgumentException("not a number: " + list.get(i));
            c[i] = n.floatValue();
        }
        return new Vector3Df(c[0], c[1], c[2]);
    }
}
