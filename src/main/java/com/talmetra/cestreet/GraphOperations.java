/*
 * Builds and edits a street graph of nodes and segments, and writes their attributes into an
 * attribute map with NoUpdate calls. addGraphSegment, MergeNodes and splitSegments share one
 * dispatch pattern: DO, REDO and UNDO call the matching method on a state object, and COMMIT
 * passes that state to OperationManager.execute and returns the resulting operation.
 * AddGraphSegmentHelper works out, in its constructor, every object and attribute change for a new
 * chain of segments: it snaps the endpoints onto existing segments and splits those segments.
 * AddGraphSegmentState applies that prepared AlgorithmState, can then run a graph cleanup and a
 * terrain alignment, and keeps their states so redo and undo replay them. insertGraphNodes chains
 * addOneNodeInSegment once per position and merges the collected operations into a single
 * composite operation.
 */
package com.talmetra.cestreet;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.ceattribute.TerrainOperations;
import com.talmetra.ceattribute.algos.AlignTerrain;
import com.talmetra.ceattribute.algos.AlignTerrainAttributes;
import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.ceshape.ShapeOperationsUtils;
import com.talmetra.cestreet.algos.GraphCleanupAlgorithm;
import com.talmetra.cestreet.algos.GraphCleanupAttributes;
import com.talmetra.cestreet.command.BrushAttributes;
import com.talmetra.cestreet.command.BrushCommand;
import com.talmetra.ceui.EditOperations;
import com.talmetra.ceui.tools.handles.CurveHandleOperations;
import com.talmetra.ceui.wizards.CEAlgoWizardPage;
import com.talmetra.cga.Derivable;
import com.talmetra.geometry.streets.TransitionGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.math.Cubic3D;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class GraphOperations {
	/**
	 * Used by AddGraphSegmentState to report failures of the cleanup and alignment runs without
	 * opening a dialog.
	 */
	static final Log log = Activator.getDefault().log;

	/**
	 * Written as the "type" attribute by addDefaultRoadType, and its label becomes the "/ce/name"
	 * of new segments that copy no attributes from a source segment.
	 */
	static final CEStreetSegment.RoadType DEFAULT_ROAD_TYPE = CEStreetSegment.RoadType.MAJOR;
	
	public static final float DEFAULT_STREET_WIDTH = 8;
	public static final float DEFAULT_STREET_OFFSET = 0;
	public static final float DEFAULT_SIDEWALK_WIDTH = 2;
	public static final float DEFAULT_SEGMENT_PRECISION = 0.5f;
	public static final float DEFAULT_NODE_PRECISION = 0.5f;
	public static final float DEFAULT_MIN_ARC_RAD = 3.0f;
	public static final TransitionGenerator.TransitionContext.CornerStlye DEFAULT_CORNER_STYLE = TransitionGenerator.TransitionContext.CornerStlye.ARCS;
	public static final float DEFAULT_MIN_ANGLE = 35;
  public static final float DEFAULT_RA_RADIUS_INNER = 8;
  public static final float DEFAULT_RA_STREET_WIDTH = 10;
  public static final float DEFAULT_HI_OUTER_LENGTH = 8;
	public static final float DEFAULT_HI_INNER_LENGTH = 8;
  public static final float DEFAULT_STREET_LANE_WIDTH  = 3.5f;
	
	public static CEStreetNode createNode(CEModel model, float x, float y, float z, String label){
		CEStreetNode node = new CEStreetNode(model,x,y,z);
		node.setLabel(label);
		return node;
	}

	/**
	 * Reads three consecutive floats starting at posIndex, so pos needs at least posIndex+3
	 * elements; for example, posIndex 3 reads pos[3], pos[4] and pos[5] as x, y and z.
	 */
	public static CEStreetNode createNode(CEModel model, float[] pos, int posIndex, String label){
		return createNode(model, pos[posIndex], pos[posIndex+1], pos[posIndex+2], label);
	}

	/**
	 * Passes the whole array to the node constructor instead of unpacking x, y and z like the
	 * overload above.
	 */
	public static CEStreetNode createNode(CEModel model, float[] pos, String label){
		CEStreetNode node = new CEStreetNode(model,pos);
		node.setLabel(label);
		return node;
	}

	/**
	 * Writes the default road type into the model's own attribute map with putNoUpdate, so no
	 * update is triggered here.
	 */
	public static CEStreetSegment createSegmentAndAddRoadType(CEModel model, CEStreetNode node1, CEStreetNode node2, String label){
		CEStreetSegment seg = createSegment(model, node1, node2, label);
		addDefaultRoadType(seg, model.getAttributeMap());
		return seg;
	}	

	public static CEStreetSegment createSegment(CEModel model, CEStreetNode node1, CEStreetNode node2, String label){
		CEStreetSegment seg = createSegment(model, node1, node2);
		seg.setLabel(label);
		return seg;
	}

	/**
	 * Sets no label and no attributes; callers such as the helper constructor add attributes
	 * separately through an attribute map.
	 */
	public static CEStreetSegment createSegment(CEModel model, CEStreetNode node1, CEStreetNode node2){
		return new CEStreetSegment(model, node1, node2);
	}
	
	/**
	 * copies the attributes of the given node into the sink map and sets the model's default node type
	 * for the target node.
	 * @param aNode
	 * @param aSrcMap
	 * @param aTargetNode
	 * @param aSinkMap
	 */
	static void copyObjectAttributesNoUpdate(CEStreetNode aNode, CEObjectAttributeMap aSrcMap, CEStreetNode aTargetNode, CEObjectAttributeMap aSinkMap) {
		// The crossing type is written after the copy, so any crossing type copied from aNode is
		// always replaced by the model's default node type.
		CEObjectAttributeMap.copy(aNode.getUUID(),aNode.getSubObjId(), aSrcMap, aTargetNode.getUUID(),aTargetNode.getSubObjId(), aSinkMap);
		aSinkMap.putNoUpdate(aTargetNode, "/ce/crossing/type", aTargetNode.getModel().getDefaultNodeType());
	}
	
	/**
	 * copies the attributes of the source segment and its subobjects into the sink map for the target segment.
	 * If copyStreetSettings is set, the street offset and the swapped sidewalk widths are copied as well.
	 * @param srcSegment
	 * @param aSrcMap
	 * @param targSegment
	 * @param aSinkMap
	 * @param copyStreetSettings
	 */
	static void copySegmentAttributesNoUpdate(CEStreetSegment srcSegment, CEObjectAttributeMap aSrcMap, CEStreetSegment targSegment, CEObjectAttributeMap aSinkMap, boolean copyStreetSettings) {
		// The target receives the street offset only when the source's offset attribute is marked
		// as user-set (USER_UUID). The sidewalk widths are crossed over: a source with left 2 and
		// right 3 gives a target with left 3 and right 2. The random seeds are then removed under
		// the target's UUID, using the source's subobject ids, so the copy does not keep the
		// source's seeds.
		CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(srcSegment, aSrcMap, targSegment, aSinkMap);

		if(copyStreetSettings) {
			// The source marker is the one that addAttributeSetUser and the enableShapeCreation
			// helpers set; offsets without that marker are left for the target to derive.
			if(CEModelUtilities.getAttributeSource(srcSegment, "/ce/street/streetOffset",aSrcMap) == CEObjectAttributeMap.USER_UUID)
				aSinkMap.putNoUpdate(targSegment, "/ce/street/streetOffset", StreetUtilities.getStreetOffset(srcSegment));
			CEModelUtilities.copyFloatAttribute("/ce/street/sidewalkWidthRight", srcSegment, aSrcMap, "/ce/street/sidewalkWidthLeft", targSegment, aSinkMap);
			CEModelUtilities.copyFloatAttribute("/ce/street/sidewalkWidthLeft", srcSegment, aSrcMap, "/ce/street/sidewalkWidthRight", targSegment, aSinkMap);
		}
		// remove the random seeds of the source's subobjects from the sink map
		removeSubObjSeeds(targSegment, aSrcMap.getSubObjs(srcSegment), aSinkMap);
	}

	/**
	 * Storing the value and then marking its source as USER_UUID makes the attribute count as
	 * user-set, which copySegmentAttributesNoUpdate checks for the street offset.
	 */
	static void addAttributeSetUser(CEStreetSegment aSegment, CEObjectAttributeMap aSinkMap, String aAttributeName, float aAttributeValue) {
		aSinkMap.putNoUpdate(aSegment, aAttributeName, aAttributeValue);
		CEModelUtilities.setAttributeSourceNoUpdate(aSegment, aAttributeName, CEObjectAttributeMap.USER_UUID, aSinkMap);
	}

	/**
	 * Removes the random seeds of the given subobjects from the sink map.
	 */
	static void removeSubObjSeeds(IAttributeObject aSourceObject, IntList aSubObjs, CEObjectAttributeMap aSinkMap) {
		// Removes only the "/ce/rule/randomSeed" key of each listed subobject; an empty IntList
		// leaves the sink map unchanged.
		for (int i = 0; i < aSubObjs.size(); i++)
			aSinkMap.removeNoUpdate(aSourceObject.getUUID(), aSubObjs.get(i),"/ce/rule/randomSeed");
	}

	static void addName(CEStreetSegment aSegment, String aName, CEObjectAttributeMap aSinkMap) {
		aSinkMap.putNoUpdate(aSegment, "/ce/name", aName);
	}

	/**
	 * Stores the enum constant's name, for example "MAJOR", and not its display label.
	 */
	static void addDefaultRoadType(CEStreetSegment aSegment, CEObjectAttributeMap aSinkMap) {
		aSinkMap.putNoUpdate(aSegment, "type", DEFAULT_ROAD_TYPE.name());
	}

	/**
	 * This overload and the next two write into the object's own model attribute map; the
	 * three-argument overloads below let a caller use a separate sink map instead.
	 */
	public static void enableShapeCreation(CEStreetNode aNode, boolean aEnabled) {
		enableShapeCreation(aNode,aNode.getModel().getAttributeMap(), aEnabled);
	}
	public static void enableShapeCreation(CEStreetSegment aSegment, boolean aEnabled) {
		enableShapeCreation(aSegment,aSegment.getModel().getAttributeMap(), aEnabled);
	}
	public static void enableShapeCreation(CEStreetBlock aBlock, boolean aEnabled) {
		enableShapeCreation(aBlock,aBlock.getModel().getAttributeMap(), aEnabled);
	}
	
	public static void enableShapeCreation(CEStreetNode aNode, CEObjectAttributeMap aSinkMap, boolean aEnabled) {
		enableShapeCreation(aNode, "/ce/crossing/shapeCreation", aSinkMap, aEnabled);
	}
	public static void enableShapeCreation(CEStreetSegment aSegment, CEObjectAttributeMap aSinkMap, boolean aEnabled) {
		enableShapeCreation(aSegment, "/ce/street/shapeCreation", aSinkMap, aEnabled);
	}
	public static void enableShapeCreation(CEStreetBlock aBlock, CEObjectAttributeMap aSinkMap, boolean aEnabled) {
		enableShapeCreation(aBlock,"/ce/block/shapeCreation", aSinkMap, aEnabled);
	}
	
	/**
	 * Stores the flag and marks it as user-set, under the node, street or block key chosen by the
	 * public overload.
	 */
	private static void enableShapeCreation(AbstractDerivableSource aSource, String aAttributeName, CEObjectAttributeMap aSinkMap, boolean aEnabled) {
		aSinkMap.putNoUpdate(aSource, aAttributeName, aEnabled);
		CEModelUtilities.setAttributeSourceNoUpdate(aSource, aAttributeName, CEObjectAttributeMap.USER_UUID, aSinkMap);
	}
	
	/**
	 * The seed is computed from the center of the block's bounding box and marked as user-set, so
	 * it is tied to the block's current location.
	 */
	public static void initSeed(CEStreetBlock block){
		CEObjectAttributeMap map = block.getModel().getAttributeMap();
		float[] center = block.getBoundingBox().getCenter().c;
		map.putNoUpdate(block,"/ce/block/seed", CEModelUtilities.computeSeed(center));
		CEModelUtilities.setAttributeSourceNoUpdate(block,"/ce/block/seed", CEObjectAttributeMap.USER_UUID, map);
	}
	
	/**
	 * Only COMMIT returns an operation. DO, REDO and UNDO act on aState directly and return null.
	 * COMMIT wraps the state in a one-element parameter array for OperationManager.execute.
	 */
	public static IUndoableOperation addGraphSegment(OperationManager.OP aOperation,CEModel aModel, AddGraphSegmentState aState) {
		IUndoableOperation op = null;
		switch (aOperation) {
	    case DO:
	    	aState.dodo();
	      break;
	    case REDO:
	    	aState.redo();
	      break;
	    case UNDO:
	    	aState.undo();
	      break;
	    case COMMIT:
	      Object[] executionParams = new Object[1];
	      executionParams[0] = aState;
	      op = OperationManager.execute(null, aModel,executionParams);
	      break;
	    default:
	      break;
		}
	  return op;
	}
	
	static CEStreetSegment getSourceSegment(CEStreetLayer layer, CEStreetSegment[] newSegments, CEStreetNode node0, CEStreetNode node1, CEStreetSegment leftSourceSegment,
	                                                                   CEStreetSegment rightSourceSegment, CEStreetSegment leftSegmentLeft, CEStreetSegment leftSegmentRight,
	                                                                   CEStreetSegment rightSegmentLeft, CEStreetSegment rightSegmentRight) {
		// Candidates start as a copy of the segments at node0 and fall back to those at node1 only
		// when node0 has no list. The split halves of the left and right source segments are then
		// appended; the right halves only when the right source is on this layer.
		Map<CEStreetNode,List<CEStreetSegment>> node2Segment = layer.getGraphContext()._getNode2Seg();
    List<CEStreetSegment> candidates = getCopyIfNotNull(node2Segment.get(node0));
    if (candidates == null)
      candidates = getCopyIfNotNull(node2Segment.get(node1));
    if (leftSourceSegment != null && leftSegmentLeft != null && leftSegmentRight != null) {
      if (candidates == null)
        candidates = new ArrayList<CEStreetSegment>();
      candidates.add(leftSegmentLeft);
      candidates.add(leftSegmentRight);
    }
    if (rightSourceSegment != null && rightSourceSegment.getLayer() == layer && rightSegmentLeft != null && rightSegmentRight != null) {
      if (candidates == null)
        candidates = new ArrayList<CEStreetSegment>();
      candidates.add(rightSegmentLeft);
      candidates.add(rightSegmentRight);
    }
    
    if (candidates != null) {
      // The score is π minus the angle from getNodeAngle2d at the shared node. A candidate at
      // exactly π scores 0 and beats every larger score, so the most straight continuation wins.
      // The first new segment is measured when it shares a node with the candidate; otherwise the
      // last one is.
      CEStreetSegment candidate = candidates.get(0);
      float smallestAngle = Float.MAX_VALUE;
      // pick the candidate that continues the new segments most straightly
      for (CEStreetSegment seg : candidates) {
      	newSegments[0].getCommonNode(seg);
        float angle = (float)Math.PI - seg.getNodeAngle2d(newSegments[0].getCommonNode(seg) != null ? newSegments[0] : newSegments[newSegments.length - 1]);
        if (angle < smallestAngle) {
          candidate = seg;
          smallestAngle = angle;
        }
      }
      return candidate;
    }
    return null;
	}

	/**
	 * A copy is returned because getSourceSegment appends split halves to the list, and appending
	 * to the graph context's own list would change that map.
	 */
	private static List<CEStreetSegment> getCopyIfNotNull(List<CEStreetSegment> list) {
		return list == null ? null : new ArrayList<CEStreetSegment>(list);
	}

	/**
	 * sets the street parameters of the brush as user attributes of the given segment.
	 * @param aSegment
	 * @param aSinkMap
	 * @param aBrushAttributes
	 */
  static void addAttributesBrush(CEStreetSegment aSegment, CEObjectAttributeMap aSinkMap, BrushAttributes aBrushAttributes) {
	  // Every street parameter of the brush's street group is written through addAttributeSetUser,
	  // so each one counts as user-set.
	  BrushAttributes.StreetParameters streetGroup = aBrushAttributes.streetParametersGroup;
	  addAttributeSetUser(aSegment, aSinkMap, "/ce/street/streetWidth", streetGroup.streetWidth);
	  addAttributeSetUser(aSegment, aSinkMap, "/ce/street/streetOffset", streetGroup.streetOffset);
	  addAttributeSetUser(aSegment, aSinkMap, "/ce/street/sidewalkWidthLeft", streetGroup.sidewalkWidthLeft);
	  addAttributeSetUser(aSegment, aSinkMap, "/ce/street/sidewalkWidthRight", streetGroup.sidewalkWidthRight);
	  addAttributeSetUser(aSegment, aSinkMap, "/ce/street/precision", streetGroup.precision);
	  addAttributeSetUser(aSegment, aSinkMap, "/ce/street/laneWidth", streetGroup.laneWidth);
  }
	// only derivables without a rule file get the given one
	static void setRuleFileAndAutoDerive(AbstractDerivableSource[] objs, String ruleFile, boolean autoDerive) {
  	// A null array or an empty rule file skips everything. Derivables that already have a rule
  	// base keep it, and autoDerive can only switch automatic derivation on, never off.
  	if(objs == null || ruleFile.isEmpty()) {
  		return;
  	}
  		
		for(AbstractDerivableSource obj : objs) {
			for (IDerivable d : obj.getDerivables(false)) {
		  	if(d.getRuleBase().isEmpty()) {
		  		d.setRuleBase(ruleFile);
		  		if(autoDerive)
		  			d.setDeriveAutomatically(true);
		  	}
			
		}
  	}
  }	
	
	/*
	 * Merges a node into a destination node; segments connecting both nodes are deleted.
	 */
	public static IUndoableOperation MergeNodes(OperationManager.OP aOperation, CEModel aModel, MergeNodesState aState){
		// Identical dispatch to addGraphSegment, except that COMMIT also passes the localized
		// merge title to OperationManager.execute.
		IUndoableOperation op = null;
		switch (aOperation) {
	    case DO:
	    	aState.dodo();
	      break;
	    case REDO:
	    	aState.redo();
	      break;
	    case UNDO:
	    	aState.undo();
	      break;
	    case COMMIT:
	      Object[] executionParams = new Object[1];
	      executionParams[0] = aState;
	      op = OperationManager.execute(null,I18N.MERGE_GRAPH_NODES.value(), aModel,executionParams);
	      break;
	    default:
	      break;
		}
	  return op;
	}
	
	/*
	 * Moves the given segments from the node to split onto a new node
	 */
	public static IUndoableOperation splitSegments(OperationManager.OP aOperation, CEModel aModel, SplitSegmentsNodeState aState){
		// Identical dispatch to MergeNodes, with the localized split title used for COMMIT.
		IUndoableOperation op = null;
		switch (aOperation) {
	    case DO:
	    	aState.dodo();
	      break;
	    case REDO:
	    	aState.redo();
	      break;
	    case UNDO:
	    	aState.undo();
	      break;
	    case COMMIT:
	      Object[] executionParams = new Object[1];
	      executionParams[0] = aState;
	      op = OperationManager.execute(null,I18N.SPLIT_SEGMENTS.value(), aModel,executionParams);
	      break;
	    default:
	      break;
		}
	  return op;		
	}

	public static List<AbstractDerivableSource[]> insertGraphNodes(CEStreetSegment aSegment, List<float[]> aNodePositions) {
		// Leaves the selection unchanged.
		return insertGraphNodes(aSegment, aNodePositions, false);
	}
	
	/**
	 * For each position, the current segment is split; the piece ending at the new node is stored
	 * and the piece starting at it becomes the segment for the next position. With two positions
	 * on A–B, this gives A–P1, then P1–P2 and P2–B, returned as pairs (A, A–P1), (P1, P1–P2), (P2,
	 * P2–B).
	 */
	public static List<AbstractDerivableSource[]> insertGraphNodes(CEStreetSegment aSegment, List<float[]> aNodePositions, boolean aSelectResults) {
		List<CEStreetSegment> resultSegments = new ArrayList<CEStreetSegment>();
		CEStreetSegment segment = aSegment;
		List<IUndoableOperation> operations =  new ArrayList<IUndoableOperation>();
		CEStreetNode addedNode;
		Set<IC3DObject> newObjects;
		CEModel model = aSegment.getModel();
		List<AbstractDerivableSource> selection = new ArrayList<AbstractDerivableSource>(aNodePositions.size());
		for(float[] pos:aNodePositions){
			// addedNode is a separate instance from the node created inside addOneNodeInSegment,
			// so getSegmentWithNode finds the match through compareTo and not by identity.
			addedNode = createNode(model, pos, "Node");
			newObjects = addOneNodeInSegment(model, segment, pos, operations);			
			CEStreetSegment leftSegment = getSegmentWithNode(newObjects, addedNode, false);
			segment = getSegmentWithNode(newObjects, addedNode, true);
			resultSegments.add(leftSegment);
			selection.add(leftSegment);
			selection.add(segment);
			selection.add(segment.getNode0());
		}
		resultSegments.add(segment);
		if (aSelectResults) {
			if (!selection.isEmpty()) {
				// The lead element of the selection is the first piece added, the left segment of
				// the first split.
				model.getSelectionProvider().setSelection(new LeadStructuredSelection(selection, selection.iterator().next()));
			}
		}
		// Each split was already committed on its own through addGraphSegment; this groups the
		// collected operations under one title.
		OperationManager.convertToCompositeOperation(operations,I18N.INSERT_GRAPH_NODES.value(), model);
		return buildNodesSegmentsTuples(resultSegments);
	}

	public static Set<IC3DObject> addOneNodeInSegment(CEModel aModel, CEStreetSegment aSegment, float[] aPoint, List<IUndoableOperation> aOperationToExecute) {
		CEStreetNode addedNode = createNode(aModel, aPoint, "Node");
		// The new node copies the object-level attributes of the segment's node0 and is then
		// forced to a plain CROSSING type with put, which, unlike the NoUpdate calls elsewhere,
		// goes through the normal map update.
		CEObjectAttributeMap.copy(aSegment.getNode0().getUUID(), aModel.getAttributeMap(), addedNode.getUUID(), aModel.getAttributeMap());
		aModel.getAttributeMap().put(addedNode, "/ce/crossing/type", TransitionGenerator.TransitionContext.NodeType.CROSSING.toString());
		// When the helper's chosen layer equals this layer, the helper reuses this node as n0
		// instead of creating another one.
		addedNode.setLayer(aSegment.getLayer());
		
		// Only the first endpoint is given and point1 is null, so the helper splits aSegment at
		// aPoint and builds no new chain; its segments and touchedNodes stay null.
		AddGraphSegmentHelper helper = new AddGraphSegmentHelper(aModel,null,aSegment,addedNode,new Vector3Df(aPoint),null,null,null,new ArrayList<Vector3Df>(),AlgorithmOperations.AlgorithmState.SelectionMode.EXTEND);
		BrushAttributes newDefauts = BrushCommand.getAttributes(aModel);
		// Turning off intersection means AddGraphSegmentState runs no graph cleanup for a plain
		// insertion.
		newDefauts.generalGroup.intersectGraphSegments = false;
		AddGraphSegmentState state = new AddGraphSegmentState(aModel,newDefauts, helper);
		aOperationToExecute.add(addGraphSegment(OperationManager.OP.COMMIT, aModel,state));
		return state.getAddedIC3DObjects();		
	}
	
	/**
	 * With aStartingWith true the segment's node0 is compared, otherwise node1. Zero-length
	 * segments are skipped. If several segments match, the last one the set iteration reaches
	 * wins, and null is returned when none matches.
	 */
	public static CEStreetSegment getSegmentWithNode(Set<IC3DObject> aNewObjects, CEStreetNode aNode, boolean aStartingWith) {
		CEStreetSegment result = null;
		for(IC3DObject obj:aNewObjects){
			if(obj instanceof CEStreetSegment){
				CEStreetSegment seg = (CEStreetSegment)obj;
				if(seg.length() > 0){
					CEStreetNode nodeToCompare = aStartingWith ? seg.getNode0() : seg.getNode1();
					if(nodeToCompare.compareTo(aNode) == 0){
						result = seg;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Each segment becomes the pair {node0, segment}, so the list holds one start node per piece
	 * and leaves out the final end node.
	 */
	private static List<AbstractDerivableSource[]> buildNodesSegmentsTuples(List<CEStreetSegment> aSegments) {
		List<AbstractDerivableSource[]> result = new ArrayList<>();
		for(CEStreetSegment s:aSegments){
			AbstractDerivableSource[] pair = new AbstractDerivableSource[2];
			pair[0]=s.getNode0();
			pair[1]=s;
			result.add(pair);
		}		
		return result;
	}

	/**
	 * Moves the listed segments' endpoints from nodeToSplit onto nodeToAdd, so nodeToAdd must not
	 * be on the layer before dodo runs.
	 */
	public static class SplitSegmentsNodeState {
		private final CEModel model;
		private CEStreetNode nodeToSplit;
		private CEStreetNode nodeToAdd;
		private List<CEStreetSegment> segmentsToSplit;
		
		public SplitSegmentsNodeState(CEModel aModel, CEStreetNode aNodeToSplit, CEStreetNode aNodeToAdd, List<CEStreetSegment> aSegmentsToSplit) {
			model = aModel;
			nodeToSplit = aNodeToSplit;
			segmentsToSplit = aSegmentsToSplit;
			nodeToAdd = aNodeToAdd;
		}
	
		public void dodo() {
			CEStreetLayer layer = nodeToSplit.getLayer();
			List<ICELayerObject> addedSet = new ArrayList<ICELayerObject>();
			List<ICELayerObject> changedSet = new ArrayList<>();
			addedSet.add(nodeToAdd);
			changedSet.add(nodeToSplit);
			for(CEStreetSegment seg:segmentsToSplit){
				// Both ends are checked, so a segment whose two ends are both nodeToSplit has both
				// ends moved.
				if(seg.getNode0().equals(nodeToSplit)){
					seg.setNode0(nodeToAdd);
				}
				if(seg.getNode1().equals(nodeToSplit)){
					seg.setNode1(nodeToAdd);
				}
				changedSet.add(seg);
			}
			// Listeners hear of the new node before the moved segments; then nodeToAdd is passed
			// to the layer in the same argument slot that MergeNodesState.undo uses when it
			// restores a node.
			model.getChangeCore().change(ChangeCore.Change.ADDED, layer, addedSet);
			model.getChangeCore().change(ChangeCore.Change.TRANSFORMED, layer, changedSet);
			layer.modifyNoUpdate(new HashSet<>(),new HashSet<>(),new HashSet<>(),Collections.singleton(nodeToAdd),new HashSet<>(),true);
		}
	
		public void redo() {
			// Repeating dodo works because dodo reads only the fields and changes nothing they
			// hold.
			this.dodo();
		}
	
		public void undo() {
			CEStreetLayer layer = nodeToSplit.getLayer();
			List<ICELayerObject> changedSet = new ArrayList<>();
			List<ICELayerObject> removedSet = new ArrayList<ICELayerObject>();
			// Mirrors dodo: the moved ends return to nodeToSplit, PRE_DELETE is announced for
			// nodeToAdd, and nodeToAdd goes into the slot that MergeNodesState.dodo uses for the
			// node it removes.
			removedSet.add(nodeToAdd);
			changedSet.add(nodeToSplit);
			for(CEStreetSegment seg:segmentsToSplit){
				if(seg.getNode0().equals(nodeToAdd)){
					seg.setNode0(nodeToSplit);
				}
				if(seg.getNode1().equals(nodeToAdd)){
					seg.setNode1(nodeToSplit);
				}
				changedSet.add(seg);
			}
			model.getChangeCore().change(ChangeCore.Change.PRE_DELETE, layer, removedSet);			
			model.getChangeCore().change(ChangeCore.Change.TRANSFORMED, layer, changedSet);
			layer.modifyNoUpdate(new HashSet<>(),new HashSet<>(),Collections.singleton(nodeToAdd),new HashSet<>(),new HashSet<>(),true);
		}
	}

	public static class MergeNodesState{
		private final CEModel model;
		private CEStreetNode destinationNode, nodeToMerge;
		/**
		 * Segments joining the two nodes, which would become loops after the merge; they are
		 * deleted through deleteState.
		 */
		private Set<CEStreetSegment>removedSegments = new HashSet<>();
		/**
		 * Segments whose ends were moved from nodeToMerge to destinationNode; undo moves them
		 * back.
		 */
		private List<CEStreetSegment>modifiedSegments = new ArrayList<>();
		/**
		 * Snapshot of the attributes of both nodes and of every segment at nodeToMerge, taken
		 * before any change; undo copies it back into the model map.
		 */
		private CEObjectAttributeMap removedAttributes = new CEObjectAttributeMap();
		/** deletes the segments that connect both nodes */ 
		private EditOperations.DeleteSceneElementState deleteState = null;
		public MergeNodesState(CEModel aModel, CEStreetNode aDestinationNode, CEStreetNode aNodeToMerge){
			model = aModel;
			destinationNode = aDestinationNode;
			nodeToMerge = aNodeToMerge;
		}

		public void dodo() {
			CEStreetLayer layer = destinationNode.getLayer();
			List<IC3DObject> changedSet = new ArrayList<>();
			CEObjectAttributeMap map = model.getAttributeMap();
			changedSet.add(destinationNode);
			// The attribute snapshot is taken before any endpoint moves, so it holds the state
			// from before the merge.
			CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(destinationNode, map, removedAttributes);
			CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(nodeToMerge, map, removedAttributes);
			// Walks the segments that the layer's graph context lists for nodeToMerge.
			for(CEStreetSegment seg:layer.getGraphContext()._getNode2Seg().get(nodeToMerge)){
				CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(seg, map, removedAttributes);
				// A segment that already touches destinationNode is not moved, because moving it
				// would join the node to itself.
				if(seg.containsNode(destinationNode)){
					removedSegments.add(seg);
					continue;
				}
				if(seg.getNode0().equals(nodeToMerge)){
					seg.setNode0(destinationNode);
				}
				if(seg.getNode1().equals(nodeToMerge)){
					seg.setNode1(destinationNode);
				}
				changedSet.add(seg);
				modifiedSegments.add(seg);
			}
			model.getChangeCore().change(ChangeCore.Change.TRANSFORMED, layer, changedSet);
			// When segments must go, DeleteSceneElementState deletes them; otherwise PRE_DELETE
			// for nodeToMerge is sent directly. In both cases the layer then drops nodeToMerge and
			// removedSegments.
			if(removedSegments.size()>0){
				deleteState = new EditOperations.DeleteSceneElementState(model, removedSegments.toArray());
				deleteState.delete();
			} else {
				model.getChangeCore().change(ChangeCore.Change.PRE_DELETE, layer, Collections.singleton(nodeToMerge));
			}
			layer.modifyNoUpdate(removedSegments, new HashSet<>(),Collections.singleton(nodeToMerge), new HashSet<>(), new HashSet<>(), false);
		}

		public void redo() {
			this.dodo();
		}

		public void undo() {
			CEStreetLayer layer = destinationNode.getLayer();
			CEObjectAttributeMap map = model.getAttributeMap();
			// The node is put back on the layer and its attributes restored before the segments
			// point at it again.
			nodeToMerge.setLayer(layer);
			removedAttributes.copyInto(map);
			for(CEStreetSegment seg:modifiedSegments){
				if(seg.getNode0().equals(destinationNode)){
					seg.setNode0(nodeToMerge);
				}
				if(seg.getNode1().equals(destinationNode)){
					seg.setNode1(nodeToMerge);
				}					
			}
			if(removedSegments.size()>0){
				// Undeletes the connecting segments; deleteState is non-null here only because
				// dodo created it under the same condition.
				deleteState.undelete();
			}
			model.getChangeCore().change(ChangeCore.Change.ADDED, layer, Collections.singleton(nodeToMerge));
			model.getChangeCore().change(ChangeCore.Change.TRANSFORMED, layer, modifiedSegments);
			model.getChangeCore().change(ChangeCore.Change.TRANSFORMED, layer, Collections.singleton(destinationNode));
			layer.modifyNoUpdate(new HashSet<>(), new HashSet<>(),new HashSet<>(), Collections.singleton(nodeToMerge), new HashSet<>(), true);
		}
	}

	/** adds graph segments, optionally intersects them with the graph and aligns the terrain. After {@link AddGraphSegmentState#dodo()},
	 * the resulting start/end nodes may be retrieved; they are replaced by the closest node of the layer if the cleanup removed them.*/
	public static class AddGraphSegmentState {
		
		/**
		 * The rule file and auto-derive flag come from the brush's model generation group when
		 * built from BrushAttributes. cleanupState and terrainState stay null until dodo creates
		 * them, and stay null when an algorithm yields no state.
		 */
		private final CEModel model;  
		private String ruleFile;
		private boolean applyAutoDerive; 
		private boolean intersectSegments;
		private boolean alignTerrain;
		private AddGraphSegmentHelper helper;
		private AlgorithmOperations.AlgorithmState cleanupState;
		private TerrainOperations.TerrainState terrainState;
		
		private CEStreetNode endNode;
		private CEStreetNode createdStartNode;
		
		public AddGraphSegmentState(CEModel aModel, BrushAttributes aDefauts, AddGraphSegmentHelper addGraphSegmentHelper) {
			this(aModel, aDefauts.modelGenerationGroup.ruleFile, aDefauts.modelGenerationGroup.applyModelGeneration, aDefauts.generalGroup.intersectGraphSegments, aDefauts.generalGroup.alignTerrain, addGraphSegmentHelper);
		}
		
		public AddGraphSegmentState(CEModel aModel, String aRuleFile, boolean aApplyAutoDerive, boolean aIntersectSegments, boolean aAlignTerrain, AddGraphSegmentHelper addGraphSegmentHelper) {
			model = aModel;
			ruleFile = aRuleFile;
			applyAutoDerive = aApplyAutoDerive; 
			intersectSegments = aIntersectSegments;
			alignTerrain = aAlignTerrain;
			helper = addGraphSegmentHelper;
		}

		public void dodo() {
			// dodo may run only once: it runs the algorithms and stores their states, while redo
			// replays the stored states without running the algorithms again.
			assert terrainState == null;
			// Applies the objects and attribute maps that the helper prepared in its constructor.
			helper.state.dodo();
			setRuleFileAndAutoDerive(helper.segments, ruleFile, applyAutoDerive);
			setRuleFileAndAutoDerive(helper.touchedNodes, ruleFile, applyAutoDerive);
			
			// Both nodes are read before the cleanup, because the cleanup may remove them from the
			// layer.
			this.endNode = helper.getEndNode();
			this.createdStartNode = helper.getCreatedStartNode();
			
			if (intersectSegments) {
				GraphCleanupAlgorithm cleanup = new GraphCleanupAlgorithm();
				cleanup.init(model);
				GraphCleanupAttributes attributes = new GraphCleanupAttributes(true, false, GraphCleanupAttributes.DEFAULT_SNAPPING_H_DIST, GraphCleanupAttributes.DEFAULT_SNAPPING_V_DIST, false, 0.0f, 0.0f, false);
				// Only segments on the helper's layer whose bounding boxes may touch the combined
				// box of the new segments are handed to the cleanup.
				cleanup.loadParams(getCleanupEdges(model.getC3DObjectSet(), 
				                                   helper.segments, 
				                                   helper.layer),
				                   attributes);
				// A failing run is only logged; whatever state the algorithm still produces is
				// applied afterwards.
				try {
					cleanup.run(new NullProgressMonitor());
				} catch (Throwable t) {
					log.severeNoDialog(t);
				}
				cleanupState = cleanup.getAlgorithmState();
				if (cleanupState != null) {
					cleanupState.dodo();
					// After cleanup, a node that has left the layer is replaced by the nearest
					// node still on it, so the getters report a node that exists.
					endNode = validateNode(endNode, helper.layer);
					this.createdStartNode = validateNode(this.createdStartNode, helper.layer);
				}
			}
			
			// Alignment runs after the cleanup because findDerivables reads the nodes that the
			// cleanup added.
			if (alignTerrain) {
				AlignTerrain align = new AlignTerrain();
				align.init(model);
				align.loadParams(findDerivables(), getAlignTerrainAttributes(model, I18N.ALIGN_TERRAIN_TO_SHAPES.value()));
				try {
					align.run(new NullProgressMonitor());
				} catch (Throwable t) {
					log.severeNoDialog(t);
				}
				terrainState = align.getTerrainState();
				if (terrainState != null) {
					terrainState.dodo(model);
				}
			}
		}
		
		public Set<IC3DObject> getAddedIC3DObjects() {
			// Joins the objects added by the helper and by the cleanup, keeping only IC3DObjects;
			// objects that the cleanup later removed are not subtracted.
			Set<IC3DObject> res = new HashSet<>();
			for(Map.Entry<?, AlgorithmOperations.AlgorithmState.LayerModification> entry : helper.state.getLayerModifications().entrySet()){
				Set<ICELayerObject> addedObjects = entry.getValue().getAddedObjects();
				for(ICELayerObject obj:addedObjects){
					if(obj instanceof IC3DObject){
						res.add(obj);
					}
				}
			}
			if (cleanupState != null) {
				for(Map.Entry<?, AlgorithmOperations.AlgorithmState.LayerModification> entry : cleanupState.getLayerModifications().entrySet()){
					Set<ICELayerObject> addedObjects = entry.getValue().getAddedObjects();
					for(ICELayerObject obj:addedObjects){
						if(obj instanceof IC3DObject){
							res.add(obj);
						}
					}
				}
			}
			return res;
		}
		
		/**
		 * find derivables with incident graph nodes, on the helper's layer only. 
		 * First search for nodes added by the cleanup algorithm, if executed.
		 * If there are none, use the nodes of the newly created segments on the helper's layer.
		 */
		private Set<IDerivable> findDerivables() {
			Set<CEStreetNode> nodes = findCleanupNodes();
			if (nodes.isEmpty() && helper.segments != null) {
				for(CEStreetNode node : GraphUtilities.getNodes(Arrays.asList(helper.segments))) {
					if (node.getLayer() == helper.layer) {
						nodes.add(node);
					}
				}
			}
			Set<IDerivableSource> ownerSet = new IdentityHashSet<>();
			// Collects into ownerSet the derivable sources reached from the nodes through the
			// layer's node-to-segment map; the identity sets keep each object once, by reference.
			GraphUtilities.expand(nodes, helper.layer.getGraphContext()._getNode2Seg(), ownerSet);
			Set<IDerivable> res = new IdentityHashSet<>();
			for(IDerivableSource source : ownerSet) {
				CollectionUtilities.addAll(res, source.getDerivables(false));
			}
			return res;
		}
		
		/**
		 * @return all nodes touched by cleanup algorithm, in helper.layer
		 */
		private Set<CEStreetNode> findCleanupNodes() {
			Set<CEStreetNode> res = new IdentityHashSet<>();
			if (cleanupState == null) {
				return res;
			}
			// Only objects that the cleanup added on the helper's layer count, and only segments;
			// each one contributes its nodes.
			for(ICELayerObject obj : cleanupState.getLayerModifications().get(helper.layer).getAddedObjects()){
				if (obj instanceof CEStreetSegment) {
					CollectionUtilities.addAll(res, ((CEStreetSegment) obj).getNodes());
				}
			}
			return res;
		}

		public void redo() {
			// Replays the helper state and rule assignment, then the stored cleanup and terrain
			// states. endNode and createdStartNode keep the values from the first dodo.
			helper.state.dodo();
			setRuleFileAndAutoDerive(helper.segments, ruleFile, applyAutoDerive);
			setRuleFileAndAutoDerive(helper.touchedNodes, ruleFile, applyAutoDerive);
			if (cleanupState != null) {
				cleanupState.dodo();
			}
			if (terrainState != null) {
				terrainState.dodo(model);
			}
		}

		public void undo() {
			// The helper state is undone last, after the cleanup and terrain states that were
			// applied on top of it.
			if (cleanupState != null) {
				cleanupState.undo();
			}
			if (terrainState != null) {
				terrainState.undo(model);
			}
			helper.state.undo();
		}
		
		public CEStreetNode getEndNode() {
			return endNode;
		}
		
		public CEStreetNode getCreatedStartNode() {
			return createdStartNode;
		}
		
		/**
		 * A null node or a node still on the layer is returned as it is; an empty layer gives
		 * null. Otherwise the node with the smallest distance2D wins. For a node at (0,0) and
		 * layer nodes at (3,4) and (1,1), the node at (1,1) is returned.
		 */
		private static CEStreetNode validateNode(CEStreetNode aNode, CEStreetLayer aLayer) {
			if (aNode == null) {
				return aNode;
			}
			if (aNode.getLayer() == aLayer) {
				return aNode;
			}
			Iterator<?> iter = aLayer.getNodes().iterator();
			if (!iter.hasNext()) {
				return null;
			}
			//has at least one node
			CEStreetNode result = (CEStreetNode)iter.next();
			float resultDistSqr = aNode.distance2D(result);
			while (iter.hasNext()){
				CEStreetNode node = (CEStreetNode)iter.next();
				float nodeDistSqr = aNode.distance2D(node);
				if (nodeDistSqr < resultDistSqr) {
					result = node;
					resultDistSqr = nodeDistSqr;
				}
			}
			return result;
		}

		private static Collection<?> getCleanupEdges(C3DObjectSet aObjectSet, CEStreetSegment[] newSegments, CEStreetLayer layer) {
	    Set<CEStreetSegment> res = new IdentityHashSet<>();
	    // With no new segments the cleanup gets an empty edge set.
	    if (newSegments == null) {
	      return res;
	    }
	    assert newSegments.length > 0;
	    // The new segments' bounding boxes are joined into one box, and that box queries the
	    // object set for possibly intersecting objects.
	    C3DBoundingBox bb = new C3DBoundingBox(newSegments[0].getBoundingBox());
	    for (int i = 1; i < newSegments.length; i++) {
	      bb.add(newSegments[i].getBoundingBox());
	    }
	    for (Object object : aObjectSet.getPotentialIntersection(bb)) {
	      if (object instanceof CEStreetSegment) {
	        if (((CEStreetSegment)object).getLayer() == layer) {
	          res.add((CEStreetSegment)object);
	        }
	      }
	    }
	    return res;
	  }
		
		/** returns the previously used attributes if stored, otherwise the defaults.*/
		private static AlignTerrainAttributes getAlignTerrainAttributes(CEModel aModel, String aTitle) {
			// Settings are looked up under the same key that CEAlgoWizardPage uses for the given
			// title; new default attributes are used when none are stored.
			AlignTerrainAttributes attributes = (AlignTerrainAttributes) AdaptableHelper.load(aModel, AlignTerrainAttributes.class, CEAlgoWizardPage.getPreviosSettingsKey(aTitle, null));
			if (attributes == null) {
				attributes = new AlignTerrainAttributes();
			}
			return attributes;
		}
	}
	

	public static class AddGraphSegmentHelper{
		/**
		 * Built at the end of the constructor; it holds one LayerModification for the chosen layer
		 * together with the added and removed attribute maps.
		 */
		public AlgorithmOperations.AlgorithmState state;
		public CEStreetLayer layer;
		/**
		 * Null when no second point was given; otherwise the chain of new segments from n0 to n1.
		 */
		public CEStreetSegment segments[];
		/**
		 * The chain of nodes n0, extra points, n1; setRuleFileAndAutoDerive is applied to it.
		 */
		public CEStreetNode touchedNodes[];
		/**
		 * Set only when the constructor had to create n0.
		 */
		public CEStreetNode createdStartNode = null;
		
		public AddGraphSegmentHelper(CEModel aModel, CEStreetLayer aTargetLayer, 
				CEStreetSegment aSegment0, CEStreetNode aNode0, Vector3Df aPoint0, 
				CEStreetSegment aSegment1, CEStreetNode aNode1, Vector3Df aPoint1){
			// No extra points.
			this(aModel, aTargetLayer, aSegment0, aNode0, aPoint0, aSegment1, aNode1, aPoint1, new ArrayList<Vector3Df>());
		}
		
		public AddGraphSegmentHelper(CEModel aModel, CEStreetLayer aTargetLayer, 
				CEStreetSegment aSegment0, CEStreetNode aNode0, Vector3Df aPoint0, 
				CEStreetSegment aSegment1, CEStreetNode aNode1, Vector3Df aPoint1, List<Vector3Df> aExtraPoints){
			// Defaults to EXTEND selection mode.
			this(aModel, aTargetLayer, aSegment0, aNode0, aPoint0, aSegment1, aNode1, aPoint1, aExtraPoints,AlgorithmOperations.AlgorithmState.SelectionMode.EXTEND);
		}
		
		public AddGraphSegmentHelper(CEModel aModel, CEStreetLayer aTargetLayer, 
				CEStreetSegment aSegment0, CEStreetNode aNode0, Vector3Df aPoint0, 
				CEStreetSegment aSegment1, CEStreetNode aNode1, Vector3Df aPoint1, List<Vector3Df> aExtraPoints, AlgorithmOperations.AlgorithmState.SelectionMode aMode){
						// The points are copied so that snapping does not move the caller's
						// vectors; node1Pos is null when aPoint1 is.
						Vector3Df  node0Pos = new Vector3Df(aPoint0),
											node1Pos = aPoint1 != null ? new Vector3Df(aPoint1) : null;
						CEObjectAttributeMap addedAttrs = new CEObjectAttributeMap(),
																	removedAttrs = new CEObjectAttributeMap(),
																	modelAttrs = aModel.getAttributeMap();
						Cubic3D crv0 = null;
						float t0 = 0;
						if(aSegment0 != null){
							// A straight segment snaps the point to the closest point between its
							// nodes. A curved one snaps along the offset cubic, with 100 passed to
							// snap, and moves the point only when t lies strictly between 0 and 1.
							// crv0 and t0 later shape the curve handles of the split halves; for a
							// straight segment they stay null and 0.
							if(aSegment0.isStraight()){
								GeometryUtilities.closestPointOnSegment(new Vector3Df(aSegment0.getNode0().getPosition()),
																															new Vector3Df(aSegment0.getNode1().getPosition()), node0Pos, node0Pos);
							} else {
		            crv0 = aSegment0.getOffsetCubic().cubic;
		            t0 = crv0.snap(node0Pos, 100);
		            if (t0 > 0 && t0 < 1) {
		              crv0.eval(t0, node0Pos);
		            }
							}							
						}
						Cubic3D crv1 = null;
						float t1 = 0;
						if(aSegment1 != null && node1Pos != null){
							if(aSegment1.isStraight()){
								GeometryUtilities.closestPointOnSegment(new Vector3Df(aSegment1.getNode0().getPosition()),
																															new Vector3Df(aSegment1.getNode1().getPosition()), node1Pos, node1Pos);
							} else {
		            crv1 = aSegment1.getOffsetCubic().cubic;
		            t1 = crv1.snap(node1Pos, 100);
		            if (t1 > 0 && t1 < 1) {
		              crv1.eval(t1, node1Pos);
		            }
							}
						}
						
						// The target layer is used only when it accepts elements; otherwise a
						// layer is chosen from the selection or the visible variant. When none is
						// found, a new layer is created, and createdLayer tells the
						// LayerModification the layer itself is new.
						layer = aTargetLayer != null && aTargetLayer.canAddElements() ? aTargetLayer : getHighestVisibleLayer(aModel);
            boolean createdLayer = layer == null;
						if(layer == null) {
							layer = new CEStreetLayer();
              layer.setVariant(ShapeOperationsUtils.getVisibleVariant(aModel).getExclusiveValue());
						}

						CEStreetSegment leftSourceSegment = null;
						CEStreetSegment rightSourceSegment = null;
						List<ICELayerObject> removedObjects = new ArrayList<ICELayerObject>();
						List<ICELayerObject> addedObjects = new ArrayList<ICELayerObject>();
						CEStreetNode n0 = aNode0;
						boolean createdN0 = false;
						// A given node is reused only when it lies on the chosen layer. Otherwise
						// a new node is created at the snapped position and, when aNode1 exists,
						// takes its attributes from the model map.
						if(n0==null || n0.getLayer() != layer){
							createdN0 = true;
							n0 = createNode(aModel, node0Pos.c, "Node");
							createdStartNode = n0;
							addedObjects.add(n0);
							if(aNode1 != null){
								copyObjectAttributesNoUpdate(aNode1, modelAttrs, n0, addedAttrs);
							}
						}
						CEStreetSegment leftSegmentLeft = null;
						CEStreetSegment leftSegmentRight = null;
						// The segment is split only when it is on the chosen layer: two halves
						// meet at n0, the original is marked removed, and its attributes are kept
						// in removedAttrs so undo can restore them. The halves receive no street
						// settings.
						if(aSegment0 != null && aSegment0.getLayer() == layer){
							leftSourceSegment = aSegment0;
							leftSegmentLeft = new CEStreetSegment(aModel, aSegment0.getNode0(), n0);
							leftSegmentRight = new CEStreetSegment(aModel, n0, aSegment0.getNode1());
							CurveHandleOperations.setSplitCurveHandles(crv0, t0, aSegment0, leftSegmentLeft, leftSegmentRight);
							removedObjects.add(aSegment0);

							addedObjects.add(leftSegmentLeft);
							addedObjects.add(leftSegmentRight);
							copySegmentAttributesNoUpdate(aSegment0, modelAttrs, leftSegmentLeft, addedAttrs, false);
							copySegmentAttributesNoUpdate(aSegment0, modelAttrs, leftSegmentRight, addedAttrs, false);
							//keep the attributes of the replaced segment
							CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(aSegment0, modelAttrs, removedAttrs);
							// A new start node with no aNode1 to copy from takes the attributes of
							// the split segment's node0.
							if(createdN0 && aNode1 == null){
								copyObjectAttributesNoUpdate(aSegment0.getNode0(), modelAttrs, n0, addedAttrs);
							}
						}
						// Without a second point, only the split is prepared, and segments and
						// touchedNodes stay null.
						if(node1Pos != null){
							BrushAttributes brushAttributes = BrushCommand.getAttributes(aModel);
							CEStreetNode n1 = aNode1;
							boolean createdN1 = false;
							if(n1 == null || n1.getLayer() != layer){
								createdN1 = true;
								n1 = createNode(aModel,node1Pos.c, "Node");
								addedObjects.add(n1);
								// A new end node copies n0's attributes only when n0 already
								// existed and the brush reuses settings.
								if(!createdN0 && brushAttributes.generalGroup.reUseSettings){
									copyObjectAttributesNoUpdate(n0, modelAttrs, n1, addedAttrs);
								}
							}
							CEStreetSegment rightSegmentRight = null;
							CEStreetSegment rightSegmentLeft = null;
							if(aSegment1 != null && aSegment1.getLayer() == layer){
								rightSourceSegment = aSegment1;
								rightSegmentLeft = new CEStreetSegment(aModel,aSegment1.getNode0(),n1);
								rightSegmentRight = new CEStreetSegment(aModel, n1, aSegment1.getNode1());
								CurveHandleOperations.setSplitCurveHandles(crv1, t1, aSegment1, rightSegmentLeft, rightSegmentRight);
								removedObjects.add(aSegment1);

								addedObjects.add(rightSegmentLeft);
								addedObjects.add(rightSegmentRight);
								copySegmentAttributesNoUpdate(aSegment1, modelAttrs, rightSegmentLeft, addedAttrs, false);
								copySegmentAttributesNoUpdate(aSegment1, modelAttrs, rightSegmentRight, addedAttrs, false);
								//keep the attributes of the replaced segment
								CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(Collections.singletonList(aSegment1), modelAttrs, removedAttrs);
							}
							//add middle point
							CEStreetNode nodes[] = new CEStreetNode[2 + aExtraPoints.size()];
							nodes[0] = n0;
							int len = aExtraPoints.size();
							for(int i=0;i<len;++i){
								CEStreetNode n = createNode(aModel,aExtraPoints.get(i).c, "Node");
								addedObjects.add(n);
								// The first half of the extra points copies from n0, the rest from
								// n1, read from addedAttrs when that endpoint was just created.
								// With 3 extra points, len/2 is 1: index 0 copies n0 and indexes 1
								// and 2 copy n1. With a single extra point it copies n1.
								copyObjectAttributesNoUpdate(i<len/2 ? n0 : n1, i<len/2 ? (createdN0 ? addedAttrs : modelAttrs) : (createdN1 ?  addedAttrs : modelAttrs), n, addedAttrs);
								nodes[1+i] = n;
							}
							nodes[nodes.length-1] = n1;
							//add the segments
							segments = new CEStreetSegment[nodes.length-1];
							// k extra points give k+2 nodes and k+1 segments, each linking
							// consecutive nodes; for example, 2 extra points give 3 segments.
							for(int i=0;i<segments.length;++i){
								CEStreetSegment seg = new CEStreetSegment(aModel, nodes[i], nodes[i+1]);
								addedObjects.add(seg);
								segments[i] = seg;
							}
							//copy attributes from distant edge or set default
							CEStreetSegment sourceSegment = !brushAttributes.generalGroup.reUseSettings ? null
									: getSourceSegment(layer, segments,n0,n1,leftSourceSegment,rightSourceSegment, 
																			leftSegmentLeft,leftSegmentRight,rightSegmentLeft,rightSegmentRight);
							if(sourceSegment != null){
								// equalNodeDir turns on copying of the offset and the crossed
								// sidewalk widths. fromNewSegSource reads from addedAttrs, because
								// the split halves exist only there.
								boolean equalNodeDir = sourceSegment.getNode0() == nodes[0] || sourceSegment.getNode1() == nodes[nodes.length-1];
								boolean fromNewSegSource = sourceSegment == leftSegmentLeft || sourceSegment == leftSegmentRight
												|| sourceSegment == rightSegmentLeft || sourceSegment == rightSegmentRight;
								for(int i=0;i<segments.length;++i){
									copySegmentAttributesNoUpdate(sourceSegment, fromNewSegSource?addedAttrs:modelAttrs, segments[i], addedAttrs, equalNodeDir);
								}
							} else {
								// Without a source segment, every new segment gets the road type's
								// label as its name, the default type and the brush's street
								// parameters.
								for(int i=0;i<segments.length;++i){
								  addName(segments[i], DEFAULT_ROAD_TYPE.getLabel(), addedAttrs);
								  addDefaultRoadType(segments[i], addedAttrs);
									addAttributesBrush(segments[i], addedAttrs,brushAttributes);
								}
							}
							
							touchedNodes = nodes;
						}
						//prepare state data
						AlgorithmOperations.AlgorithmState.LayerModification layerModifs = new AlgorithmOperations.AlgorithmState.LayerModification(createdLayer);
						layerModifs.addRemovedObjects(removedObjects);
            layerModifs.addAddedObjects(addedObjects);
						// The state runs synchronously; the segment list, or null, goes with the
						// attribute maps.
						state = new AlgorithmOperations.AlgorithmState(aModel,Exec.SYNC, null,aMode);
						state.getLayerModifications().put(layer, layerModifs);
						state.setAttributeMaps(addedAttrs,removedAttrs,true, segments == null ? null : Arrays.asList(segments));
					}
		
		/**
		 * Returns the layer of the first selected object that resolves to a street layer accepting
		 * elements. Otherwise it returns the first such model layer whose variant equals, by ==,
		 * the visible variant's exclusive value; null when neither exists.
		 */
		private static CEStreetLayer getHighestVisibleLayer(CEModel aModel){
			for(Object selectedObj : aModel.getSelectionProvider().getSelectedObjects()){
				CELayer layer = null;
				if(selectedObj instanceof CELayer){
					layer = (CELayer) selectedObj;
				} else if(selectedObj instanceof AbstractDerivableSource) {
					layer = ((AbstractDerivableSource)selectedObj).getLayer();
				} else if(selectedObj instanceof Derivable) {
					IDerivableSource deriv = ((Derivable)selectedObj).getDerivableSource();
					if(deriv instanceof AbstractDerivableSource){
						layer = ((AbstractDerivableSource) deriv).getLayer();
					}
				} else if(selectedObj instanceof CELayer.ISublayerWorkbenchAdapter) {
					layer = ((CELayer.ISublayerWorkbenchAdapter)selectedObj).getLayer();
				}
				if(layer != null && layer instanceof CEStreetLayer && ((CEStreetLayer)layer).canAddElements()){
					return (CEStreetLayer)layer;
				}
			}
      CEVariant visibleVariant = ShapeOperationsUtils.getVisibleVariant(aModel);
      for (CELayer layer : aModel.getLayers()) {
        if (layer instanceof CEStreetLayer && ((CEStreetLayer)layer).canAddElements() && layer.getVariant() ==  visibleVariant.getExclusiveValue()) {
          return (CEStreetLayer)layer;
        }
      }
	    return null;
		}
		public CEStreetNode getCreatedStartNode() {
			return createdStartNode;
		}
		public CEStreetNode getStartNode() {
			// Both node getters return null when no chain was built, that is, when no second point
			// was given.
			return segments == null || segments.length == 0 ? null : segments[0].getNode0();
		}
		public CEStreetNode getEndNode() {
			return segments == null || segments.length == 0 ? null : segments[segments.length-1].getNode1();
		}
	}
}
