package com.talmetra.cestreet;

import static com.esri.lang.cga.CGABackendInfo.SimpleType.BOOL;
import static com.esri.lang.cga.CGABackendInfo.SimpleType.FLOAT;
import static com.esri.lang.cga.CGABackendInfo.SimpleType.STR;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.ceshape.algos.SubdivisionAttributes.SubdivisionType;
import com.talmetra.cestreet.CEStreetShape.StreetType;
import com.talmetra.cestreet.command.ReevaluateShapeAttributesCommand;
import com.talmetra.cestreet.inspectors.AttributeSourceRow;
import com.talmetra.cestreet.inspectors.NodeTessellationAttributeSourceList;
import com.talmetra.cestreet.inspectors.SegmentTessellationAttributeSourceList;
import com.talmetra.cestreet.inspectors.SubdivisionAttributeSourceList;
import com.talmetra.ceui.CEObjectPropertyTester;
import com.talmetra.cga.AbstractAttributeSourceRow;
import com.talmetra.cga.Derivable;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.CornerStlye;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.caf.IAssociatedObjectProvider;
import org.corebounce.caf.ITypeLabelProvider.ImageSize;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.math.MathUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.EnumUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.UUIDGen;

public class StreetUtilities {

	/**
	 * Tests whether the source is a street segment.
	 */
	public static class SourceEdgeTest extends CEObjectPropertyTester.SourceInstanceTest {

		/**
		 * Constructor.
		 */
		public SourceEdgeTest() {
			super(CEStreetSegment.class);
		}

	}

	/**
	 * Tests whether the source is a street node.
	 */
	public static class SourceNodeTest extends CEObjectPropertyTester.SourceInstanceTest {

		/**
		 * Constructor.
		 */
		public SourceNodeTest() {
			super(CEStreetNode.class);
		}
	}

	/**
	 * Tests whether the source is a street block.
	 */
	public static class SourceBlockTest extends CEObjectPropertyTester.SourceInstanceTest {

		/**
		 * Constructor.
		 */
		public SourceBlockTest() {
			super(CEStreetBlock.class);
		}
	}

	/**
	 * Tests whether the object is a street node.
	 */
	public static class NodeTest extends CEObjectPropertyTester.InstanceTest {

		/**
		 * Constructor
		 */
		public NodeTest() {
			super(CEStreetNode.class);
		}
	}

	/**
	 * Tests whether the object is a street segment.
	 */
	public static class EdgeTest extends CEObjectPropertyTester.InstanceTest {

		/**
		 * Constructor
		 */
		public EdgeTest() {
			super(CEStreetSegment.class);
		}
	}

	/**
	 * Tests whether the object is a street layer.
	 */
	public static class GraphLayerTest extends CEObjectPropertyTester.InstanceTest {

		/**
		 * Constructor
		 */
		public GraphLayerTest() {
			super(CEStreetLayer.class);
		}
	}

	/**
	 * @param graphObject
	 * @param atts
	 * @return the createStreets flag
	 */
	public static boolean getCreateShapes(final CEStreetSegment graphObject,
			final IFrozenAttributes atts) {
		return atts.getBooleanVal("/ce/street/shapeCreation", graphObject);
	}

	/**
	 * @param graphObject
	 * @return the createStreets flag
	 */
	public static boolean getCreateShapes(final CEStreetSegment graphObject) {
		// assumes all array elements have the same value
		return getBoolean(SegmentTessellationAttributeSourceList.getDefault(),
				"/ce/street/shapeCreation", graphObject);
	}

	/**
	 * @param graphObject
	 * @param atts
	 * @return streetWidth attribute
	 */
	public static float getStreetWidth(final CEStreetSegment graphObject,
			final IFrozenAttributes atts) {
		return atts.getFloatVal("/ce/street/streetWidth", graphObject);
	}

	public static float getStreetWidth(final CEStreetSegment graphObject) {
		// assumes all array elements have the same value
		return getFloat(SegmentTessellationAttributeSourceList.getDefault(), "/ce/street/streetWidth", graphObject);
	}

	/**
	 * @param graphObject
	 * @param atts
	 * @return laneWidth attribute
	 */
	public static float getUVLaneWidth(final CEStreetSegment graphObject,
			final IFrozenAttributes atts) {
		return atts.getFloatVal("/ce/street/laneWidth", graphObject);
	}

	public static int getNumLanes(final CEStreetSegment graphObject,
			final IFrozenAttributes atts) {
		// Number of lanes is street width over lane width, rounded, and at least 1. Example: width
		// 7 and lane 3 give round(2.33) = 2; width 1 and lane 3 give 0, so 1 is used. Lane width 0
		// gives an infinite quotient, and round then returns Integer.MAX_VALUE.
		return Math.max(1, Math.round(getStreetWidth(graphObject, atts)
				/ getUVLaneWidth(graphObject, atts)));
	}

	/**
	 * @param graphObject
	 * @param atts
	 * @return street offset attribute
	 */
	public static float getStreetOffset(final CEStreetSegment graphObject,
			final IFrozenAttributes atts) {
		return atts.getFloatVal("/ce/street/streetOffset", graphObject);
	}

