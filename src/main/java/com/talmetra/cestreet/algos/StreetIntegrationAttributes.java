/*
 * Holds the user-set parameters of the street integration analysis and keeps the wizard page in
 * step with the chosen mode. The mode is read and written through an annotated getter and setter.
 * Each change re-enables the width fields and rebuilds the dialog message. That message is an
 * information text. In the two modes that write to shapes or layers, a warning replaces it when
 * the current selection would lose rule files, start rules or streetWidth layer attributes.
 */
package com.talmetra.cestreet.algos;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.command.ReevaluateShapeAttributesCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.corebounce.caf.AdaptableField;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardDialog;

public class StreetIntegrationAttributes extends CEAbstractAlgoAttributes {

    private static final String F_MODE = "Mode";
    private static final String F_DEPTH = "Depth of local integration";

    private static final String F_STREET_WIDTH_MIN = "Street lanes min";
    private static final String F_STREET_WIDTH_MAX = "Street lanes max";
    private static final String F_SIDEWALK_WIDTH_MIN = "Sidewalk width min";
    private static final String F_SIDEWALK_WIDTH_MAX = "Sidewalk width max";

    /**
     * Three run modes; toString returns the label, which is the text shown for each choice.
     */
    public static enum Mode {
        A("Calculate analysis only (as object attribute)"),
        B("Visualize analysis (assign rule)"),
        C("Set street width (based on integration)");

        private String label;

        private Mode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    };

    /**
     * Has no annotation of its own; the getMode and setMode pair exposes it under F_MODE. Defaults
     * to the visualize mode.
     */
    public Mode mode = Mode.B;

    @AdaptableField(name=F_DEPTH, tooltip="Number of 90 degree turns to be taken into account to compute the local integration value.", prefix="01", min=1, max=9)
    public int depth = 3;

    /**
     * These lane limits and the sidewalk limits below can only be edited in the street width mode,
     * which updateButtons enforces.
     */
    @AdaptableField(name=F_STREET_WIDTH_MIN, tooltip="Minimum number of lanes.", prefix="02", min=1, max=20)
    public int STREET_LANES_MIN = 1;

    @AdaptableField(name=F_STREET_WIDTH_MAX, tooltip="Maximum number of lanes", prefix="03", min=1, max=20)
    public int STREET_LANES_MAX = 6;

    @AdaptableField(name=F_SIDEWALK_WIDTH_MIN, tooltip="Minimum number of lanes.", prefix="04" , min=0, max=20)
    public float SIDEWALK_WIDTH_MIN = 2f;

    @AdaptableField(name=F_SIDEWALK_WIDTH_MAX, tooltip="Maximum number of lanes", prefix="05", min=0, max=20)
    public float SIDEWALK_WIDTH_MAX = 5f;

    public boolean doGlobalIntegration = true;

    public StreetIntegrationAttributes() {
    }

    @AdaptableField(name=F_MODE , tooltip="Analysis only, visualization using a rule file or auto-mapping to street width.", prefix="00")
    public Mode getMode() {
        return mode;
    }

    /**
     * The field is assigned first because updateButtons and updateMessage both read it.
     */
    @AdaptableField(name=F_MODE)
    public void setMode(Mode mode) {
        this.mode = mode;
        updateButtons();
        updateMessage();
    }

    /* (non-Javadoc)
     * @see com.talmetra.cemodel.CEAbstractAlgoAttributes#setWizardDialog(org.eclipse.jface.wizard.WizardDialog)
     */
    @Override
    public void setWizardDialog(WizardDialog dialog) {
        // updateMessage does nothing while dialog is null, so it runs after the superclass call
        // has handed the dialog over.
        super.setWizardDialog(dialog);
        updateMessage();
    }

    /**
     * Finds the four width fields by their annotation names and enables them only in the street
     * width mode; the other two modes disable them.
     */
    private void updateButtons() {
        setEnabled(F_STREET_WIDTH_MIN, mode == Mode.C);
        setEnabled(F_STREET_WIDTH_MAX, mode == Mode.C);
        setEnabled(F_SIDEWALK_WIDTH_MIN, mode == Mode.C);
        setEnabled(F_SIDEWALK_WIDTH_MAX, mode == Mode.C);
    }

