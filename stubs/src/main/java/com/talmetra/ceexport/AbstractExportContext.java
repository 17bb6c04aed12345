// Stands in for the host application's export framework; not part of the plug-in.
package com.talmetra.ceexport;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3Df;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Writes the graph edges of a selection as a plain text file of polylines: one line per edge,
 * "label<TAB>x y z<TAB>x y z ...<TAB>key=value ...", sampling each edge's centre cubic, in world coordinates,
 * followed by the edge's own attributes.
 */
public class AbstractExportContext {
    /** Samples per curved edge; straight edges get their two end points. */
    private static final int SAMPLES = 16;
    private File outputFile;

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    /** True when an output file is set whose folder exists; otherwise the page shows why. */
    public boolean validate(Object settingsPage) throws ExecutionException {
        String error = null;
        if (outputFile == null) error = "No output file is set.";
        else if (outputFile.isDirectory()) error = "The output file is a folder: " + outputFile;
        else if (outputFile.getAbsoluteFile().getParentFile() == null || !outputFile.getAbsoluteFile().getParentFile().isDirectory())
            error = "The output folder does not exist: " + outputFile.getAbsoluteFile().getParent();
        if (settingsPage instanceof DialogPage) ((DialogPage) settingsPage).setErrorMessage(error);
        return error == null;
    }

    /** Writes the selection (a collection, structured selection or array); runs in the container when one is given. */
    public ExportResult doExport(IRunnableContext container, Object selection) throws Exception {
        List<Object> objects = new ArrayList<>();
        if (selection instanceof IStructuredSelection) objects.addAll(((IStructuredSelection) selection).toList());
        else if (selection instanceof Collection) objects.addAll((Collection<?>) selection);
        else if (selection instanceof Object[]) objects.addAll(Arrays.asList((Object[]) selection));
        else if (selection != null) objects.add(selection);
        int[] written = new int[1];
        IRunnableWithProgress job = monitor -> {
            try {
                written[0] = write(objects);
            } catch (IOException e) {
                throw new InvocationTargetException(e);
            }
        };
        if (container != null) container.run(false, false, job);
        else job.run(null);
        return new ExportResult(written[0] > 0 || objects.isEmpty());
    }

    private int write(List<Object> objects) throws IOException {
        if (outputFile == null) throw new IOException("No output file is set.");
        int count = 0;
        try (PrintWriter w = new PrintWriter(outputFile, StandardCharsets.UTF_8)) {
            for (Object o : objects) {
                if (!(o instanceof CEGraphEdge)) continue;
                CEGraphEdge<?> e = (CEGraphEdge<?>) o;
                Vector3Df p0 = new Vector3Df(((CEGraphNode<?>) e.getNode0()).getPosition());
                Vector3Df p1 = new Vector3Df(((CEGraphNode<?>) e.getNode1()).getPosition());
                Vector3Df h0 = e.getCurveHandle(null, true), h1 = e.getCurveHandle(null, false);
                TransitionUtilities.adaptHandlesRelative(p0, h0, p1, h1, h0, h1);
                int n = e.isStraight() ? 2 : SAMPLES;
                float[] c1 = p0.add(h0).c, c2 = p1.add(h1).c, pt = new float[3];
                C3DOrigin<?> origin = e.getOrigin();
                StringBuilder line = new StringBuilder(String.valueOf(e.getLabel()).replace('\t', ' ').replace('\n', ' '));
                for (int i = 0; i < n; i++) {
                    TransitionUtilities.bezier(p0.c, c1, c2, p1.c, i / (float) (n - 1), pt, 0);
                    double[] wc = origin != null ? origin.render2wc(pt) : new double[] { pt[0], pt[1], pt[2] };
                    line.append(String.format(Locale.ROOT, "\t%.4f %.4f %.4f", wc[0], wc[1], wc[2]));
                }
                appendAttributes(e, line);
                w.println(line);
                count++;
            }
        }
        return count;
    }

    /** Appends the edge's own scalar attributes as "key=value" fields: numbers, true/false, or "text". */
    private static void appendAttributes(CEGraphEdge<?> e, StringBuilder line) {
        CEModel model = e.getModel();
        if (model == null) return;
        CEObjectAttributeMap map = model.getAttributeMap();
        Set<String> names = new TreeSet<>();
        map.getNames(e.getUUID(), e.getSubObjId(), names);
        for (String key : names) {
            Object v = map.get(e, key);
            String text = v instanceof Double || v instanceof Boolean ? v.toString()
                    : v instanceof String ? '"' + escape((String) v) + '"' : null;
            if (text != null) line.append('\t').append(escape(key).replace("=", "\\e")).append('=').append(text);
        }
    }

    /** Backslash escapes for the characters that would break the line: \\, tab, line breaks. */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }
}
