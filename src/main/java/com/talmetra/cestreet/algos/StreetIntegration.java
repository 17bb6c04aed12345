package com.talmetra.cestreet.algos;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.StreetUtilities;
import com.talmetra.cestreet.command.ReevaluateShapeAttributesCommand;
import com.talmetra.ceui.inspectors.SourceChooser;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.text.cga.CGAChangeCollection;
import com.talmetra.text.cga.CGARefactoringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.operations.OperationManager;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Computes global/local integration and in-between centrality of street graph segments.
 */
@SuppressWarnings("unchecked")
public class StreetIntegration implements ICEAlgorithm< StreetIntegrationAttributes > {
	public static final String 	F_INTEGRATION_GLOBAL 	= "integrationGlobal";
	public static final String 	F_INTEGRATION_LOCAL 	= "integrationLocal";
	public static final String 	F_INBETWEEN_CENTRALITY 	= "inbetweenCentrality";
	public static final String	S_RULE 					= "/ce.lib/" + CEFolder.RULES + '/' + "Graph Analysis Visualization.cga";

	public void init(CEModel model) {
		this.model = model;
	}
	
	/**
	 * Load selection while filtering out the underlying data.
	 */
	public void loadParams(Collection<?> selected, StreetIntegrationAttributes parameters) {
		this.attr = parameters;
		
		// derive all segments (including those from underlying streets)
		selected = StreetUtilities.promoteDerivablesToSources(selected);
		
		// filter selected graph segments
		List<CEGraphEdge> unfilteredSelectedEdges = new ArrayList<CEGraphEdge>();
		CEModelUtilities.filterObjects(selected, CEGraphEdge.class, unfilteredSelectedEdges);
		
		// filter affected graph segments and layers
		Set<CEGraphEdge> affectedEdges = new IdentityHashSet<CEGraphEdge>();
		Set<CEGraphLayer> affectedLayers = new IdentityHashSet<CEGraphLayer>();
		for(CEGraphEdge edge : unfilteredSelectedEdges) {
			if(edge.getLayer() != null)
				affectedLayers.add(edge.getLayer());
			else
				affectedEdges.add(edge);
		}
		
		// build connection context
		Map<CEGraphNode, List<CEGraphEdge>> node2edges = new IdentityHashMap<CEGraphNode, List<CEGraphEdge>>(GraphUtilities.createGraphContext(affectedEdges)._getNode2Seg());
		for(CEGraphLayer layer : affectedLayers) {
			node2edges.putAll(layer.getGraphContext()._getNode2Seg());
		}
		
		// build final edge set
		Set<CEGraphEdge> edges = new IdentityHashSet<CEGraphEdge>(affectedEdges);
		for(CEGraphLayer layer : affectedLayers)
			CollectionUtilities.addAll(edges, layer.getEdges());
		
		// init data structures
		edge2edge = new IndexAndCosts[edges.size()][];
		this.edges = new CEGraphEdge[edges.size()];
		
		// create edge array where unfilteredSelectedEdges come first
		unfilteredSelectedEdges.toArray(this.edges);
		// This set holds the edges that were pulled in through layers but were not selected. They
		// fill the remaining slots after the selection.
		Set<CEGraphEdge> selectedButNotAffected = new IdentityHashSet<CEGraphEdge>(edges);
		CollectionUtilities.removeAll(selectedButNotAffected, unfilteredSelectedEdges);
		this.selectionCount = unfilteredSelectedEdges.size();
		int idx = selectionCount;
		for(CEGraphEdge edge : selectedButNotAffected)
			this.edges[idx++] = edge;
		
		// build edge index map
		Map<CEGraphEdge, Integer> edge2index = new IdentityHashMap<CEGraphEdge, Integer>();
		for(int i = 0; i < this.edges.length; i++)
			edge2index.put(this.edges[i], i);
		
		// build edge2edge
		for(CEGraphEdge e1 : this.edges) {
			List<IndexAndCosts> e1Neighbors = new ArrayList<IndexAndCosts>();
			for(CEGraphNode n : e1.getNodes())
				for(CEGraphEdge e2 : node2edges.get(n))
					if(e2 != e1)
						e1Neighbors.add(new IndexAndCosts(edge2index.get(e2), (float)Math.PI - GraphUtilities.getNodeAngle(e1, e2)));
			
			edge2edge[edge2index.get(e1)] = e1Neighbors.toArray(new IndexAndCosts[0]);
		}
	}
	
