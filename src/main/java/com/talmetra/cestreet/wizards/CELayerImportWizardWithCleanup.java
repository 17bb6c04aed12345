/*
 * Base import wizard that can add three optional post-import pages: bridge generation, graph
 * simplification and graph cleanup. Subclasses decide which pages appear through three abstract
 * predicates. getNextPage chains import, height, curve and cleanup pages in that order and skips
 * any page whose predicate is false. The curve and height attribute objects are created here,
 * while the cleanup attributes come from the caller and are shared with the cleanup page.
 */
package com.talmetra.cestreet.wizards;

import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.algos.CurveStraightGraphAttributes;
import com.talmetra.cestreet.algos.GraphCleanupAttributes;
import com.talmetra.cestreet.algos.StreetHeightFixerAttributes;
import com.talmetra.ceui.wizards.CEAlgoWizardPage;
import com.talmetra.ceui.wizards.CEImportParams;
import com.talmetra.ceui.wizards.CELayerImportWizard;

import org.eclipse.jface.wizard.IWizardPage;

public abstract class CELayerImportWizardWithCleanup<P extends CEImportParams> extends
        CELayerImportWizard<P> {

    protected final GraphCleanupAttributes cleanupAttrs;
    protected final CurveStraightGraphAttributes curvesAttr;
    protected final StreetHeightFixerAttributes heightAttr;

    protected final CEAlgoWizardPage<GraphCleanupAttributes> cleanupPage;
    protected CEAlgoWizardPage<StreetHeightFixerAttributes> heightPage;
    protected CEAlgoWizardPage<CurveStraightGraphAttributes> curvePage;

    public CELayerImportWizardWithCleanup(String layerImporterName, GraphCleanupAttributes cleanupAttributes,
            Class<P> paramsClass, String cleanupParamsDescription) {
        // The importer is looked up by name through CELayerFactory.
        super(CELayerFactory.getImporter(layerImporterName), paramsClass);
        this.curvesAttr = new CurveStraightGraphAttributes();
        this.heightAttr = new StreetHeightFixerAttributes();
        this.cleanupAttrs = cleanupAttributes;

        // The same cleanup attributes object is passed as both of the page's first two arguments,
        // and the height and curve pages do the same with their own objects.
        this.cleanupPage = new CEAlgoWizardPage<GraphCleanupAttributes>(cleanupAttributes, cleanupAttributes,
                null, I18N.CLEANUP_GRAPH.value(), null, cleanupParamsDescription);

        this.heightPage = new CEAlgoWizardPage<StreetHeightFixerAttributes>(heightAttr, heightAttr,
                I18N.GENERATE_BRIDGES_ATTRIBUTES.value());

        this.curvePage = new CEAlgoWizardPage<CurveStraightGraphAttributes>(curvesAttr, curvesAttr,
                I18N.SIMPLIFY_GRAPH_ATTRIBUTES.value());

    }

    

    /**
     * Pages are added in the same order in which getNextPage visits them.
     */
    protected void addSuplementaryImportPages() {
        addPage(this.heightPage);
        addPage(this.curvePage);
        addPage(this.cleanupPage);
    }
    

    @Override
    public final boolean canFinish() {
        // Finishing needs both a complete import page and the superclass's own check; the method
        // is final, so subclasses cannot loosen this.
        return this.importPage.isPageComplete() && super.canFinish();
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        // A null return means no further page. For example, if only showCleanupPage is true, the
        // import page leads straight to the cleanup page.
        if (page == this.importPage) {
            if (showHeightPage()) {
                return this.heightPage;
            } else if (showCurvePage()) {
                return this.curvePage;
            } else if (showCleanupPage()) {
                return this.cleanupPage;
            } else {
                return null;
            }
        } else if (page == this.heightPage) {
            if (showCurvePage()) {
                return this.curvePage;
            } else if (showCleanupPage()) {
                return this.cleanupPage;
            } else {
                return null;
            }
        } else if (page == this.curvePage) {
            if (showCleanupPage()) {
                return this.cleanupPage;
            } else {
                return null;
            }
        } else {
            // The cleanup page is always last, and any page outside this chain has no successor.
            return null;
        }
    }

    
    protected abstract boolean showCleanupPage();
    protected abstract boolean showHeightPage();
    protected abstract boolean showCurvePage();

    
}