	public static float getStreetOffset(final CEStreetSegment graphObject) {
		// assumes all array elements have the same value
		return getFloat(SegmentTessellationAttributeSourceList.getDefault(),"/ce/street/streetOffset", graphObject);
	}

	/**
	 * @param graphObject .
	 * @param leftside .
	 * @param atts .
	 * @return offset
	 */
	public static float getStreetOffset(final CEStreetSegment graphObject,
			final boolean leftside, final IFrozenAttributes atts) {
		float offset = getStreetOffset(graphObject, atts);
		// Right-side offsets are the negated left offset.
		if (!leftside) {
			offset = -offset;
		}
		return offset;
	}

	/**
	 * @param graphObject .
	 * @param leftside .
	 * @return offset
	 */
	public static float getStreetOffset(final CEStreetSegment graphObject,
			final boolean leftside) {
		float offset = getStreetOffset(graphObject);
		if (!leftside) {
			offset = -offset;
		}
		return offset;
	}

	/**
	 * @param graphObject .
	 * @param leftside .
	 * @param node .
	 * @param at .
	 * @return sidewalkWidth
	 */
	public static float getSidewalkWidth(final CEStreetSegment graphObject,
			boolean leftside, final CEStreetNode node, final IFrozenAttributes at) {
		assert graphObject.containsNode(node);				
		// Left and right are defined from node0; seen from node1 the sides swap.
		if (node == graphObject.getNode1())
			leftside = !leftside;
		return at.getFloatVal(leftside ? "/ce/street/sidewalkWidthLeft"
				: "/ce/street/sidewalkWidthRight", graphObject);
	}

	/**
	 * @param graphObject .
	 * @param leftside .
	 * @param node .
	 * @return sidewalkWidth
	 */
	public static float getSidewalkWidth(final CEStreetSegment graphObject,
			boolean leftside, final CEStreetNode node) {								
		assert graphObject.containsNode(node);				
		// Sides swap here before the default lookup, just as in the frozen-attribute version.
		if (node == graphObject.getNode1())
			leftside = !leftside;
		return getSidewalkWidth(graphObject, leftside);
	}

	/**
	 * @param graphObject .
	 * @param leftside .
	 * @return sidewalkWidth
	 */
	public static float getSidewalkWidth(final CEStreetSegment graphObject, final boolean leftside) {	
		// assumes all array elements have the same value
		return getFloat(SegmentTessellationAttributeSourceList.getDefault(), leftside ? "/ce/street/sidewalkWidthLeft"
        : "/ce/street/sidewalkWidthRight", graphObject);
		}
		
	/**
	 * @param graphObject .
	 * @param left 
	 * @param attributes 
	 * @return sidewalkWidth
	 */
	public static float getSidewalkWidth(final CEStreetSegment graphObject, final boolean left, final IFrozenAttributes attributes) {
		return attributes.getFloatVal(left ? "/ce/street/sidewalkWidthLeft" : "/ce/street/sidewalkWidthRight", graphObject);	
	}	
	
	/**
	 * @param graphObject .
	 * @return total width
	 */
	public static float getTotalWidth(final CEStreetSegment graphObject, final IFrozenAttributes at) {
		return at.getFloatVal("/ce/street/streetWidth", graphObject)
				+ at.getFloatVal("/ce/street/sidewalkWidthRight", graphObject)
				+ at.getFloatVal("/ce/street/sidewalkWidthLeft", graphObject);
	}

	public static float getTotalWidth(final CEStreetSegment graphObject) {
		return getStreetWidth(graphObject) + getSidewalkWidth(graphObject, true)
				+ getSidewalkWidth(graphObject, false);
	}

	/**
	 * @param graphObject .
	 * @param atts .
	 * @return tessellation precision
	 */
	public static float getPrecision(CEStreetSegment graphObject,
			final IFrozenAttributes atts) {
		// The precision attribute is clamped to [0, 1], so values outside that range are never
		// passed on.
		return MathUtilities.clamp(0.0f, 1.0f, atts.getFloatVal(
				"/ce/street/precision", graphObject));
	}

	/**
	 * @param graphObject
	 * @param atts
	 * @return the createJunction flag
	 */
	public static boolean getCreateShapes(final CEStreetNode graphObject,
			final IFrozenAttributes atts) {
		return atts.getBooleanVal("/ce/crossing/shapeCreation", graphObject);
	}

	/**
	 * @param graphObject
	 * @param atts .
	 * @return node
	 */
	public static NodeType getType(final CEStreetNode graphObject,
			final IFrozenAttributes atts) {
		NodeType nt = EnumUtilities.valueOfToString(NodeType.class,
				atts.getStringVal("/ce/crossing/type", graphObject));
		// An unknown or missing crossing type falls back to the model default, and to SMART if
		// that does not parse either.
		if (nt == null) {
			nt = EnumUtilities
							.valueOfToString(NodeType.class,
									graphObject.getModel().getDefaultNodeType(), 
									NodeType.SMART);
		}
		return nt;
	}

