// Stands in for the host application's importer of polyline text files; not part of the plug-in. It is
// the application's part only: it reads the file that the export context writes and hands the segments
// to the plug-in's projection, closing-point removal and cleanup (CEAbstractLayerImporterWithCleanup).
package com.talmetra.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.IImportParams;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.GraphOperations;
import com.talmetra.cestreet.wizards.CEAbstractLayerImporterWithCleanup;
import com.talmetra.ceui.wizards.CELayerImportWizard;
import com.talmetra.coords.CoordSys;
import com.talmetra.coords.ProjectionException;

/**
 * Reads a polyline text file ("label<TAB>x y z<TAB>...<TAB>key=value ...", world coordinates x east,
 * y height, z = -north; lines starting with '#' are comments) into a new street layer. Each polyline of
 * n points gives n - 1 segments between its own nodes; a polyline whose last point repeats the first is
 * closed on its first node instead.
 */
public class PolylineImporter extends CEAbstractLayerImporterWithCleanup {
    public static final String EXTENSION = "txt";
    /** The coordinate system of the file's x/-z (proj4 parameters or EPSG name). */
    public static final String PARAM_FILE_CRS = "File Coordinate System";
    /** The scene's projected coordinate system that world coordinates are in. */
    public static final String PARAM_SCENE_CRS = "Scene Coordinate System";
    public static final String DEFAULT_CRS = "EPSG:32632";

    public PolylineImporter() {
        super(EXTENSION);
    }

    /** Imports the file named in params into a new street layer of model and returns the layer. */
    public CEStreetLayer importFile(CEModel model, IImportParams params, IProgressMonitor monitor) throws IOException, ProjectionException {
        if (monitor == null)
            monitor = new NullProgressMonitor();
        File file = new File(String.valueOf(params.get(CELayerImportWizard.PARAM_FILE)));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        CoordSys fileCs = new CoordSys(text(params, PARAM_FILE_CRS));
        CoordSys pcs = new CoordSys(text(params, PARAM_SCENE_CRS));
        boolean mapAttrs = !Boolean.FALSE.equals(params.get(IMPORT_PARAM_MAP_ATTRS));
        CEObjectAttributeMap am = model.getAttributeMap();

        // read and project every polyline first, so that a fault in the file leaves the model as it was
        List<String> labels = new ArrayList<>();
        List<float[]> polylines = new ArrayList<>();
        List<Boolean> closed = new ArrayList<>();
        List<Map<String, Object>> attributes = new ArrayList<>();
        monitor.beginTask("Importing " + file.getName(), 2 * lines.size());
        int lineNo = 0;
        for (String line : lines) {
            lineNo++;
            monitor.worked(1);
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] fields = line.split("\t");
            List<double[]> points = new ArrayList<>();
            Map<String, Object> attrs = new LinkedHashMap<>();
            for (int f = 1; f < fields.length; f++) {
                int eq = fields[f].indexOf('=');
                if (eq >= 0) {
                    attrs.put(unescape(fields[f].substring(0, eq)), value(fields[f].substring(eq + 1), file, lineNo));
                    continue;
                }
                String[] xyz = fields[f].trim().split("\\s+");
                if (xyz.length != 3)
                    throw new IOException(file + ":" + lineNo + ": a point needs x y z: '" + fields[f] + "'");
                try {
                    points.add(new double[] { Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]) });
                } catch (NumberFormatException e) {
                    throw new IOException(file + ":" + lineNo + ": not a number in '" + fields[f] + "'");
                }
            }
            double[] coordinates = new double[2 * points.size()];
            double[] heights = new double[points.size()];
            for (int i = 0; i < points.size(); i++) {
                coordinates[2 * i] = points.get(i)[0];
                coordinates[2 * i + 1] = -points.get(i)[2];
                heights[i] = points.get(i)[1];
            }
            float[] render = toRender(coordinates, heights, model.getOrigin(), fileCs, pcs);
            labels.add(fields[0].isEmpty() ? "Street" : fields[0]);
            polylines.add(render);
            closed.add(render.length / 3 < points.size() && render.length / 3 >= 3);
            attributes.add(mapAttrs ? attrs : Map.of());
        }

        CEStreetLayer layer = new CEStreetLayer();
        layer.setLabel(file.getName().replaceFirst("\\.[^.]*$", ""));
        List<CEStreetSegment> streets = new ArrayList<>();
        try {
            model.preventRelocate();
            model.addLayer(layer);
            for (int p = 0; p < polylines.size(); p++) {
                float[] render = polylines.get(p);
                List<CEStreetNode> nodes = new ArrayList<>();
                for (int i = 0; i < render.length / 3; i++)
                    nodes.add(GraphOperations.createNode(model, render, 3 * i, "Node"));
                if (closed.get(p))
                    nodes.add(nodes.get(0));
                for (int i = 0; i + 1 < nodes.size(); i++) {
                    CEStreetSegment seg = GraphOperations.createSegmentAndAddRoadType(model, nodes.get(i), nodes.get(i + 1), labels.get(p));
                    attributes.get(p).forEach((k, v) -> put(am, seg, k, v));
                    streets.add(seg);
                }
            }
            Collection<CEStreetSegment> result = graphCleanup(streets, layer, model, monitor, params);
            layer.modify(result, null, false);
        } finally {
            model.allowRelocate(true);
            monitor.done();
        }
        return layer;
    }

    private static String text(IImportParams params, String key) {
        Object v = params.get(key);
        return v == null || v.toString().isBlank() ? DEFAULT_CRS : v.toString().trim();
    }

    private static void put(CEObjectAttributeMap am, CEStreetSegment seg, String key, Object v) {
        if (v instanceof Double)
            am.putNoUpdate(seg, key, (Double) v);
        else if (v instanceof Boolean)
            am.putNoUpdate(seg, key, (Boolean) v);
        else
            am.putNoUpdate(seg, key, (String) v);
    }

    /** A value as written by the export: "text", true/false, or a number. */
    private static Object value(String s, File file, int lineNo) throws IOException {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            return unescape(s.substring(1, s.length() - 1));
        if (s.equals("true") || s.equals("false"))
            return Boolean.valueOf(s);
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            throw new IOException(file + ":" + lineNo + ": not a value: '" + s + "'");
        }
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n == 'e' ? '=' : n);
            } else
                b.append(c);
        }
        return b.toString();
    }
}