	/**
	 * Run Dijkstra's algorithm.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {	
		globalSum = new double[edges.length];
		localSum = new double[edges.length];
		inBetweenCentrality = new double[edges.length];
		
		// With depth 2 the local limit is 2 * pi * 0.5 = pi, which is about two right-angle turns.
		// When global integration is off, the global search uses the same limit.
		float maxLocalDepth = attr.depth * (float)Math.PI * 0.5f;
		// With global integration on, the search stops at 5 * pi, about 15.7, instead of running
		// over the whole graph.
		float maxGlobalDepth = (!attr.doGlobalIntegration) ? maxLocalDepth : ((float)Math.PI * 5.0f);

		monitor.beginTask(I18N.COMPUTING_INTEGRATION_.value(), edges.length);
		for(int sourceIndex = 0; sourceIndex < edges.length; sourceIndex++) {		
			
			// initialize our ordering data structure for nodes which have been visited in the progress
			TreeSet<SearchEntry> order 	= new TreeSet<SearchEntry>();
			SortedIntMap visited 		= new SortedIntMap(); 
			SearchEntry source 			= new SearchEntry(sourceIndex, 0.0f, -1);
			order.add(source);
			visited.put(sourceIndex, source);
			
			while(!order.isEmpty()) {
				// take the smallest search entry
				SearchEntry currentSearchNode = order.first();
				// Popping the smallest depth first keeps this a Dijkstra search. Costs are pi
				// minus the node angle, so they are at least zero as long as getNodeAngle stays
				// within 0..pi.
				order.remove(currentSearchNode);
				
				// process all its neighbors
				for(IndexAndCosts seg : edge2edge[currentSearchNode.current]) {
					// -- calculate costs
					float costs 		= seg.costs;
					float newDepth 		= currentSearchNode.depth + costs;
					
					// -- search in visited set
					SearchEntry visitedEntry	= (SearchEntry)visited.get(seg.index);
					if(visitedEntry != null) {
						if(visitedEntry.depth <= newDepth) {
							// have visited that node before and with lower cost, ignore it
							continue;
						} else {
							// have visited that node before but with greater cost. replace the old one
							order.remove(visitedEntry);
							// The entry's depth is changed only while it is out of the TreeSet.
							// Mutating it in place would break the set's ordering, because
							// compareTo sorts by depth.
							visitedEntry.depth = newDepth;
							visitedEntry.last = currentSearchNode.current;
							order.add(visitedEntry);
							continue;
						}
					}
					
					// -- exclude nodes which are further up than specified
					if(newDepth >= maxGlobalDepth)
						continue;
					
					// -- create new entry
					SearchEntry entry = new SearchEntry(seg.index, newDepth, currentSearchNode.current);
					order.add(entry);
					visited.put(seg.index, entry);
				}
			}
			
			int visitedLocalCount = 0;
			for(SearchEntry visitedEntry : (Iterable<SearchEntry>)(Iterable<?>)visited.values()) {
				// The source itself, at depth 0, counts toward neither sum nor toward
				// visitedLocalCount.
				if(visitedEntry.current == sourceIndex)
					continue;
				
				// increase global integration 
				globalSum[sourceIndex] += visitedEntry.depth;
				
				if(visitedEntry.depth < maxLocalDepth) {
					// increase local integration
					localSum[sourceIndex] += visitedEntry.depth;
					visitedLocalCount++;
				}
			}
			
			// update in-between centrality of the current node and its ancestors
			for(SearchEntry visitedEntry : (Iterable<SearchEntry>)(Iterable<?>)visited.values()) {
				// Each visited edge adds 1 to itself and to every ancestor on its shortest-path
				// chain back to the source. The source's parent is -1, which ends the walk.
				// Example: for a chain s→a→b, s gets 3, a gets 2 and b gets 1.
				int indexCursor = visitedEntry.current;
				while(true) {
					inBetweenCentrality[indexCursor] += 1.0;
		        	if(visitedEntry.last != -1) {
		        		visitedEntry = (SearchEntry)visited.get(visitedEntry.last);
		        		indexCursor = visitedEntry.current;
					} else {
						break;
					}
		        }
			}
			
			// avoid the danger of zero divisions
			int divisor = visited.size() - 1;
			// The floor of 0.1 keeps the later 1/x in invert finite when all the reached depths
			// are 0.
			globalSum[sourceIndex] = Math.max(globalSum[sourceIndex], 0.1f);
			localSum[sourceIndex] = Math.max(localSum[sourceIndex], 0.1f);

			// normalize global/local integration
			globalSum[sourceIndex] = (divisor > 0) ? (globalSum[sourceIndex] / (divisor * divisor)) : maxGlobalDepth;
			localSum[sourceIndex] = (visitedLocalCount > 0) ? (localSum[sourceIndex] / (visitedLocalCount * visitedLocalCount)) : maxLocalDepth;
			
			monitor.worked(1);
		}
		monitor.done();
	}
	
	/**
	 * Writes integration results as attributes.
	 */
	public void finish() {
		AlgorithmOperations.AlgorithmState state = new AlgorithmOperations.AlgorithmState(model);
		state.setAttributeMaps(new CEObjectAttributeMap(), new CEObjectAttributeMap(), true, new ArrayList<Object>());
		finishAppendToState(state);
		AlgorithmOperations.execute(OperationManager.OP.COMMIT, model, state, getName());
	}

