package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetSegment;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * 
 * Version of graph cleanup that works without the model.
 * 
 * This leads to objects not being moved to bookkeeping layers, but otherwise
 * the operation is identical.
 * 
 * This Algorithm does not implement ICEAlgorithm, since it loses information
 * about the model object. Use the NoModel methods specific to this algorithm.
 * 
 * If used with a model it is equivalent to GraphCleanupAlgorithm (but will lead
 * to different behavior of e.g. destroying objects)
 */
public class GraphCleanupNoModel {

	GraphCleanupAttributes attr;
	/**
	 * The state is built here, so the model may be set later or never.
	 */
	GraphCleanupState gc = new GraphCleanupState();

	public GraphCleanupNoModel(CEModel model) {
		setModel(model);
	}

	public GraphCleanupNoModel() {
	}

	public void setModel(CEModel model) {
		this.gc.model = model;
	}

	/**
	 * Loads only edges. Nodes are added by this algorithm as needed.
	 * 
	 * Other algorithm attributes as provided are not tracked (changes to them
	 * are the responsibility of the caller).
	 * 
	 * An edge layer must be provided.
	 * 
	 * @param am attribute map
	 */
	public void loadParamsNonModelEdges(Collection<?> filteredSources, GraphCleanupAttributes attr, CEStreetLayer layer, CEObjectAttributeMap am) {
		// The given attribute map is used instead of the model's, so changes land in the caller's
		// map.
		gc.am = am;

		this.attr = attr;
		
		gc.layer = layer;

		gc.sourceSegments = new IdentityHashSet<>();
		for (final Object obj : filteredSources) {
			if (obj instanceof CEStreetSegment) {
				gc.sourceSegments.add((CEStreetSegment) obj);
			}
		}
		// Only the given segments count as the layer's edges, so the cleanup never reaches other
		// edges of the layer.
		gc.layerEdges = gc.sourceSegments;
	}

	public void run(IProgressMonitor mon) throws InvocationTargetException, InterruptedException {
		gc.runSetParams(mon, attr);
	}

	public AlgorithmOperations.AlgorithmState getAlgorithmState() {
		return gc.getAlgorithmState();
	}

	/**
	 * Both newSegments and newAttributes must be non-null, they will be updated by the algo.
	 * newSegments collection must allow for modification, typically a LinkedList or LinkedHashSet 
	 */
	public void commit(Collection<CEStreetSegment> newSegments, CEObjectAttributeMap newAttributes) {
		// Removals are applied before additions, so a segment both removed and created stays
		// present.
		CollectionUtilities.removeAll(newSegments, gc.result.getRemovedSegments());
		CollectionUtilities.addAll(newSegments, gc.result.getCreatedSegments());
		
		// Added attributes are copied before removed ones are taken out, so removals win.
		gc.getAddedAttributes().copyInto(newAttributes);
		gc.getRemovedAttributes().removeFrom(newAttributes);
	}

}