	/**
	 * @param graphObject
	 * @return node type
	 */
	public static NodeType getType(final CEStreetNode graphObject) {
		// assumes all array elements have the same value
		return EnumUtilities.valueOfToString(NodeType.class,
				getString(NodeTessellationAttributeSourceList.getDefaultCrossing(), "/ce/crossing/type",
						graphObject));
	}

	/**
	 * @param graphObject
	 * @param atts
	 * @return node precision
	 */
	public static float getPrecision(CEStreetNode graphObject,
			final IFrozenAttributes atts) {
		return MathUtilities.clamp(0.0f, 1.0f, atts.getFloatVal(
				"/ce/crossing/precision", graphObject));
	}

	/**
	 * @param graphObject .
	 * @param atts .
	 * @return min arc radius
	 */
	public static float getMinArcRadius(CEStreetNode graphObject,
			IFrozenAttributes atts) {
		return atts.getFloatVal("/ce/crossing/minArcRadius", graphObject);
	}

	/**
	 * @param graphObject
	 * @return min arc radius
	 */
	public static float getMinArcRadius(final CEStreetNode graphObject) {
		// assumes all array elements have the same value
		return getFloat(NodeTessellationAttributeSourceList.getDefaultCrossing(),
				"/ce/crossing/minArcRadius", graphObject);
	}

	/**
	 * @param graphObject
	 * @param atts
	 * @return cornerstyle
	 */	
	public static CornerStlye getCornerStyle(final CEStreetNode graphObject,final IFrozenAttributes atts) {
		return EnumUtilities.valueOfToString(CornerStlye.class,atts.getStringVal("/ce/crossing/cornerStyle", graphObject));
		}
	
	/**
	 * @param graphObject
	 * @param atts
	 * @return angle threshold
	 */
	public static float getMinAngle(CEStreetNode graphObject,
			final IFrozenAttributes atts) {
		return atts.getFloatVal("/ce/crossing/angleThreshold", graphObject);
	}

	public static float getRoundaboutRadiusInner(CEStreetNode graphObject,
			IFrozenAttributes atts) {
		return atts.getFloatVal("/ce/crossing/innerRadius", graphObject);
	}

	public static float getRoundaboutStreetWidth(CEStreetNode graphObject,
			IFrozenAttributes atts) {
		return atts.getFloatVal("/ce/crossing/streetWidth", graphObject);
	}

	public static boolean getCreateShapes(final CEStreetBlock graphObject,
			final IFrozenAttributes atts) {
		return atts.getBooleanVal("/ce/block/shapeCreation", graphObject);
	}

	public static void enableBlockShapeCreation(final CEStreetLayer layer, boolean enable) {
		for (ICELayerObject obj : layer.getLayerObjects()) {
			if (obj instanceof CEStreetBlock) {
				CEStreetBlock block = (CEStreetBlock) obj;
				GraphOperations.enableShapeCreation(block, enable);
			}
		}
	}

	public static SubdivisionType getSubdivisionType(final CEStreetBlock block) {
		return EnumUtilities.valueOfToString(SubdivisionType.class,
				getString( SubdivisionAttributeSourceList.getDefault(SubdivisionType.RECURSIVE),
						"/ce/block/type", block));
	}	

	/**
	 * 
	 * @param segs .
	 * @param segLayer .
	 * @param allFunction .
	 * @param attrMap .
	 */
	public static void mapAttributes(final Collection<CEStreetSegment> segs,
			final Collection<CEStreetNode> nodes, final CEStreetLayer segLayer,
			final String allFunction, final CEObjectAttributeMap attrMap) {

		addFunctionCode(segLayer, allFunction);

		setSourcesToObjectOrLayer(segs, segLayer, attrMap, SegmentTessellationAttributeSourceList
        .getDefault().filtered.get());
		setSourcesToObjectOrLayer(nodes, segLayer, attrMap, NodeTessellationAttributeSourceList.getAllRows());
	}

	/**
	 * @param segLayer .
	 * @param allFunction .
	 */
	private static void addFunctionCode(final CEStreetLayer segLayer,
			final String allFunction) {
		// The layer must not already have a function attribute; it is replaced without a check
		// when assertions are off.
		assert segLayer.getFunctionAttribute() == null;
		CEAttribute funcAttr = new CEAttribute(segLayer, allFunction);
        segLayer.setFunctionAttribute(funcAttr);
	}

	/**
	 * @param items .
	 * @param layer .
	 * @param attrMap .
	 * @param rows .
	 */
	private static void setSourcesToObjectOrLayer(
			final Collection<? extends IAttributeSourceProvider> items,
			final CELayer layer, final CEObjectAttributeMap attrMap,
			final Collection<AttributeSourceRow> rows) {
		for (IAttributeSourceRow asr : rows) {
			
			setSourcesToObjectOrLayer(asr.getNameWithPrefix(), 
					  asr.getName(), 
					  asr.getType(), 
					  items, 
					  layer, 
					  attrMap);
		}
	}