	/**
	 * Writes integration results as attributes.
	 */
	public void finishAppendToState(AlgorithmOperations.AlgorithmState state) {
		CEObjectAttributeMap attrMap = model.getAttributeMap();
		
		FinishContext context = new FinishContext(edges, selectionCount);
		
		// invert, we are normalizing distance, but want reciprocal
		invert(globalSum);
		invert(localSum);
		
		CELayer singleLayerModification = null;
		// If the state holds exactly one layer modification, that layer becomes the source for
		// edges that have no layer of their own in writeStreetWidth.
		if(state.getLayerModifications().size() == 1)
			singleLayerModification = state.getLayerModifications().keySet().iterator().next();

		// writeNormalized reads data[0], so an empty edge set must skip every writer.
		if(edges.length != 0) {
			if(attr.doGlobalIntegration)
				writeNormalized(context, globalSum, F_INTEGRATION_GLOBAL, attrMap, state.getAddedAttributes(), state.getRemovedAttributes());
			else
				writeValue(context, -1.0, F_INTEGRATION_GLOBAL, attrMap, state.getAddedAttributes(), state.getRemovedAttributes());
			writeNormalized(context, localSum, F_INTEGRATION_LOCAL, attrMap, state.getAddedAttributes(), state.getRemovedAttributes());
			writeNormalized(context, inBetweenCentrality, F_INBETWEEN_CENTRALITY, attrMap, state.getAddedAttributes(), state.getRemovedAttributes());
			
			if(attr.mode == StreetIntegrationAttributes.Mode.B) {
				assignVisualizationRule(context, attrMap, state.getAddedAttributes(), state.getRemovedAttributes());
			} else if(attr.mode == StreetIntegrationAttributes.Mode.C) {
				writeStreetWidth(context, attr, attrMap, state.getAddedAttributes(), state.getRemovedAttributes(), singleLayerModification);
			}
		}
		
		// Nodes of the selected edges are reported as updated even when no edges were written.
		state.getUpdatedObjects().addAll(context.nodes.keySet());		
	}
	
	/**
	 * Invert the array in place.
	 */
	private static void invert(double[] data) {
		for(int i = 0; i < data.length; i++)
			data[i] = 1.0 / data[i];
	}
	