    private void updateMessage() {
        if(dialog == null)
            return;

        try {
            // The three attribute names are filled into the localized text, and the sentence for
            // the current mode is appended after it.
            String s = I18N.FOR_EACH_STREET_THREE_INTEGRATION_CENTRALITY_ANALYSIS_VALUES_ARE_COMPUTED_AND_STORED_AS_OBJECT_ATTRIBUTE_STREETINTEGRATION_F_INTEGRATION_GLOBAL_STREETINTEGRATION_F_INTEGRATION_LOCAL_AND_STREETINTEGRATION_F_INBETWEEN_CENTRALITY.value("integrationGlobal", "integrationLocal", "inbetweenCentrality");
            switch(mode) {
            case B:
                s += I18N.THE_RESULT_IS_VISUALIZED_USING_A_CGA_RULE.value();
                break;
            case C:
                s += I18N.THE_RESULTING_LOCAL_INTEGRATION_VALUE_IS_MAPPED_TO_STREET_WIDTH_USING_FUNCTION_CODE_IN_THE_STREET_LAYER_CUSTOMIZED_MAPPINGS_CAN_BE_MANUALLY_CREATED_THEREIN.value();
                break;
                default:
                    break;
            }
            // Shown as information first; in the visualize and street width modes the call below
            // may overwrite it with a warning.
            dialog.setMessage(s, IMessageProvider.INFORMATION);

            if(mode == Mode.B || mode == Mode.C)
                updateAttrWarningMessage();

        }
        catch(Exception e) {
        }
    }

    private void updateAttrWarningMessage() {
        assert mode == Mode.B || mode == Mode.C;

        if(dialog == null)
            return;

        String s = null;

        // Only graph edges from the current model's selection are checked; every other selected
        // object is filtered out.
        List<CEGraphEdge<CEGraphNode>> tmp = new ArrayList<CEGraphEdge<CEGraphNode>>();
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        CEModelUtilities.filterObjects(model.getSelectionProvider().getSelectedObjectsSet(), CEGraphEdge.class, tmp);

        if(mode == Mode.B)
            s = checkB(tmp, model);
        else if(mode == Mode.C)
            s = checkC(tmp);

        // A null result means nothing would be lost, so the information message stays.
        if(s == null)
            return;

        dialog.setMessage(s, IMessageProvider.WARNING);
    }

    /**
     * Collects the derivables of every selected edge and of the nodes those edges touch. It then
     * counts those with a non-empty rule file other than StreetIntegration.S_RULE, and those with
     * a non-empty start rule that differs from their shape type. Returns null when both counts are
     * zero. For example, 2 rule files and 1 start rule give the warning text followed by "(2", the
     * plural rule-file text, " and 1", the singular start-rule text, and ")".
     */
    private static String checkB(List<CEGraphEdge<CEGraphNode>> edges, CEModel model) {
        List<IDerivable> derivables = new ArrayList<IDerivable>();
        for(CEGraphEdge<CEGraphNode> edge : edges) {
            CollectionUtilities.addAll(derivables, edge.getDerivables(false));
        }
        for(CEGraphNode node : GraphUtilities.getNodes(edges)) {
            CollectionUtilities.addAll(derivables, node.getDerivables(false));
        }

        CEObjectAttributeMap attrMap = model.getAttributeMap();

        int nFiles = 0;
        int nStartRules = 0;
        for(IDerivable d : derivables) {
            String rules = d.getRuleBase();
            if(!rules.equals("") && !rules.equals(StreetIntegration.S_RULE)) {
                nFiles++;
            }
            String startRule = d.getStartRule();
            if(!startRule.equals("") && !startRule.equals(ReevaluateShapeAttributesCommand.getShapeType(d, attrMap))) {
                nStartRules++;
            }
        }

        if(nFiles == 0 && nStartRules == 0)
            return null;

        String msg = I18N.NOTE_THAT_EXISTING_ATTRIBUTES_OF_THE_SHAPES_OF_THE_SELECTED_STREETS_ARE_OVERRIDDEN_AND_GET_LOST.value();
        msg += " (";
        if(nFiles > 0)
            msg += nFiles + (nFiles > 1 ? I18N.RULE_FILES.value() : I18N.RULE_FILE.value());
        if(nStartRules > 0) {
            if(nFiles > 0)
                msg += " and ";
            msg += nStartRules + (nStartRules > 1 ? I18N.START_RULES.value() : I18N.START_RULE.value());
        }
        msg += ")";
        return msg;
    }

    /**
     * Returns the warning as soon as any layer of the selected edges already has a streetWidth
     * function instance. Layers are de-duplicated by identity, so each one is queried once.
     * Returns null when no layer has one, or when no edges are selected.
     */
    private static String checkC(List<CEGraphEdge<CEGraphNode>> edges) {

        Set<CELayer> layers = new IdentityHashSet<CELayer>();
        for(CEGraphEdge<CEGraphNode> edge : edges) {
            layers.add(edge.getLayer());
        }

        for(CELayer layer : layers) {
            if(StreetIntegration.getFunctionInstance("streetWidth", layer) != null) {
                return I18N.EXISTING_STREETWIDTH_LAYER_ATTRIBUTES_ARE_RE_DEFINED_THIS_COULD_AFFECT_OTHER_OBJECTS.value();
            }
        }

        return null;
    }
}