	/**
	 * @param namePrefixed .
	 * @param unprefixedName unprefixed name
	 * @param type .
	 * @param items .
	 * @param layer .
	 * @param attrMap .
	 */
	private static void setSourcesToObjectOrLayer(final String namePrefixed,
			final String unprefixedName, final CGABackendInfo.Type type,
			final Collection<? extends IAttributeSourceProvider> items,
			final CELayer layer, final CEObjectAttributeMap attrMap) {

		boolean addToFunction = false;
		
		// Looks up the unprefixed row name among the layer function's attribute names of the same
		// type; a match points every item at the layer as its source.
		for (String func : layer.getFunctionAttribute()
				.getAttributeNames(type)) {
			
			if (func.equals(unprefixedName)) {
				addToFunction = true;
				break;
			}
		}
	    
		if (addToFunction == true) {
			UUID uuid = layer.getUUID();
			for (IAttributeSourceProvider item : items) {
				CEModelUtilities.setAttributeSourceNoUpdate(item, namePrefixed, uuid, attrMap);
			}
		}

		// Objects that already hold their own value are then set back to the object source,
		// overriding the layer source set above.
		UUID uuid = CEObjectAttributeMap.OBJECT_UUID;
		for (IAttributeSourceProvider item : items) {
			
			if (AbstractAttributeSourceRow.getObjectAttribute(attrMap, item,
					unprefixedName, type) != null) {
				CEModelUtilities.setAttributeSourceNoUpdate(item, namePrefixed, uuid,attrMap);
			}
		}
	}

	/**
	 * @param adapter list adapter
	 * @param name attribute name
	 * @param cai attribute provider
	 * @return boolean attribute
	 */
	private static boolean getBoolean(final ListAdapter<AttributeSourceRow> adapter,
			final String name, final IAttributeSourceProvider cai) {
		return (Boolean) get(adapter, name, cai);
	}

	/**
	 * @param adapter list adapter
	 * @param name attribute name
	 * @param cai attribute provider
	 * @return float attribute
	 */
	private static float getFloat(final ListAdapter<AttributeSourceRow> adapter, final String name,
			final IAttributeSourceProvider cai) {
		// Float rows hold Double values, so the value is narrowed to float.
		return ((Double) get(adapter, name, cai)).floatValue();
	}

	/**
	 * @param adapter list adapter
	 * @param name attribute name
	 * @param cai attribute provider
	 * @return string attribute
	 */
	private static String getString(final ListAdapter<AttributeSourceRow> adapter, final String name,
			final IAttributeSourceProvider cai) {
		return (String) get(adapter, name, cai);
	}

	/**
	 * @param adapter list adapter
	 * @param name attribute name
	 * @param cai attribute provider
	 * @return attribute value
	 */
	private static Object get(final ListAdapter<AttributeSourceRow> adapter, final String name,
			final IAttributeSourceProvider cai) {
		// The provider must also be an ICEModelProvider, or the cast fails.
		final CEModel model = ((ICEModelProvider) cai).getModel();
		for (final AttributeSourceRow row : adapter.get()) {
			if (row.getNameWithPrefix().equals(name)) {
				return row.getValueGlobal(cai, model.getAttributeMap(),
						model.getLayers());
			}
		}
		// A name with no matching row is a programming error; without assertions null is returned,
		// and the callers' unboxing then throws.
		assert(false);
		return null;
	}
	
	public static void removeDerivables(Collection<? extends IDerivableSource> sources, CEModel model, boolean updateViews) {
		removeDerivables(sources, model, updateViews, null);
	}
	

	public static void removeDerivables(Collection<? extends IDerivableSource> derivSrcs, CEModel model, boolean updateViews, Map<IDerivableSource, IDerivable[]> removedDerivables) {
		for(IDerivableSource ch : derivSrcs) {
			IDerivable[] derivs = ch.getDerivables(false);
			if(derivs == null)
				continue;
			
			// Derivables are taken out of the octree and visibility before they are disposed, so
			// no view still refers to disposed objects.
			CEModelUtilities.removeFromOctreeAndVisibility(model, Arrays.asList(derivs), updateViews);
			
			for(IDerivable derivable : derivs) {
				derivable.dispose();
			}
			// The removed arrays can be recorded in removedDerivables so the generator can use them when
			// it creates derivables again.
			ch.setDerivables(null);
			if(removedDerivables != null) {
				removedDerivables.put(ch, derivs);
			}
		}	
	}

	public static void addAssociatedObjects(IAssociatedObjectProvider node, Set<IC3DObject> objs) {
		IdentityHashSet<Object> ass = new IdentityHashSet<>();
		node.getAssociatedObjects(ass);
		for(Object o : ass) {
			if(o instanceof IC3DObject) {
				IC3DObject asso = (IC3DObject)o;
				// This comparison is always true, so every IC3DObject is added.
				if(asso == o) {					
					objs.add(asso);
				}
			}
		}
	}
	
	public static void createDerivables(DynamicShapeGenerator shapeGenerator, Collection<? extends IDerivableSource> derivSrcs, CEModel model, boolean updateViews) {
		createDerivables(shapeGenerator, derivSrcs, model, updateViews, Collections.emptyMap());
	}
	
