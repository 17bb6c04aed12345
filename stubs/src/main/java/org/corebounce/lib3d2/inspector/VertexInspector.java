// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.inspector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.corebounce.inspectors.IInspectorAdapter;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.lib3d2.IC3DVertexProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Inspector listing the vertices of the inspected objects, one row per vertex. Subclasses may map
 * the input objects to other vertex providers by overriding getObject and getObjects.
 */
public class VertexInspector implements IInspectorAdapter<Object> {
    private InspectorInput<Object> input;

    @Override
    public void createPartControl(Inspector inspector, Composite parent, InspectorInput<Object> input) {
        setInput(input);
        Composite c = new Composite(parent, SWT.NONE);
        c.setLayout(new GridLayout(1, false));
        for (float[] v : getVertexRows())
            for (int i = 0; i + 2 < v.length; i += 3)
                new Label(c, SWT.NONE).setText(String.format(Locale.ROOT, "%d: %.3f, %.3f, %.3f", i / 3, v[i], v[i + 1], v[i + 2]));
    }

    @Override
    public InspectorInput<Object> getInput() {
        return input;
    }

    @Override
    public boolean setInput(InspectorInput<Object> input) {
        this.input = input;
        return true;
    }

    /** The lead or first input object, or null. */
    protected Object getObject() {
        return input == null ? null : input.getObject();
    }

    protected Object[] getObjects() {
        return input == null ? new Object[0] : input.getObjects(null);
    }

    /** Per vertex provider of getObjects, its vertices as packed xyz render coordinates. */
    public List<float[]> getVertexRows() {
        List<float[]> rows = new ArrayList<>();
        for (Object o : getObjects()) {
            if (o instanceof IC3DVertexProvider) {
                IC3DVertexProvider vp = (IC3DVertexProvider) o;
                float[] v = new float[3 * vp.getVertexCount()];
                vp.copyVertices(v, 0);
                rows.add(v);
            }
        }
        return rows;
    }
}
