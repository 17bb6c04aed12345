/*
 * Grows a street graph on one street layer and commits the result as an undoable operation.
 * loadParams picks the target layer and seed nodes from the objects, prepares the developer and
 * the three street patterns, and may seed a quarter subdivision. run then asks the developer for
 * streets, using the main or side pattern, until the requested count or a try limit is reached,
 * and can follow with street integration. finish diffs the developer's segments against the layer,
 * builds the algorithm state and commits it through execute, which also builds a graph cleanup
 * state once and replays it on redo and undo. The selectionChanged flag links selection events to
 * when the quarter subdivision is reseeded.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.cestreet.Activator;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.StreetUtilities;
import com.talmetra.cestreet.command.BrushAttributes;
import com.talmetra.cestreet.command.BrushCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public final class StreetCreator implements
        ICEAlgorithm<StreetCreatorAttributes>, ISelectionChangedListener {

    private final static Log log = Activator.getDefault().log;

    /**
     * Set by loadParams from the parameters and read by run and finish, so loadParams must run
     * before either of them.
     */
    private StreetCreatorAttributes.BasicGroup ATTR;
    private StreetCreatorAttributes.StreetGroup STREET;

    /**
     * Instantiated reflectively in init, so it needs an accessible no-argument constructor.
     */
    private Class<? extends StreetDeveloper> developerCls =
            StreetDeveloper.class;

    private CEModel model;
    private CEStreetLayer graphLayer;
    /**
     * True when the layer has a different number of nodes than were picked out of the objects,
     * meaning growth starts from part of an existing graph.
     */
    private boolean selectionGrowth;
    private StreetDeveloper developer;
    private OrganicStreetPattern organicPattern;
    private RasterStreetPattern rasterPattern;
    private RadialStreetPattern radialPattern;
    /**
     * Set by the selection listener and by init, cleared at the end of finish; while true,
     * loadParams discards the developer's quarter subdivision and reseeds it.
     */
    private boolean selectionChanged;

    /**
     * Created by run only when street integration is enabled; finish appends it to the state and
     * clears it.
     */
    private StreetIntegration integration;

    public StreetCreator() {

    }

    public StreetCreator(Class<? extends StreetDeveloper> developerCls) {
        this.developerCls = developerCls;
    }

    /**
     * Resets all per-model state and registers as a selection listener; any failure, such as a
     * developer class that cannot be instantiated, is logged with severeNoDialog and leaves the
     * remaining fields unset.
     */
    public void init(CEModel model) {
	try {
	    this.model = model;
	    this.graphLayer = null;
	    this.selectionGrowth = false;
	    this.developer = developerCls.newInstance();
	    this.organicPattern = new OrganicStreetPattern();
	    this.rasterPattern = new RasterStreetPattern();
	    this.radialPattern = new RadialStreetPattern();
	    // Starts true so the first loadParams after init seeds a fresh quarter subdivision.
	    this.selectionChanged = true;
	    model.getSelectionProvider().addSelectionChangedListener(this);
	} catch (Throwable e) {
	    log.severeNoDialog(e);
	}
    }

    public void dispose() {
	// Requires a prior init, since it dereferences model.
	model.getSelectionProvider().removeSelectionChangedListener(this);
    }

    @Override
    public void loadParams(Collection<?> objects,
            StreetCreatorAttributes params) {

        objects = StreetUtilities.promoteDerivablesToSources(objects);

	// A disposed model triggers a full re-init against the current model, which also re-registers
	// this listener there.
	if (model.isDisposed())
	    init(CEModelProvider.getDefault().getCurrentModel());

        ATTR = params.basicGroup;
        STREET = params.streetGroup;

	Set<CEStreetNode> filteredNodes = new TreeSet<CEStreetNode>();
	// Nodes are preferred; only if no node layer is found are segments tried, with their endpoints
	// becoming the seed nodes, so two selected segments sharing one node give three nodes.
	graphLayer = (CEStreetLayer) CEModelUtilities.filterObjectsOneLayer(
                objects, CEStreetNode.class, filteredNodes);
	if (graphLayer == null) {
	    TreeSet<CEStreetSegment> filteredEdges = new TreeSet<CEStreetSegment>();
	    graphLayer = (CEStreetLayer) CEModelUtilities.filterObjectsOneLayer(
                    objects, CEStreetSegment.class, filteredEdges);
	    if (graphLayer != null) {
                for (CEStreetSegment edge : filteredEdges) {
                    filteredNodes.add(edge.getNode0());
                    filteredNodes.add(edge.getNode1());
                }
            }
	}

	// fall back to a selected street layer
	if (graphLayer == null)
	    for (Object selObj : objects) {
		// With several street layers among the objects, the last one wins.
		if (selObj instanceof CEStreetLayer) {
		    graphLayer = (CEStreetLayer) selObj;
		}
            }

	selectionGrowth = false;
	// No layer found means growing into a new empty layer, with selectionGrowth false; with 40
	// nodes in the layer and 5 seed nodes it becomes true, and seeding all 40 leaves it false.
	if (graphLayer == null) {
	    graphLayer = new CEStreetLayer();
	} else {
	    selectionGrowth = graphLayer.getNodes().size() != filteredNodes.size();
	}

	if (selectionChanged)
	    developer.quarterSubdiv = null;

	// The developer receives an identity set of the layer's edges and a node-to-segment map built
	// from them.
	IdentityHashSet<CEStreetSegment> edges = new IdentityHashSet<CEStreetSegment>(graphLayer.getEdges());
	Map<CEStreetNode, List<CEStreetSegment>> node2seg =
                GraphUtilities.createGraphContext(graphLayer.getEdges()).
                _getNode2Seg();
	developer.prepare(graphLayer, edges, node2seg, model, filteredNodes, params,
		selectionChanged || filteredNodes.isEmpty());
        organicPattern.setParams(params, model.getOrigin());
        rasterPattern.setParams(params, model.getOrigin());
        radialPattern.setParams(params, model.getOrigin());

	// Every segment around every seed node starts a candidate; the candidate with the most
	// subdivision nodes is kept, ties keep the earlier one, and the outside subdivision is used
	// only when no candidate was produced.
	if (selectionGrowth && selectionChanged) {
	    // start from the quarter subdivision with the most nodes
	    for (CEStreetNode node : filteredNodes) {
		List<CEStreetSegment> seg_list = developer.node2seg.get(node);
		if (seg_list == null)
		    continue;

		for (CEStreetSegment edge : seg_list) {
		    QuarterSubdivision qtmp =
                            developer.startQuarterSubdiv(edge);
		    if (developer.quarterSubdiv != null && qtmp != null &&
                            developer.quarterSubdiv.listSubdivNodes.size() <
                            qtmp.listSubdivNodes.size()) {
                        developer.quarterSubdiv = qtmp;
                    }
		    if (developer.quarterSubdiv == null)
			developer.quarterSubdiv = qtmp;
		}
	    }

	    if (developer.quarterSubdiv == null) {
		developer.quarterSubdiv =
                        developer.startOutsideQuarterSubdiv();
            }

	    return;
	}
    }

    public void run(IProgressMonitor monitor) {

	// graphLayer is null only if loadParams never ran.
	if (graphLayer == null)
	    return;

	// Both calls return the previous setting, which the finally block restores after growth runs
	// with no default node type and cul-de-sacs disabled.
	String defNodeType = model.setDefaultNodeType(null);

	boolean isCulDeSacLayer = graphLayer.setAllowCulDeSac(false);

	try {
	    // Paired with allowRelocate(false) in finally, so the guard is lifted even on error.
	    model.preventRelocate();

	    graphLayer.captureAttributes();

	    monitor.beginTask(I18N.CREATING_STREET_GRAPH_.value(), 
                    ATTR.NUM_STREETS);

	    // Tries cap the loop at ten times the requested count: for 5 streets, develop runs at most
	    // 49 times, because the break fires when trys reaches 50.
	    int new_streets = 0;
	    int trys = 0;
            
	    while (new_streets < ATTR.NUM_STREETS) {
		trys++;
		if (trys >= ATTR.NUM_STREETS * 10)
		    break;

		StreetPattern sPattern = null;
		// The main pattern applies while no quarter subdivision is active, the side pattern inside
		// one.
		if (developer.quarterSubdiv == null) {
                    switch (ATTR.MAIN_STREET_PATTERN) {
                        case ORGANIC:
                            sPattern = organicPattern;
                            break;
                        case RASTER:
                            sPattern = rasterPattern;
                            break;
                        case RADIAL:
                            sPattern = radialPattern;
                	    break;
                    }
		} else {
                    switch(ATTR.SIDE_STREET_PATTERN) {
                        case ORGANIC:
                            sPattern = organicPattern;
                            break;
                        case RASTER:
                            sPattern = rasterPattern;
                            break;
                        case RADIAL:
                            sPattern = radialPattern;
                            break;
		    }
		}
		// An enum value not covered by the switch leaves no pattern and stops growth.
		if (sPattern == null)
		    break;

		developer.setPattern(sPattern);

		StreetDeveloper.DeveloperResult result = developer.develop();
		// Only STREET_ADDED counts toward the target; a finished subdivision randomizes the
		// pattern and, if a growth run has added nothing yet, restarts outside; FAILED stops; any
		// other result just uses up a try.
		if (result == StreetDeveloper.DeveloperResult.STREET_ADDED) {
		    new_streets++;
		    monitor.worked(1);
		} else if (result == StreetDeveloper.DeveloperResult.QUARTER_SUBDIV_END) {
		    sPattern.randomize();
		    if (new_streets == 0 && selectionGrowth)
			developer.quarterSubdiv = developer
				.startOutsideQuarterSubdiv();
		} else if (result == StreetDeveloper.DeveloperResult.FAILED) {
		    break;
		}
	    }

	    if (developer.STREET.USE_STREET_INTEGRATION) {
		StreetIntegrationAttributes params =
                        new StreetIntegrationAttributes();
		// Minimum lanes are clamped to at least 1, so a configured 0 becomes 1.
		params.STREET_LANES_MIN = Math.max(1,
			developer.STREET.INTEGRATION_MIN_LANES);
		params.STREET_LANES_MAX =
                        developer.STREET.INTEGRATION_MAX_LANES;
		params.SIDEWALK_WIDTH_MIN =
                        developer.STREET.INTEGRATION_MIN_SIDEWALK;
		params.SIDEWALK_WIDTH_MAX =
                        developer.STREET.INTEGRATION_MAX_SIDEWALK;
		params.doGlobalIntegration = false;
		params.mode = StreetIntegrationAttributes.Mode.C;

		integration = new StreetIntegration();
		integration.init(model);
		// Integration works only on the segments the developer holds, not the whole model.
		integration.loadParams(developer.getSegments(), params);
		integration.run(monitor);
	    }

	    graphLayer.patchAttributes(model.getAttributeMap());

	} catch (Throwable e) {
	    log.severe("Error while growing streets");
	    e.printStackTrace();
	} finally {
	    monitor.done();
	    graphLayer.setAllowCulDeSac(isCulDeSacLayer);
	    model.setDefaultNodeType(defNodeType);
            model.allowRelocate(false);
	}
    }

    public void finish() {

	if (graphLayer == null) {
            return;
        }

	// The flag is true when the layer is not yet in the model, which is the case for a layer
	// created by loadParams.
	AlgorithmOperations.AlgorithmState.LayerModification layerModification =
                new AlgorithmOperations.AlgorithmState.LayerModification(
                model.findLayer(graphLayer.getUUID()) == null);

	IdentityHashSet<CEStreetSegment> removedEdges = new IdentityHashSet<CEStreetSegment>();
	IdentityHashSet<CEStreetSegment> addedEdges = new IdentityHashSet<CEStreetSegment>();
	IdentityHashSet<CEStreetNode> removedNodes = new IdentityHashSet<CEStreetNode>();
	IdentityHashSet<CEStreetNode> addedNodes = new IdentityHashSet<CEStreetNode>();
	getDeltas(removedEdges, addedEdges, removedNodes, addedNodes);

	layerModification.addRemovedObjects(removedEdges);
	layerModification.addAddedObjects(addedEdges);

	final AlgorithmOperations.AlgorithmState state = new AlgorithmOperations.AlgorithmState(model);
	state.getLayerModifications().put(graphLayer, layerModification);

	// Attributes for added and removed objects are both read from the developer's attribute map.
	CEObjectAttributeMap added = new CEObjectAttributeMap();
	CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(addedEdges,
		developer.getAttributeMap(), added);
	CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(addedNodes,
		developer.getAttributeMap(), added);

	CEObjectAttributeMap removed = new CEObjectAttributeMap();
	CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(removedEdges,
		developer.getAttributeMap(), removed);
	CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(removedNodes,
		developer.getAttributeMap(), removed);

	state.setAttributeMaps(added, removed, false, new ArrayList());

	// need to override brush param changes!
	BrushAttributes brushParams = BrushCommand.getAttributes(model);
	// The current subdivision type and shape mode are saved so the commit can run with the street
	// group's block settings (FORCE_ON when block shape creation is enabled, else FORCE_OFF) and
	// the user's values can be put back afterwards.
	SubdivisionAttributes.SubdivisionType tmpSubdivType = brushParams.blockGenerationGroup.subdivisionType;
	CEStreetLayer.ShapeCreationMode tmpShapeCreationMode = graphLayer.getForceBlockShapeCreationMode();
	brushParams.blockGenerationGroup.subdivisionType = STREET.BLOCK_SUBDIVISION
		.subdivisionType();
	graphLayer
		.setForceBlockShapeCreationMode(STREET.BLOCK_SUBDIVISION
			.blockShapeCreationEnabled() ? CEStreetLayer.ShapeCreationMode.FORCE_ON
			: CEStreetLayer.ShapeCreationMode.FORCE_OFF);
	BrushCommand.storeAttributes(model, brushParams);

	// Integration state exists only when this run used street integration; it is appended once.
	if (integration != null) {
            integration.finishAppendToState(state);
            // Cleared so a later finish cannot append the same integration state again.
            integration = null;
        }

	// A fresh holder per commit, shared by DO, REDO and UNDO so the cleanup state is built once
	// and replayed.
	AlgorithmStateReference oneTimeState = new AlgorithmStateReference();
	execute(OperationManager.OP.COMMIT, model, state, getName(), this, oneTimeState);

	// restore brush params
	brushParams.blockGenerationGroup.subdivisionType = tmpSubdivType;
	graphLayer.setForceBlockShapeCreationMode(tmpShapeCreationMode);
	BrushCommand.storeAttributes(model, brushParams);

	// Cleared so the next loadParams keeps the current quarter subdivision unless the selection
	// changes again.
	selectionChanged = false;
    }

    public static void execute(OperationManager.OP op, CEModel model, AlgorithmOperations.AlgorithmState state, String name, StreetCreator creator, AlgorithmStateReference oneTimeState) {
	switch (op) {
	case COMMIT:
	    OperationManager.execute(null, name, model,
                    new Object[] { state, name, creator, oneTimeState });
	    break;
	case DO:
	    // An async state is only selected on DO; any other DO falls through to REDO.
	    if (state.isAsync()) {
		state.select();
		break;
	    }
	case REDO:
	    state.dodo();

	    // the graph cleanup state is created once and reused on redo
	    if (oneTimeState.refState == null) {
		try {
		    // Cleanup uses the creator's layer and segments as they are at the first DO or REDO.
		    GraphCleanupState cleanupState =
			    new GraphCleanupState(model,
                                    creator.graphLayer,
			    new ArrayList<CEStreetSegment>(creator.developer
				    .getSegments()));

		    GraphCleanupAttributes params =
			    new GraphCleanupAttributes(
				    false,
				    false,
				    GraphCleanupAttributes.DEFAULT_SNAPPING_H_DIST,
				    GraphCleanupAttributes.DEFAULT_SNAPPING_V_DIST,
				    false,
				    GraphCleanupAttributes.DEFAULT_MERGING_V_DIST,
				    1, true);

		    cleanupState.runSetParams(new NullProgressMonitor(),
                            params);
		    oneTimeState.refState =
                            cleanupState.getAlgorithmState();
		} catch (Throwable e) {
		    e.printStackTrace();
		}
	    }
	    // If building the cleanup state threw above, refState is still null here and only the
	    // street state is applied.
	    if (oneTimeState.refState != null)
		oneTimeState.refState.dodo();
	    break;
	case UNDO:
	    // Undo runs in reverse order: cleanup first, then the street state.
	    if (oneTimeState.refState != null)
		oneTimeState.refState.undo();
	    state.undo();
	    break;
	}
    }

    /**
     * Fills the four sets as differences: with layer edges {a,b} and developer segments {b,c},
     * removedEdges is {a} and addedEdges is {c}; removed nodes are layer nodes no segment touches,
     * added nodes are endpoints of added edges not already in the layer.
     */
    private void getDeltas(Set<CEStreetSegment> removedEdges,
            Set<CEStreetSegment> addedEdges, Set<CEStreetNode> removedNodes,
            Set<CEStreetNode> addedNodes) {

	CollectionUtilities.addAll(removedEdges, graphLayer.getEdges());
	CollectionUtilities.removeAll(removedEdges, developer.getSegments());

	CollectionUtilities.addAll(addedEdges, developer.getSegments());
	CollectionUtilities.removeAll(addedEdges, graphLayer.getEdges());

	CollectionUtilities.addAll(removedNodes, graphLayer.getNodes());
	CollectionUtilities.removeAll(removedNodes,
		GraphUtilities.getNodes(developer.getSegments()));

	CollectionUtilities.addAll(addedNodes,
                GraphUtilities.getNodes(addedEdges));
	CollectionUtilities.removeAll(addedNodes, graphLayer.getNodes());
    }

    @Override
    public String getName() {
        return I18N.CREATE_STREETS.value();
    }

    public void selectionChanged(SelectionChangedEvent event) {
	selectionChanged = true;
    }

    /**
     * A mutable holder lets the static execute store the cleanup state it builds and find it again
     * on later calls.
     */
    private class AlgorithmStateReference {
	AlgorithmOperations.AlgorithmState refState = null;
    }

}