	/**
	 * Normalize and write the auxiliary array as attribute for derivables.
	 */
	private static void writeNormalized(FinishContext context, double[] data, String attribute, CEObjectAttributeMap attrMap, CEObjectAttributeMap added, CEObjectAttributeMap removed) {
		// The minimum and maximum are taken over all edges, including unselected ones, but only
		// the selected prefix is written.
		double min = data[0];
		double max = data[0];
		for(int i = 1; i < data.length; i++) {
			min = Math.min(min, data[i]);
			max = Math.max(max, data[i]);
		}
		
		// normalize minimum - maximum to 0 - 1
		double delta = max - min;
		// When every value is equal, delta is 0. Each edge then gets 0.5 so that nothing is
		// divided by zero.
		if(delta > 0) {
			for(int edgeIdx = 0, edgeCount = context.edges.size(); edgeIdx < edgeCount; edgeIdx++) {
				
				double value = (data[edgeIdx] - min) / delta;
				CEGraphEdge edge = context.edges.get(edgeIdx);
				addAttr(edge, attribute, value, attrMap, added, removed);
			}
		} else {
			for(int edgeIdx = 0, edgeCount = context.edges.size(); edgeIdx < edgeCount; edgeIdx++)
				addAttr(context.edges.get(edgeIdx), attribute, 0.5, attrMap, added, removed);
		}
				
		// write to nodes by taking the maximum value
		for(Map.Entry<CEGraphNode, List<CEGraphEdge<CEGraphNode>>> entry : context.nodes.entrySet()) {
			// calculate maximum integration value of all connected edges
			float maxIntegration = 0.0f;

			// for each edge
			for(CEGraphEdge edge : entry.getValue())
				maxIntegration = Math.max(maxIntegration, (float) added.getFloatVal(edge, attribute));
			
			// take the maximum value of all connected edges as node integration value
			addAttr(entry.getKey(), attribute, maxIntegration, attrMap, added, removed);
		}
	}
	
	/**
	 * Write the singular value as attribute for derivables.
	 */
	private static void writeValue(FinishContext context, double value, String attribute, CEObjectAttributeMap attrMap, CEObjectAttributeMap added, CEObjectAttributeMap removed) {
		for(int edgeIdx = 0, edgeCount = context.edges.size(); edgeIdx < edgeCount; edgeIdx++)
			addAttr(context.edges.get(edgeIdx), attribute, value, attrMap, added, removed);
		
		// write value to nodes
		for(Map.Entry<CEGraphNode, List<CEGraphEdge<CEGraphNode>>> entry : context.nodes.entrySet())
			addAttr(entry.getKey(), attribute, value, attrMap, added, removed);
	}
	
	/**
	 * Add rule and initializer rule + attributes to derivables.
	 */
	private static void assignVisualizationRule(FinishContext context, CEObjectAttributeMap attrMap, CEObjectAttributeMap added, CEObjectAttributeMap removed) {	
		for(IDerivable d : context.derivables) {
			// The rule file is set before ReevaluateShapeAttributesCommand, so the command
			// reevaluates the attributes against this rule.
			addAttr(d, "/ce/rule/ruleFile", S_RULE, attrMap, added, removed);
			ReevaluateShapeAttributesCommand.execute(d, attrMap, added, removed);
			// These rule attributes are sourced from the object's own attributes, which are the
			// values written above.
			addAttrSource(d, "/ce/rule/" + F_INTEGRATION_GLOBAL, CEObjectAttributeMap.OBJECT_UUID, attrMap, added, removed);
			addAttrSource(d, "/ce/rule/" + F_INTEGRATION_LOCAL, CEObjectAttributeMap.OBJECT_UUID, attrMap, added, removed);
			addAttrSource(d, "/ce/rule/" + F_INBETWEEN_CENTRALITY, CEObjectAttributeMap.OBJECT_UUID, attrMap, added, removed);
			addAttr(d, "/ce/rule/autoDerive", true, attrMap, added, removed);
		}
	}
	