	public static void createDerivables(DynamicShapeGenerator shapeGenerator, Collection<? extends IDerivableSource> derivSrcs, CEModel model, boolean updateViews, Map<IDerivableSource, IDerivable[]> removedDerivables) {
		Map<IDerivableSource, IDerivable[]> generateResult = shapeGenerator.generate(derivSrcs, removedDerivables);
		for(IDerivableSource ch : derivSrcs) {
			IDerivable[] newDerivables = generateResult.get(ch);
			// Sources the generator returns nothing for keep their current derivables.
			if(newDerivables == null) {
				continue;
			}
			assert(ch.getDerivables(true) == null || ch.getDerivables(true).length == 0);
			ch.setDerivables(newDerivables);
			assert(ch.getDerivables(true) != null);
			
			// Transient derivables are stored on the source but never added to the octree or
			// visibility.
			CEModelUtilities.addToOctreeAndVisibility(model, Arrays.asList(StreetUtilities.derivablesWithoutTransients(newDerivables)), updateViews);
		}		
	}

	private static boolean isManualPrincipleStreet(boolean isStart, CEStreetSegment seg, IFrozenAttributes atts) {
		String attrName = isStart ? "principleStreetStart" : "principleStreetEnd";
		SimpleType type = atts.getType(attrName, seg);		
		// Only a scalar boolean counts; an array or any other type means the segment is not
		// marked.
		if(type == SimpleType.BOOL && atts.isArray(attrName, seg) == false) 
			 return atts.getBooleanVal(attrName, seg);		
		return false;
		}
	  
	public static boolean isAutomaticJunction(CEStreetNode n, IFrozenAttributes atts) { //Note: determines all automatic junctions, not just principal streets in a junction
		// True when no two segments are manually marked, so it is also true at nodes with fewer
		// than two segments.
		return gatherPrincipleStreetsAround(n, atts, n.getLayer().getGraphContext()._getNode2Seg()) == null;
		}
	
	
	/**
	 * Returns the indices in nd2segMap.get(n) of the first two segments with positive total width
	 * that are marked as principal streets at this end. Index [0] is the wider street, and on
	 * equal width the earlier one is kept. Returns null if fewer than two are marked; a missing
	 * map entry throws.
	 */
	private static int[]  gatherPrincipleStreetsAround(final CEStreetNode n, final IFrozenAttributes atts, final Map<CEStreetNode, List<CEStreetSegment>> nd2segMap){ //Does not support auto JNs
		int[] jn = new int[2];
		int jnidx = 0;
	
		final List<CEStreetSegment> segs = nd2segMap.get(n);
			
		for (int i = 0; i < segs.size(); ++i) {
			final CEStreetSegment seg = segs.get(i);
			
			// Checks principleStreetStart when n is node0 and principleStreetEnd otherwise, so the
			// flag belongs to the segment end that touches n.
			if (StreetUtilities.getTotalWidth(seg, atts) > 0 && isManualPrincipleStreet(seg.getNode0() == n, seg, atts)) { 

				/**
				 * [0] is the principal street: the wider of the two marked streets
				 *  
				 * [1] is the crossing street
				 *   
				 */

				jn[jnidx++] = i;
				if (jnidx == 2) {
					if (StreetUtilities.getStreetWidth(seg, atts) 
							> StreetUtilities.getStreetWidth(segs.get(jn[0]),  atts)) 
						ArrayUtilities.reverseArrayRange(jn, 0, 2);										
					
					return jn;
				}
					
			}
		}
	
		return null; 
	}
	
