/*
 * Runs graph cleanup on the street segments of one layer and commits the result as a model
 * operation. All the work is delegated to a shared GraphCleanupState. The calls must come in
 * order: init, loadParams, run, then finish, which commits through the operation manager.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.StreetUtilities;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.operations.OperationManager;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Algorithm that cleans up a graph
 */
public class GraphCleanupAlgorithm implements ICEAlgorithm<GraphCleanupAttributes>  {

	GraphCleanupState gc;
	private GraphCleanupAttributes attr;
	
	public void init(CEModel model) {
		gc = new GraphCleanupState();
		gc.model = model;
	}

	public void dispose() {
	}

	@Override
	public void loadParams(Collection<?> filteredSources, GraphCleanupAttributes attr) {
		// init must already have supplied the model.
		assert gc.model != null;
		Set<Object> sources = StreetUtilities.promoteDerivablesToSources(filteredSources);
		this.attr = attr;
		gc.sourceSegments = new IdentityHashSet<>();
		// The segments from the sources are collected into sourceSegments. The returned layer is
		// null when no single street layer is found.
		gc.layer = (CEStreetLayer) CEModelUtilities.filterObjectsOneLayer(sources, CEStreetSegment.class, gc.sourceSegments);
		// Without a layer, the layer edges and attribute map stay unset.
		if (gc.layer == null) {
			return;
		}
								
		gc.layerEdges = gc.layer.getEdges();
		gc.am = gc.model.getAttributeMap();
	}

	public void run(IProgressMonitor mon) throws InvocationTargetException, InterruptedException {
		gc.runSetParams(mon, attr);
	}

	public void finish() {
		assert gc.model != null;
		// The attributes are passed so the committed state reflects the parameters used.
		AlgorithmOperations.AlgorithmState algorithmState = gc.getAlgorithmState(attr);
		AlgorithmOperations.execute(OperationManager.OP.COMMIT, gc.model, algorithmState, getName());
	}

	@Override
	public String getName() {
		return "Cleanup Graph";
	}

	public AlgorithmOperations.AlgorithmState getAlgorithmState() {
		return gc.getAlgorithmState();
	}

}