	/**
	 * write rule and attributes for car network generation. 
	 */
	private static void writeStreetWidth(FinishContext context, StreetIntegrationAttributes attr, CEObjectAttributeMap attrMap, CEObjectAttributeMap added, CEObjectAttributeMap removed, CELayer singleLayerModification) {
		
		// prepare layers for attribute modification if there are any
		Set<CELayer> affectedLayers = new IdentityHashSet<CELayer>();
		// A single layer under modification also receives the CGA, even if no selected edge
		// belongs to it.
		if(singleLayerModification != null)
			affectedLayers.add(singleLayerModification);
		for(CEGraphEdge edge : context.edges)
			if(edge.getLayer() != null)
				affectedLayers.add(edge.getLayer());

		// CGA assignments
		String[][] cga = {
				{ F_INTEGRATION_LOCAL, "pow ( " + "getFloatObjectAttr ( \"" + F_INTEGRATION_LOCAL + "\" , false ), 2 )"},
				{ "streetWidth", "3.5 * ( " + attr.STREET_LANES_MIN + " + rint ( " + F_INTEGRATION_LOCAL + " * " + (attr.STREET_LANES_MAX - attr.STREET_LANES_MIN) + " ) )" },
				{ "sidewalkWidthLeft", attr.SIDEWALK_WIDTH_MIN + " + " + F_INTEGRATION_LOCAL + " * " + (attr.SIDEWALK_WIDTH_MAX - attr.SIDEWALK_WIDTH_MIN) },
				{ "sidewalkWidthRight", attr.SIDEWALK_WIDTH_MIN + " + " + F_INTEGRATION_LOCAL + " * " + (attr.SIDEWALK_WIDTH_MAX - attr.SIDEWALK_WIDTH_MIN) },
		};
			
		// write CGA
		for(String[] data : cga) {
			String code = "attr " + data[0] + " = " + data[1] + "\n";
			addCGAChange(code, affectedLayers, data[0]);
		}
		
		// if connected to layers, the values are not valid parameters for the edges, instead the original street width is a valid parameter. 
		for(CEGraphEdge edge : context.edges) {
			UUID source;
			// An edge without a layer takes the single modified layer as its source; without one,
			// no layer received the CGA for it, so it keeps its sources.
			if(edge.getLayer() != null)
				source = edge.getLayer().getUUID();
			else if(singleLayerModification != null)
				source = singleLayerModification.getUUID();
			else
				continue;
			
			addAttrSource(edge, "/ce/street/streetWidth",		source, attrMap, added, removed);
			addAttrSource(edge, "/ce/street/sidewalkWidthLeft",	source, attrMap, added, removed);
			addAttrSource(edge, "/ce/street/sidewalkWidthRight",source, attrMap, added, removed);
		}
	}
	
	/**
	 * Replace UUID by given source.
	 */
	private static void addAttrSource(IAttributeObject child, String attr, UUID newSource, CEObjectAttributeMap attrMap, CEObjectAttributeMap added, CEObjectAttributeMap removed) {
		// remember original source
		UUID source = CEModelUtilities.getAttributeSource(child, attr, attrMap);
		
		// overwrite with new source
		added.remove(child, attr);
		added.remove(child, attr + ".src");
		if(source != null) {
			CEModelUtilities.setAttributeSourceNoUpdate(child, attr, source, removed);
			
			// if user data, also remember current value
			if(CEObjectAttributeMap.isUser(source))
				removed.put(child, attr, attrMap.getFloat(child, attr).doubleValue());
		}
		CEModelUtilities.setAttributeSourceNoUpdate(child, attr, newSource, added);
	}
	
	@Override
	public String getName() {
		return I18N.ANALYZE_GRAPH.value();
	}

	public void dispose() {
		model = null;
		attr = null;
		edges = null;
		selectionCount = 0;
		globalSum = null;
		localSum = null;
		edge2edge = null;
	}
	