	public static int[] getPrincipleStByGraphOrder(final CEStreetNode n, final IFrozenAttributes atts, final Map<CEStreetNode, List<CEStreetSegment>> nd2segMap){
		
		int[] jn = null;
		NodeType t = getType(n, atts);
				
		// Manual marks are only read for FREEWAY and JUNCTION nodes; every other type goes
		// straight to automatic detection.
		if(t == NodeType.FREEWAY || t == NodeType.JUNCTION) 
			jn = gatherPrincipleStreetsAround(n, atts, nd2segMap);
		
		if (jn == null)
			jn = JunctionUtilities.findJunction(n, nd2segMap, atts);	// 	try for auto junction
				
		// A null result is only reported when the node has more than one segment; for a dead end
		// it is expected.
		if (nd2segMap.get(n).size()>1 && jn == null) System.out.println("created null jn[]");		
			
		return jn;
		}
	
	
	 /**
	  * merge float attributes of segments.
	  * the influence is weighted by the length of the segment.
	  * this allows short segments to affect the attributes less to the final influence.
	  * 
	  * however this means a single, long segment can have more influence than multiple short ones.
	  * 
	  * for other value types the following logic is applied:
	  *    - the longest array takes priority. so if you have a segments with 4 vectors and another with 3, the first will win.
	  *    - the boolean or string value with the largest summed weight will win.
	  */
	public static void mergeStreetAttr(final CEStreetSegment seg, final Iterable<CEStreetSegment> mergedSegments, final IFrozenAttributes atts, final CEModel model, final CEObjectAttributeMap oam) {
		
				
		/**
		 * accumulate into this new value 
		 */
		Map<String, AvgAttr> averages = new HashMap<String, AvgAttr>();
		

		
		/**
		 * processing
		 */  		
		for(CEStreetSegment elem : mergedSegments) {
			
			// do proportional influence
			float proportionWeight = elem.length();
			
			Set<String> foundAttrs = new HashSet<>();
			// Gathers the names stored on the object in the attribute map, plus every name in the
			// segment's first attribute list, so defaults are merged too.
			model.getAttributeMap().getNames(elem.getUUID(), -1, foundAttrs);
			for(AttributeSourceRow as : elem.getAttributeList(0).get()) {
				foundAttrs.add(as.getNameWithPrefix());
			}
			
			// skip the .src attributes and the array dimension entries.
			for(String attrName : foundAttrs) {
				// ".src" entries are read below through their owning attribute, and array
				// dimension entries are not merged as values.
				if(attrName.startsWith("/ce/") && attrName.endsWith(".src"))
					continue;
				if(attrName.startsWith("/arrayDimRows/"))
					continue;
				
				// add if non existant.
				AvgAttr accum = averages.get(attrName);
				if(accum == null) {
					averages.put(attrName, accum = new AvgAttr());
					};
					
				// for global attributes
				if(attrName.startsWith("/ce/")) {
					// For global attributes the source comes from the ".src" string; if it is
					// missing, a null source counts at this segment's weight.
					String srcstr = atts.getStringVal(attrName + ".src", elem);
					accum.setSrcUUID(srcstr == null ? null : UUIDGen.createUUIDfromChars(srcstr), proportionWeight);
				}
				else {
					// default for internal ones
					accum.setSrcUUID(CEObjectAttributeMap.OBJECT_UUID, proportionWeight);
				}
				
				final SimpleType qt = atts.getType(attrName, elem);
				if( qt != null ) {
					if(atts.isArray(attrName, elem)) {							
						accum.addArray(atts.get(attrName, elem), qt, proportionWeight);
					} else {
						// A scalar type with no case here adds only the source and no value.
						switch (qt) {
							case FLOAT:									
								accum.add(atts.getFloatVal(attrName, elem), proportionWeight);
								break;
							case BOOL:									
								accum.add(atts.getBooleanVal(attrName, elem), proportionWeight);
								break;
							case STR:									
								accum.add(atts.getStringVal(attrName, elem), proportionWeight);									
								break;
						}
				}
			}
		}
	}
		
		
		/**
		 * write averages back to seg
		 */  		
		for(Entry<String, AvgAttr> set : averages.entrySet()) {				
			Object v = set.getValue().get();
			UUID src = set.getValue().src;
			boolean isGlobal = set.getKey().startsWith("/ce/");
			// The merged source is written only for "/ce/" attributes; internal names keep their
			// default source.
			if(src != null && isGlobal) {			
				CEModelUtilities.setAttributeSourceNoUpdate(seg, set.getKey(), src, oam);				
			}				
			
			// A value is written only when the winning source is a user or object value; the rule
			// file and autoDerive are always copied so every graph object keeps them.
			if(CEObjectAttributeMap.isUserOrObject(src) // constant or from cga
					|| set.getKey().equals("/ce/rule/ruleFile")  // exception. we need the rulefile on all graph objects.
					|| set.getKey().equals("/ce/rule/autoDerive") // exception. we need the autoDerive tag on all graph objects.
					) { 
				
				if(v instanceof String)	 { 
					oam.put(seg, set.getKey(), (String)v);
				}
				else if(v instanceof Double)	 
					oam.put(seg, set.getKey(), ((Double)v).doubleValue());
				else if(v instanceof Boolean)	 
					oam.put(seg, set.getKey(), ((Boolean)v).booleanValue());
				else if(v instanceof String[])	
					oam.addStringAttributeArray(seg, set.getKey(), (String[])v);
				else if(v instanceof double[])  
					oam.addFloatAttributeArray(seg, set.getKey(), (double[]) v);				
				else if(v instanceof boolean[]) 
					oam.addBooleanAttributeArray(seg, set.getKey(), (boolean[]) v);				
				}
					
		}		
	}
	
	/**
	 * Accumulator for one attribute across the merged segments, with every contribution weighted
	 * by segment length.
	 */
	private static class AvgAttr {
		double fVal;
		/**
		 * Identity map: two equal strings that are different instances are tallied separately
		 * unless they are interned.
		 */
		Map<String, Double> seenStrings = new IdentityHashMap<>();		
		EnumMap<SimpleType, Tuple2<Object, Double>> longestArrays = new EnumMap<SimpleType, Tuple2<Object,Double>>(SimpleType.class);
		double[] lengths = new double[SimpleType.values().length *  2];
		double boolTrue = 0, boolFalse = 0;
		boolean castBackToString = false;
		UUID src;
		double srcMaxLength = 0;
		
		public void setSrcUUID(UUID src2, double proportionWeight) {
			// The longest segment so far sets the source. On an equal length the new UUID is taken
			// unless both are non-null and the current one compares greater or equal.
			if(srcMaxLength < proportionWeight || (srcMaxLength == proportionWeight && !(this.src != null && src2 != null && this.src.compareTo(src2) >= 0))) {
				this.src = src2;
				srcMaxLength = proportionWeight;
			}
		}

