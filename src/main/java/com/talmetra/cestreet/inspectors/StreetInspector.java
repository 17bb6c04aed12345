/*
 * Vertex inspector that shows the source geometry behind the selected derived objects instead of
 * the objects themselves, unwrapping each one through its derivable source.
 */
package com.talmetra.cestreet.inspectors;

import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.IC3DVertexProvider;
import org.corebounce.lib3d2.inspector.VertexInspector;

public class StreetInspector extends VertexInspector {
    @Override
    protected IC3DVertexProvider getObject() {
        // The selected object must be Derivable with an IC3DVertexProvider source, or the casts
        // throw ClassCastException.
        return (IC3DVertexProvider) ((Derivable) super.getObject()).getDerivableSource();
    }

    @Override
    protected IC3DVertexProvider[] getObjects() {
        List<IC3DVertexProvider> output = new ArrayList<IC3DVertexProvider>();
        // Compares by identity, so a source shared by several selections is listed once, in
        // first-seen order; three selections from two sources give two entries.
        Set<IC3DVertexProvider> skip = new IdentityHashSet<IC3DVertexProvider>();
        for(Object o : super.getObjects())
        {
            IC3DVertexProvider as = (IC3DVertexProvider) ((Derivable) o).getDerivableSource();
            if (skip.add(as))
            {
                output.add(as);
            }
        }

        return output.toArray(new IC3DVertexProvider[output.size()]);
    }
}
