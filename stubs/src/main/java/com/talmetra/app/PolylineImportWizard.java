// Stands in for the host application's import wizard of polyline text files; not part of the plug-in. It
// is the application's part only: the options on the import page and the run of PolylineImporter; the
// Generate Bridges, Simplify Graph and Cleanup Graph pages come from CELayerImportWizardWithCleanup.
package com.talmetra.app;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.wizard.WizardPage;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.algos.GraphCleanupAttributes;
import com.talmetra.cestreet.wizards.CEAbstractLayerImporterWithCleanup;
import com.talmetra.cestreet.wizards.CELayerImportWizardWithCleanup;
import com.talmetra.ceui.wizards.CEImportParams;

/** File > Import > Polyline text file: reads the file into a new street layer of the current model. */
public class PolylineImportWizard extends CELayerImportWizardWithCleanup<CEImportParams> {
    public static final String RUN_BRIDGES = "Run Generate Bridges Tool after Import";
    public static final String RUN_SIMPLIFY = "Run Simplify Graph Tool after Import";
    public static final String RUN_CLEANUP = "Run Graph Cleanup Tool after Import";

    private CEStreetLayer layer;

    public PolylineImportWizard() {
        // cleanup defaults: merge nodes closer than 1 m horizontally and 1 m vertically
        super(PolylineImporter.EXTENSION, new GraphCleanupAttributes(false, false, 0, GraphCleanupAttributes.DEFAULT_SNAPPING_V_DIST, true, 1, 1, false), CEImportParams.class,
                "Merges the nodes of the imported polylines that lie within the merge distance.");
        setWindowTitle("Import Polyline Text File");
        addImportOption(PolylineImporter.PARAM_FILE_CRS, "File coordinate system", PolylineImporter.DEFAULT_CRS);
        addImportOption(PolylineImporter.PARAM_SCENE_CRS, "Scene coordinate system", PolylineImporter.DEFAULT_CRS);
        addImportOption(CEAbstractLayerImporterWithCleanup.IMPORT_PARAM_MAP_ATTRS, "Map the file's attributes", true);
        addImportOption(RUN_BRIDGES, RUN_BRIDGES, false);
        addImportOption(RUN_SIMPLIFY, RUN_SIMPLIFY, false);
        addImportOption(RUN_CLEANUP, RUN_CLEANUP, true);
    }

    /** The layer of the last import. */
    public CEStreetLayer getLayer() {
        return layer;
    }

    @Override
    protected boolean showHeightPage() {
        return Boolean.TRUE.equals(getImportOption(RUN_BRIDGES));
    }

    @Override
    protected boolean showCurvePage() {
        return Boolean.TRUE.equals(getImportOption(RUN_SIMPLIFY));
    }

    @Override
    protected boolean showCleanupPage() {
        return Boolean.TRUE.equals(getImportOption(RUN_CLEANUP));
    }

    @Override
    protected boolean doImport(Object importer, CEImportParams params) {
        params.put("Generate Bridges Attributes", heightAttr);
        params.put("Simplify Graph Attributes", curvesAttr);
        params.put("Cleanup Attributes", cleanupAttrs);
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        try {
            getContainer().run(false, false, monitor -> {
                try {
                    layer = ((PolylineImporter) importer).importFile(model, params, monitor);
                } catch (Exception e) {
                    throw new InvocationTargetException(e);
                }
            });
            return true;
        } catch (InvocationTargetException | InterruptedException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if (getContainer().getCurrentPage() instanceof WizardPage page)
                page.setErrorMessage(String.valueOf(cause.getMessage()));
            return false;
        }
    }
}