		public void add(double f, double proportionWeight) {					
			this.fVal+=f * proportionWeight;	
			lengths[FLOAT.ordinal()]+=proportionWeight;
		}
		
		public void add(String o, double proportionWeight) {
			try {
				// A parseable string is counted as a float with the FLOAT weight, and any such hit
				// makes the final float average come back as a string.
				add(Double.parseDouble(o), proportionWeight);
				castBackToString = true;
				}
			catch (NumberFormatException e) {
				Double sum = seenStrings.get(o);
				if(sum == null)
					sum = 0.0;				
				// The sum is narrowed through floatValue before adding, so large accumulated
				// weights lose precision.
				seenStrings.put(o, sum.floatValue() + proportionWeight);
				lengths[STR.ordinal()]+=proportionWeight;
			}
			
		}

		public void add(boolean t, double proportionWeight) {
			if(t) boolTrue += proportionWeight;
			else boolFalse += proportionWeight;
			lengths[BOOL.ordinal()]+=proportionWeight;
		}

		public void addArray(Object x, SimpleType t, double proportionWeight) {					
			Tuple2<Object, Double> long1 = longestArrays.get(t);
			if(long1 != null) {
				// Keeps the array of the longest segment for each type; the strict comparison lets
				// the first array win on equal length.
				if(proportionWeight > long1.right) {
					long1.left = x;
					long1.right = proportionWeight;
				}
			}
			else {
				longestArrays.put(t, new Tuple2<Object, Double>(x, proportionWeight));
			}
			
			lengths[SimpleType.values().length + t.ordinal()]+=proportionWeight;
		}

		public Object get() {					
			// Each of lengths[0..n-1] holds the scalar weight of a type and lengths[n..2n-1] its
			// array weight, where n is the SimpleType count; maxIndex picks the type, scalar or
			// array, with the largest summed segment length.
			int largestIndex = ArrayUtilities.maxIndex(lengths);
			if(largestIndex == BOOL.ordinal()) {
				return boolTrue > boolFalse;
				
			} 
			if(largestIndex == FLOAT.ordinal()) { 
				Double a =  (fVal/lengths[FLOAT.ordinal()]); 
				// Numeric strings are averaged as floats and then turned back into a string, so a
				// STR attribute stays a string after merging.
				return castBackToString ? a.toString() : a;
			} 
			if(largestIndex == STR.ordinal()) { 
				// Starts below any real weight, so the first seen string always wins the first
				// comparison; ties keep the earlier entry in map iteration order.
				float largestSum = -Float.MAX_VALUE;
				String largestPresent = null;
				for(Entry<String, Double> s : seenStrings.entrySet()) {
					if(s.getValue().floatValue() > largestSum) {
						largestSum = s.getValue().floatValue();
						largestPresent = s.getKey();
					}
				}

				return largestPresent;
				
			} else if(largestIndex > 0)	{
				Tuple2<Object, Double> long2 = longestArrays.get(SimpleType.values()[largestIndex - SimpleType.values().length]);
				return long2 == null ? null : long2.left;				
			}
			return null;
		}
	}
	
	private static final Map<String, String> TYPE_MAP = new HashMap<String, String>();
	
	private static void addTypeMapping(String streetType, I18N value) {
		// Labels are interned so callers can compare them by reference.
		TYPE_MAP.put(streetType, TextUtilities.intern(value.value()));
	}
	
	private static void addTypeMapping(StreetType type, I18N value) {
		addTypeMapping(type.getLabel(), value);
	}
	
	public static String getTypeLabel(StreetType streetType) {
		return TYPE_MAP.get(streetType.getLabel());
	}
	