	/**
	 * Add change to the function file of each given layer.
	 */
	private static void addCGAChange(String cga, Set<CELayer> affectedLayers, String attributeName) {
		for(CELayer layer : affectedLayers) {
	        final CGAChangeCollection changes = new CGAChangeCollection(I18N.SET_LAYER_ATTRIBUTE.value(), true);
	        
			FunctionInstance fi = getFunctionInstance(attributeName, layer);
			// If an attribute with this name already exists in the layer, it is replaced.
			// Otherwise the code is appended at the end of the layer's function file.
			if(fi != null) {
				// when function is assigned, simply replace the instance's annotation
				changes.replaceFull(fi, CGARefactoringUtils.Context.NEWLINE, cga, CGARefactoringUtils.Context.NEWLINE);
				changes.apply(null, true);
				layer.getFunctionAttribute().setFunctionsCode(CGAGlobalBuildState.getDefault().getCGAEnvironment(layer.getFunctionAttribute().getFunctionFile()).getDocument().get());
			} else {
				try {
					/*
					 *  When there is none, append the attribute to the layer's function file.
					 */
					CGAFunctionEnvironment fenv = CGAGlobalBuildState.getDefault().getCGAEnvironment(layer.getFunctionAttribute().getFunctionFile());
			    	// The insertion offset is the document length, so the attribute is appended
			    	// after all existing code.
			    	changes.add(fenv, fenv.getDocument().getLength(), CGARefactoringUtils.Context.NEWLINE, cga, CGARefactoringUtils.Context.NEWLINE);
					changes.apply(null, true);
					
					// write the changed code back to the function attribute
					layer.getFunctionAttribute().setFunctionsCode(fenv.getDocument().get());					
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static FunctionInstance getFunctionInstance(String name, CELayer layer) {
		for(Object o : SourceChooser.getAttributes(layer))
			if(((FunctionInstance)o).getSignature().getName().equals(name))
				return (FunctionInstance)o;
		return null;
	}

	private static void addAttr(IAttributeObject segment, String attr, double value, CEObjectAttributeMap attrMap, CEObjectAttributeMap added, CEObjectAttributeMap removed) {
		// The old float is recorded in removed only when one exists. This keeps the change
		// reversible.
		if(attrMap.hasValue(CGABackendInfo.SimpleType.FLOAT, segment, attr))
			removed.putNoUpdate(segment, attr, attrMap.getFloatVal(segment, attr));
		added.putNoUpdate(segment, attr, value);
	}

	private static void addAttr(IAttributeObject segment, String attr, String value, CEObjectAttributeMap attrMap, CEObjectAttributeMap added, CEObjectAttributeMap removed) {
		if(attrMap.hasValue(CGABackendInfo.SimpleType.STR, segment, attr))
			removed.putNoUpdate(segment, attr, attrMap.getStringVal(segment, attr));
		added.putNoUpdate(segment, attr, value);
	}

	private static void addAttr(IAttributeObject segment, String attr, boolean value, CEObjectAttributeMap attrMap, CEObjectAttributeMap added, CEObjectAttributeMap removed) {
		if(attrMap.hasValue(CGABackendInfo.SimpleType.BOOL, segment, attr))
			removed.putNoUpdate(segment, attr, attrMap.getBooleanVal(segment, attr));
		added.putNoUpdate(segment, attr, value);
	}

	
	private CEModel model;
	private StreetIntegrationAttributes attr;
	private CEGraphEdge<CEGraphNode>[] edges;
	private int selectionCount;
	private double[] globalSum;
	private double[] localSum;
	private double[] inBetweenCentrality;
	private IndexAndCosts[][] edge2edge;
	
	static class IndexAndCosts {
		int index;
		float costs;
		
		IndexAndCosts(int index, float costs) {
			this.index = index;
			this.costs = costs;
		}
	};
	
	/**
	 * The selected edges, their nodes with connected edges, and all their derivables.
	 */
	static class FinishContext {
		List<CEGraphEdge<CEGraphNode>> edges;
	    Map<CEGraphNode, List<CEGraphEdge<CEGraphNode>>> nodes;
	    List<IDerivable> derivables;
	    
	    FinishContext(CEGraphEdge<CEGraphNode>[] edgeArray, int count) {
	    	// Only the first count edges form the context, which is the selection placed at the
	    	// front in loadParams.
	    	edges = new ArrayList<CEGraphEdge<CEGraphNode>>(Arrays.asList(edgeArray).subList(0, count));
	    	nodes = GraphUtilities.createGraphContext(edges)._getNode2Seg();
	    	derivables = new ArrayList<IDerivable>();
	    	for(CEGraphEdge edge : edges) {
				if(edge.getDerivables(false) != null)
					CollectionUtilities.addAll(derivables, edge.getDerivables(false));
	    	}
	    	for(CEGraphNode node : nodes.keySet()) {
				if(node.getDerivables(false) != null)
					CollectionUtilities.addAll(derivables, node.getDerivables(false));
	    	}
	    }
	}
	
	public StreetIntegration() { }

	private class SearchEntry implements Comparable<SearchEntry> {
		public float depth;
		public int current;
		public int last;
		
		SearchEntry(int current, float depth, int last) {
			this.current = current;
			this.depth = depth;
			this.last = last;
		}

		@Override
		public int compareTo(SearchEntry e) {
			// Ties in depth are broken by edge index. Without this, the TreeSet would treat two
			// different edges at the same depth as one and drop one of them.
			int depthCompare = Float.compare(depth, e.depth);
			if(depthCompare != 0)
				return depthCompare;
			else
				// break ties by edge index
				return Integer.compare(current, e.current);
		}
		
		public boolean equals(Object o) {
			if(!(o instanceof SearchEntry))
				return false;
			return compareTo((SearchEntry)o) == 0;
		}
		
		public int hashCode() {
			// just return depth as hash code, even if this leads to only a few partitions in the map it will work. 
			return Float.floatToIntBits(depth);
		}
	}
}