	static {
		// first give the type labels predefined values 
		addTypeMapping(StreetType.Street, I18N.SEGMENT);
		addTypeMapping(StreetType.Sidewalk, I18N.SIDEWALK);
		// "LotCornerN" appears only as a start rule, when we do not derive it with source information
		addTypeMapping("LotCornerN", I18N.SIDEWALK);		
		addTypeMapping(StreetType.Crossing, I18N.NODE);
		addTypeMapping(StreetType.Junction, I18N.NODE);
		addTypeMapping(StreetType.JunctionEntry, I18N.NODE);
		addTypeMapping("Node", I18N.NODE);
		addTypeMapping("Freeway", I18N.NODE);
		addTypeMapping("Roundabout", I18N.NODE);
		addTypeMapping("RoundaboutIsland", I18N.NODE);
		addTypeMapping("RoundaboutEntry", I18N.NODE);
		addTypeMapping("Joint", I18N.NODE);
		addTypeMapping("FreewayEntry", I18N.NODE);
		// "LotCornerB" also
		addTypeMapping("LotCornerB", I18N.LOT);
		addTypeMapping("Lot", I18N.LOT);
		addTypeMapping("LotInner", I18N.LOT);
		
		// set some default images in SMALL_16x16 for the scene editor tree:
		Derivable.addTypeToImage(I18N.SEGMENT.value(), ImageSize.SMALL_16x16, Activator.ID, "/icons/objects/CE-sceneEditor-street.svg");
		Derivable.addTypeToImage(I18N.SIDEWALK.value(), ImageSize.SMALL_16x16, Activator.ID, "/icons/objects/CE-sceneEditor-sidewalk.svg");
		Derivable.addTypeToImage(I18N.NODE.value(), ImageSize.SMALL_16x16, Activator.ID, "/icons/objects/CE-sceneEditor-node.svg");
		Derivable.addTypeToImage(I18N.LOT.value(), ImageSize.SMALL_16x16, Activator.ID, "/icons/objects/CE-sceneEditor-lot.svg");
		
		// set some default images in WIDE_42x32 for the inspectors:
		Derivable.addTypeToImage(I18N.SEGMENT.value(), ImageSize.WIDE_42x32, Activator.ID, "/icons/objects/CE-inspector-street.svg");
		Derivable.addTypeToImage(I18N.SIDEWALK.value(), ImageSize.WIDE_42x32, Activator.ID, "/icons/objects/CE-inspector-sidewalk.svg");
		Derivable.addTypeToImage(I18N.NODE.value(), ImageSize.WIDE_42x32, Activator.ID, "/icons/objects/CE-inspector-node.svg");
		Derivable.addTypeToImage(I18N.LOT.value(), ImageSize.WIDE_42x32, Activator.ID, "/icons/objects/CE-inspector-lot.svg");
	}
	
	
	public static String getTypeLabel(Derivable derivable) {		
		StreetUtilities.setTypeLabel(derivable.getDerivableSource(), derivable);		
		return derivable.getTypeLabel();		
	}
	
	
	public static void setTypeLabels(IDerivableSource src, Object[] derivables) {
		for(Object d : derivables) {
			if(d instanceof Derivable) {
				StreetUtilities.setTypeLabel(src, (Derivable) d);				
			}
		}
	}
	
	private static void setTypeLabel(IDerivableSource src, Derivable d) {
		String label = d.isTransient() ? d.getTypeLabel() : ReevaluateShapeAttributesCommand.getShapeType(d, d.getModel().getAttributeMap());		
		
		// "LotCorner" is split by source type into LotCornerN for nodes and LotCornerB for
		// everything else, matching the keys in the map.
		if ("LotCorner".equals(label)){
			label = label + (src instanceof CEStreetNode ? "N" : "B");
		}
				
		String mapResult = TYPE_MAP.get(label);
		// If the shape type has no label, the start rule is tried next; if neither maps, the
		// derivable keeps its current label.
		if(mapResult == null) {
			// try the start rule instead, if present.
			mapResult = TYPE_MAP.get(d.getStartRule());
		}
		
		if(mapResult != null) {
			d.setTypeLabel(mapResult);
		}	
	}
    
	/**
	 * Can be used to categorize the different CE street shape types.	 
	 * @param derivables
	 * @param shapes
	 * @return the number of produced shapes
	 */
	public static int getStreetShapesAndDerivationContexts(IDerivable[] derivables, Collection<Object> shapes) {		
		
		int numShapes = 0;
		
		if(derivables == null || derivables.length == 0)
			return numShapes; 
		
		String sidewalkType = StreetUtilities.getTypeLabel(StreetType.Sidewalk);
		for(IDerivable d : derivables) {						
			if(d instanceof Derivable) {
				// Reference comparison: it relies on the interned strings from TYPE_MAP, since
				// both sides come from that map.
				if(StreetUtilities.getTypeLabel((Derivable) d) != sidewalkType) {
					// it is not a sidewalk
					
					if(shapes != null) {
						shapes.add(d);
						StreetUtilities.addDerivationContext(d, shapes);	
					}					
					numShapes++;					
				}			
			}		
		}
		return numShapes;
	}
	
	public static void addDerivationContext(IDerivable d, Collection<Object> shapes) {
		DerivationContext dc = d.getDerivationContext();
		if(dc != null) {
			shapes.add(dc);
		}	
	}

	public static Set<Object> promoteDerivablesToSources(Collection<?> objects) {
		// selection may contain derivables. get the sources instead.
		Set<Object> result = new IdentityHashSet<Object>();
		for(Object o : objects) {
			if(o instanceof Derivable) {
				result.add(((Derivable) o).getDerivableSource());
			}
			else {
				result.add(o);
			}
		}
		return result;
	}

	public static IDerivable[] derivablesWithoutTransients(IDerivable[] derivables) {
		if(derivables != null) {
			int newSize = 0;
			for(IDerivable d : derivables) {
				if(d.isTransient() == false) {
					newSize++;
				}
			}
			// The same array is returned when nothing is transient; a null input is returned as
			// null.
			if(newSize == derivables.length)
				return derivables;
			
			IDerivable[] withoutTrans = new IDerivable[newSize];
			
			int idx = 0;
			for(IDerivable d : derivables) {
				if(d.isTransient() == false) {
					withoutTrans[idx++] = d;
				}
			}
			
			return withoutTrans;
		}
		return derivables;
	}	

}
