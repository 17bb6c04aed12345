/*
 * A street graph edge between two CEStreetNode ends that holds its derived street shapes, a center
 * and an offset cubic curve, and road-type attributes kept in the model's attribute map. Rendering
 * fills line buffers from the sampled center cubic, or from a straight node-to-node line while
 * shapes are invalid. Picking tests the sampled offset cubic and ray hits test the center cubic,
 * each after projection by the viewport matrix. The bounding box is cached from node positions,
 * curve handles and both cubics. Static scratch arrays are shared by all instances, so results
 * left in them are overwritten by the next call on any segment.
 */
package com.talmetra.cestreet;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.ceexport.IExportable;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CEOperation;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cestreet.inspectors.SegmentTessellationAttributeSourceList;
import com.talmetra.cga.Derivable;
import com.talmetra.cga.IAssignRulesToSourceMarker;
import com.talmetra.cga.IShapeSourceProvider;
import com.talmetra.geometry.streets.Connector;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.caf.IAssociatedObjectProvider;
import org.corebounce.caf.IPromoteToDerivableSource;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.RefList;
import org.corebounce.inspectors.IInspectorLeadObjectProvider;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DIsolationExpandable;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.buffers.BuffersToBufferObjectSpan;
import org.corebounce.lib3d2.buffers.BuffersToTypesSet;
import org.corebounce.lib3d2.buffers.C3DBufferMaterial;
import org.corebounce.lib3d2.buffers.C3DBufferObjects;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.units.C3DBufferContentUnit;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

@CEContainer
public class CEStreetSegment extends CEGraphEdge<CEStreetNode> implements
		ITypeLabelProvider,
		IAttributeSourceProvider,
		IExportable,
		Comparable<CEStreetSegment>,
		IAssignRulesToSourceMarker,
		IC3DIsolationExpandable,
		IShapeSourceProvider,
		IAssociatedObjectProvider,
		IPromoteToDerivableSource,
		IInspectorLeadObjectProvider,
		IC3DBufferObject.IAdditionalUpdateObjects {
	public static final String AB_SHAPE_CREATION = "/ce/street/shapeCreation";
	public static final String AS_STREET_TYPE = "type";
	public static final String AF_STREET_WIDTH = "/ce/street/streetWidth";
	public static final String AF_STREET_OFFSET = "/ce/street/streetOffset";
	public static final String AF_SIDEWALK_WIDTH_LEFT = "/ce/street/sidewalkWidthLeft";
	public static final String AF_SIDEWALK_WIDTH_RIGHT = "/ce/street/sidewalkWidthRight";
	public static final String AF_CREATION_STEP = "creationStep";
	public static final String AB_STREET_PRINCIPLE_0 = "principleStreetStart";
	public static final String AB_STREET_PRINCIPLE_1 = "principleStreetEnd";
	
	public static final String AF_STREET_LANE_WIDTH = "/ce/street/laneWidth";
	public static final String AF_PRECISION = "/ce/street/precision";
	
	/**
	 * Slot indices for the street shape and the left and right sidewalk shapes; NUM_STREET_SHAPES
	 * counts these three slots.
	 */
	public static final int ABSIDX_STREET_SHAPE = 0;
	public static final int ABSIDX_LEFT_SIDEWALK_SHAPE = 1;
	public static final int ABSIDX_RIGHT_SIDEWALK_SHAPE = 2;
	public static final int NUM_STREET_SHAPES = 3;
	
	/**
	 * Each type keeps its label and the label split on spaces; hasStandardName compares segment
	 * labels against these words, e.g. MAJOR gives ["Major", "Edge"].
	 */
	public enum RoadType {
		MAJOR("Major Edge"),
		MINOR("Minor Edge"),
		NDEF("ndef"),
		UNKNOWN("unknown");
		
		private String[] words;
		private String label;
		
		private RoadType(final String label) {
			this.label = label;
			this.words = TextUtilities.split(label, ' ');
		}
		
		/**
		 * Any name that OldRoadType.valueOf rejects, including null, lands in the catch and yields
		 * NDEF; "H" gives MAJOR and "S" gives UNKNOWN.
		 */
		public static RoadType fromOld(String str) {
			try {
				return OldRoadType.valueOf(str).newType;
			} catch (Exception exc) {
				return RoadType.NDEF;
			}
		}
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * The small size picks the scene-editor icon and any other size the inspector icon, the
		 * same choice getTypeImage makes.
		 */
		public static Image getImage(ITypeLabelProvider.ImageSize size) {
			return ImageRegistry.getPluginImage(Activator.ID, size == ITypeLabelProvider.ImageSize.SMALL_16x16
							? "/icons/objects/CE-sceneEditor-street.svg" //$NON-NLS-1$
							: "/icons/objects/CE-inspector-street.svg"); //$NON-NLS-1$
		}
		
		public String[] getWords() {
			return words;
		}
	}
	
	/**
	 * Legacy names, each mapped to the current RoadType that fromOld returns.
	 */
	enum OldRoadType {
		S(RoadType.UNKNOWN),
		C(RoadType.UNKNOWN),
		R(RoadType.MINOR),
		H(RoadType.MAJOR),
		NDEF(RoadType.NDEF);
		
		OldRoadType(RoadType newType) {
			this.newType = newType;
		}
		
		public RoadType newType;
	}
	
	/**
	 * Set once by dispose so that a second dispose call returns early.
	 */
	private boolean disposed;
	/**
	 * Full array including transient shapes; derivablesNoTransient is the same array filtered, and
	 * both are replaced together in setDerivables.
	 */
	private IDerivable[] derivables;
	private IDerivable[] derivablesNoTransient;
	private Derivable transientDerivable;
	
	/**
	 * Starts true, so until setInvalidShapes(false) fillBuffers draws a plain line between the two
	 * node positions.
	 */
	private boolean invalidShapes = true;
	
	public CEStreetSegment(CEJournal journal) {
		super(journal);
	}
	
	public CEStreetSegment(CEModel model, CEStreetNode node0, CEStreetNode node1) {
		super(model, node0, node1);
	}
	
	@Override
	public void dispose() {
		// The transient derivable is disposed and cleared before the base class is disposed.
		if (isDisposed()) return;
		if (transientDerivable != null) {
			transientDerivable.dispose();
			transientDerivable = null;
		}
		this.disposed = true;
		super.dispose();
	}
	
	public boolean isDisposed() {
		return this.disposed;
	}
	
	/**
	 * True only when the label is the road type's words followed by exactly one more word; for
	 * MINOR, "Minor Edge 12" splits into three tokens and passes, while "Minor Edge" has too few
	 * tokens and fails.
	 */
	public boolean hasStandardName() {
		RoadType roadType = getRoadType();
		String[] split = TextUtilities.split(getLabel(), ' ');
		if (split.length - 1 != roadType.getWords().length) return false;
		for (int n = 0; n < roadType.getWords().length; n++) {
			if (!split[n].equals(roadType.getWords()[n])) return false;
		}
		return true;
	}
	
	@Override
	public CEStreetLayer getLayer() {
		return (CEStreetLayer) super.getLayer();
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
						.append("  GraphEdge:") //$NON-NLS-1$
						.append(getNode0())
						.append(getNode1())
						.toString();
	}
	
	@Override
	public void handle(CEOperation operation, CEJournal journal, int status, Object object) {
		super.handle(operation, journal, status, object);
		// After base handling, a CEStreetSegmentAttribute payload is copied onto this segment.
		if (object instanceof CEStreetSegmentAttribute) {
			((CEStreetSegmentAttribute) object).copyTo(this);
		}
	}
	
	/**
	 * Returns the end that is farther in 2D from node, and node1 on a tie; passing node0 itself
	 * gives distance 0 to node0, so node1 is returned.
	 */
	public CEStreetNode getFarNode(CEStreetNode node) {
		return node.distance2D(getNode0()) > node.distance2D(getNode1())
						? getNode0() : getNode1();
	}
	
	/**
	 * Returns a buffer index: MAJOR roads use the double-line buffer and every other type uses the
	 * single-line buffer.
	 */
	protected int getLineType() {
		return getRoadType() == RoadType.MAJOR
				? C3DBufferContentUnit.Buffers.DOUBLELINES.ordinal()
				: C3DBufferContentUnit.Buffers.LINES.ordinal();
	}
	
	@Override
	public String getTypeLabel() {
		return I18N.SEGMENT.value();
	}
	
	@Override
	public Image getTypeImage(ITypeLabelProvider.ImageSize size) {
		return ImageRegistry.getPluginImage(Activator.ID, size == ITypeLabelProvider.ImageSize.SMALL_16x16
						? "/icons/objects/CE-sceneEditor-street.svg" //$NON-NLS-1$
						: "/icons/objects/CE-inspector-street.svg"); //$NON-NLS-1$
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/objects/CE-sceneEditor-street.svg"); //$NON-NLS-1$
	}
	
	@Override
	public float getTypeSortKey() {
		return 3000;
	}
	
	public int getCreationStep() {
		return getCreationStep(getModel().getAttributeMap());
	}
	
	public int getCreationStep(CEObjectAttributeMap attributeManager) {
		// The step is stored as a float and truncated, so 2.9 reads as 2.
		return (int) attributeManager.getFloatVal(this, AF_CREATION_STEP);
	}
	
	public RoadType getRoadType() {
		return getRoadType(getModel().getAttributeMap());
	}
	
	/**
	 * Reads the "type" attribute first; a missing or unparsable value falls back to the legacy
	 * "roadType" attribute. HIGHWAY and ROAD also write the new attribute, so the next read takes
	 * the first branch. Any other value gives UNKNOWN and writes nothing.
	 */
	public RoadType getRoadType(CEObjectAttributeMap attributeManager) {
		try {
			String val = attributeManager.getStringVal(this, AS_STREET_TYPE);
			if (val != null) return RoadType.valueOf(val);
		} catch (Throwable exc) {
			//Ignore
		}
		
		String oldValue = attributeManager.getStringVal(this, "roadType");
		if ("HIGHWAY".equals(oldValue)) {
			attributeManager.put(this, AS_STREET_TYPE, RoadType.MAJOR.name());
			return RoadType.MAJOR;
		} else if ("ROAD".equals(oldValue)) {
			attributeManager.put(this, AS_STREET_TYPE, RoadType.MINOR.name());
			return RoadType.MINOR;
		}
		return RoadType.UNKNOWN;
	}
	
	@Override
	public Object[] getChildren(Object parent) {
		// Only non-transient derivables are shown as children; a null array becomes an empty one.
		Object[] derivables = getDerivables(false);
		if (derivables == null) {
			derivables = ClassUtilities.EMPTY_ObjectA;
		} else {
			StreetUtilities.setTypeLabels(this, derivables);
		}
		return derivables;
	}
	
	@Override
	public IDerivable[] getDerivables(boolean includingTransient) {
		return includingTransient
						? derivables : derivablesNoTransient;
	}
	
	@Override
	public void setDerivables(IDerivable[] derivables) {
		// Keeps the full and filtered arrays in step and calls resetBoundingBox.
		this.derivables = derivables;
		this.derivablesNoTransient = StreetUtilities.derivablesWithoutTransients(derivables);
		resetBoundingBox();
	}
	
	public void setInvalidShapes(boolean invalidShapes) {
		this.invalidShapes = invalidShapes;
	}
	
	/**
	 * Set from outside this class; getCurveParams reads offsetCubic, and the bounding box and
	 * relocate use both when they are non-null.
	 */
	private Connector.StreetCubic offsetCubic;
	private Connector.StreetCubic centerCubic;
	
	public Connector.StreetCubic getOffsetCubic() {
		return offsetCubic;
	}
	
	public void setOffsetCubic(Connector.StreetCubic offsetCubic) {
		this.offsetCubic = offsetCubic;
	}
	
	public Connector.StreetCubic getCenterCubic() {
		return centerCubic;
	}
	
	public void setCenterCubic(Connector.StreetCubic centerCubic) {
		this.centerCubic = centerCubic;
	}
	
	//Graph
	public CEStreetBlock[] getBlocks() {
		return getLayer().getBlocks(this);
	}
	
	public void handleLegacyAttributes() {
		// Runs only for models that isOlderThan reports as older than the given version. It turns
		// shape creation off with the user as source, marks the width attributes that hold values
		// as object-sourced, then sends one PROPERTY_CHANGED.
		if (CEModelProvider.getDefault().isOlderThan(getModel(), 2010, 1)) {
			CEObjectAttributeMap attributeManager = getModel().getAttributeMap();
			attributeManager.putNoUpdate(this, AB_SHAPE_CREATION, false);
			CEModelUtilities.setAttributeSourceNoUpdate(this, AB_SHAPE_CREATION, CEObjectAttributeMap.USER_UUID, attributeManager);
			setObjectSource(AF_STREET_WIDTH);
			setObjectSource(AF_SIDEWALK_WIDTH_LEFT);
			setObjectSource(AF_SIDEWALK_WIDTH_RIGHT);
			getModel().getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, getLayer(), this);
		}
	}
	
	@Override
	public CEStreetSegment copy() {
		return GraphOperations.createSegment(getModel(), getNode0(), getNode1(), getLabel());
	}
	
	private void setObjectSource(String attrPath) {
		CEObjectAttributeMap attrMng = getModel().getAttributeMap();
		// The value is looked up under the path minus "/ce/street/", e.g. "streetWidth", and the
		// source is set under the full path only when that value exists; attrPath must start with
		// that prefix.
		if (attrMng.hasValue(CGABackendInfo.SimpleType.FLOAT, this, attrPath.substring("/ce/street/".length()))) {
			CEModelUtilities.setAttributeSourceNoUpdate(this, attrPath, CEObjectAttributeMap.OBJECT_UUID, attrMng);
		}
	}
	
	@Override
	public SegmentTessellationAttributeSourceList getAttributeListForInspector(int attrSourceListID) {
		// attrSourceListID indexes SegmentAttrs.values directly, so an out-of-range id throws.
		return SegmentTessellationAttributeSourceList.getDefault(SegmentTessellationAttributeSourceList.SegmentAttrs.values[attrSourceListID]);
	}
	
	@Override
	public SegmentTessellationAttributeSourceList getAttributeList(int attrSourceListID) {
		// Same list as the inspector gets, but its filtered variant.
		return getAttributeListForInspector(attrSourceListID).filtered;
	}
	
	@Override
	public String getAttributeListLabel(int attrSourceListID) {
		// The three sidewalk kinds share one label; every other kind gets the segment label.
		switch (SegmentTessellationAttributeSourceList.SegmentAttrs.values[attrSourceListID]) {
		case LEFT_SIDEWALK:
			return I18N.SIDEWALK_PARAMETERS.value();
		case RIGHT_SIDEWALK:
			return I18N.SIDEWALK_PARAMETERS.value();
		case BOTH_SIDEWALKS:
			return I18N.SIDEWALK_PARAMETERS.value();
		default:
			return I18N.SEGMENT_PARAMETERS.value();
		}
	}
	
	@Override
	public int getNumAttributeLists() {
		return 1;
	}
	
	/**
	 * Shared 256-entry scratch polylines: tmpPolyline serves fillBuffers, and tmpPolyline2 serves
	 * intersection tests and getPolyline.
	 */
	private static final Vector3Df[] tmpPolyline = TransitionUtilities.allocateVec256();
	private static final Vector3Df[] tmpPolyline2 = TransitionUtilities.allocateVec256();
	
	private static final C3DBoundingBox tmpBB = new C3DBoundingBox();
	
	public Vector3Df getSamplingPosXZ() {
		return getBoundingBox().getCenter();
	}
	
	public boolean hasInvalidShapes() {
		return invalidShapes;
	}
	
	public void getCurveParams(Vector3Df P0, Vector3Df T0, Vector3Df P1, Vector3Df T1) {
		// Copies the offset cubic's points and tangents into the caller's vectors; offsetCubic
		// must already be set.
		assert (P0 != null && T0 != null && P1 != null && T1 != null);
		P0.set(offsetCubic.p0);
		T0.set(offsetCubic.t0);
		P1.set(offsetCubic.p1);
		T1.set(offsetCubic.t1);
	}
	
	@Override
	public int compareTo(CEStreetSegment arg0) {
		// Orders by node0, then by node1.
		int cmp = getNode0().compareTo(arg0.getNode0());
		if (cmp != 0) return cmp;
		return getNode1().compareTo(arg0.getNode1());
	}
	
	//BufferObjects
	public boolean fillBuffers(final C3DContext context,
			final C3DBufferObjects[] ebos,
			final BuffersToBufferObjectSpan tmpSpan,
			final BuffersToTypesSet typesSet,
			final RefList<C3DBufferMaterial> materials,
			IC3DBufferObject.FillType fillType,
			final BuffersToBufferObjectSpan expandSpan) {
		
		// When a type set is given and lacks vertex data for this line kind, nothing is written;
		// true means no span was handed to expandSpan.
		if (typesSet != null &&
				!typesSet.buffersHaveType(C3DBufferContentUnit.Buffers.valuesro()[getLineType()], C3DBufferObjects.Type.VERTEX)) {
			return true;
		}
		
		boolean expanded = false;
		// Each of the numPoints - 1 edges takes two vertices, e.g. 5 points give 8; invalid shapes
		// use the 2 node positions, and fewer than 2 points give 0.
		int numPoints = invalidShapes
				? 2 : StreetGlobals.compCenterCubicFull(this, tmpPolyline);
		final int size = numPoints < 2 ? 0 : 2 * (numPoints - 1);
		
		final int lineType = getLineType();
		// Number of vertices already reserved for this segment in this line kind.
		final int begin = tmpSpan.getSpanLength(lineType);
		// New data that does not fit the reserved span is appended instead of replaced; the old
		// spans of both line kinds are handed to expandSpan when one is given.
		if (fillType == IC3DBufferObject.FillType.REPLACE && size > begin) {
			if (expandSpan != null) {
				expanded |= tryErase(tmpSpan, C3DBufferContentUnit.Buffers.LINES.ordinal(), expandSpan);
				expanded |= tryErase(tmpSpan, C3DBufferContentUnit.Buffers.DOUBLELINES.ordinal(), expandSpan);
			}
			fillType = IC3DBufferObject.FillType.APPEND;
		}
		
		C3DBufferObjects ebo = ebos[lineType];
		final C3DBufferObjects.C3DBufferObject edgeBO = ebo.getBufferObject(C3DBufferObjects.Type.VERTEX);
		
		// On append the vertex buffer grows before begin and the selection buffer grows and seeks
		// after it, each by size.
		if (fillType == IC3DBufferObject.FillType.APPEND) {
			edgeBO.growElements(size);
		}
		
		ebo.begin(tmpSpan, lineType, fillType);
		
		if (fillType == IC3DBufferObject.FillType.APPEND) {
			ebo.getBufferObject(C3DBufferObjects.Type.SEL).growElementsAndSeek(size);
		}
		
		if (!invalidShapes) {
			// Shared polyline points are written twice, once per edge, which matches size.
			final int edges = numPoints - 1;
			for (int i = 0; i < edges; ++i) {
				edgeBO.putFloats(tmpPolyline[i].c);
				edgeBO.putFloats(tmpPolyline[i + 1].c);
			}
		} else {
			// First three floats of each node position, giving a single edge of two vertices.
			final float[] p0 = getNode0().getPosition();
			final float[] p1 = getNode1().getPosition();
			edgeBO.putFloats(p0, 0, 3);
			edgeBO.putFloats(p1, 0, 3);
		}
		
		if (fillType == IC3DBufferObject.FillType.REPLACE) {
			if (size < begin) {
				// Short spans (under 16 vertices), or spans that stay more than half full, are
				// padded with zeros: (begin - size) vertices of 3 floats each. For example, begin
				// 10 and size 6 write 12 zero floats. Larger, mostly emptied spans are shrunk
				// instead, when an expandSpan can take their tail.
				if (begin < 16 || size > begin / 2 || expandSpan == null) {
					int off = (begin - size) * 3;
					for (int n = 0; n < off; ++n) {
						edgeBO.putFloat(0);
					}
				} else {
					// Shifts begin past the new data so that only the tail goes to expandSpan,
					// then restores begin and shrinks end; a span from 100 to 140 with size 10
					// hands over 110 to 140 and keeps 100 to 110.
					tmpSpan.setBegin(lineType, tmpSpan.getBegin(lineType) + size);
					expanded |= tryErase(tmpSpan, lineType, expandSpan);
					tmpSpan.setBegin(lineType, tmpSpan.getBegin(lineType) - size);
					tmpSpan.setEnd(lineType, tmpSpan.getBegin(lineType) + size);
				}
			}
		}
		
		ebo.end(tmpSpan, lineType, fillType);
		// False when any span was handed to expandSpan.
		return !expanded;
	}
	
	/**
	 * Copies the span bounds of buffer id into expandSpan when the span is non-empty, and reports
	 * whether it did.
	 */
	private static boolean tryErase(BuffersToBufferObjectSpan tmpSpan, int id, BuffersToBufferObjectSpan expandSpan) {
		if (tmpSpan.getSpanLength(id) <= 0) return false;
		expandSpan.setBegin(id, tmpSpan.getBegin(id));
		expandSpan.setEnd(id, tmpSpan.getEnd(id));
		return true;
	}
	
	/*
	 * Collects the buffer objects of all sources reachable from both end nodes.
	 */
	@Override
	public void addUpdateObjects(ChangeCore.Change change, Set<IC3DBufferObject> objects) {
		// Without a layer nothing is added; the identity set keeps distinct sources that compare
		// equal, and only sources that are buffer objects are collected.
		final CEStreetLayer streetLayer = getLayer();
		if (streetLayer == null) return;
		final Set<IDerivableSource> expanded = new IdentityHashSet<>();
		GraphUtilities.expand(Arrays.asList(getNodes()),
				streetLayer.getGraphContext()._getNode2Seg(), expanded);
		for (IDerivableSource source : expanded) {
			if (source instanceof IC3DBufferObject) {
				objects.add((IC3DBufferObject) source);
			}
		}
	}
	
	//Intersection
	@Override
	public boolean getIntersection(C3DContext context, float[] viewport, IC3DIntersectableObject.IntersectionMode mode, Collection<IC3DIntersectableObject> dst) {
		// Only INTERSECTS_OBJECT with both offset centers present uses the curve test; every other
		// case goes to the base class.
		if (mode != IC3DIntersectableObject.IntersectionMode.INTERSECTS_OBJECT) {
			return super.getIntersection(context, viewport, mode, dst);
		} else if (getNode0().getOffsetCenter() == null
				|| getNode1().getOffsetCenter() == null) {
			return super.getIntersection(context, viewport, mode, dst);
		}
		
		// A hit is any edge of the projected offset polyline that overlaps the unit box.
		int numPoints = StreetGlobals.compOffsetCubicFull(this, tmpPolyline2);
		if (intersectPolyline(viewport, tmpPolyline2, numPoints) == -1) {
			return false;
		}
		
		dst.add(this);
		return true;
	}
	
	@Override
	public boolean getIntersection(C3DIntersectionRaster raster, IC3DIntersectableObject.IntersectionMode mode, Collection<IC3DIntersectableObject> dst) {
		// This mode never matches against a raster; a null dst still lets a contained polyline
		// report true.
		if (mode == IC3DIntersectableObject.IntersectionMode.INTERSECTS_OBJECT) {
			return false;
		} else if (getNode0().getOffsetCenter() == null
				|| getNode1().getOffsetCenter() == null) {
			return super.getIntersection(raster, mode, dst);
		} else {
			int numPoints = StreetGlobals.compOffsetCubicFull(this, tmpPolyline2);
			if (!raster.containsPolyline(tmpPolyline2, numPoints, false)) {
				return false;
			}
			if (dst != null) {
				dst.add(this);
			}
			return true;
		}
	}
	
	//Ray intersection
	private static final Vector3Df[] tmpV = TransitionUtilities.allocateVec256();
	/**
	 * A box centered at the origin with half size 1, so it spans -1 to 1 on each axis of the
	 * projected space.
	 */
	private static final float[] boxcenter = new float[] { 0, 0, 0 };
	private static final float[] halfsizes = new float[] { 1, 1, 1 };
	
	@Override
	public boolean getRayIntersection(C3DContext context, float[] viewport, IC3DIntersectableObject.IntersectionModeRay mode, Vector3Df orig, Vector3Df dir, IC3DIntersectableObject.RayIntersectionResult result) {
		
		// The cached box is copied before it is enlarged by 10, so the cheap ray pre-test leaves
		// it unchanged.
		tmpBB.set(getBoundingBox());
		tmpBB.enlarge(10);
		if (!C3DIntersection.intersectsRayBBox(tmpBB, orig, dir)) {
			return false;
		}
		
		// Uses the center cubic and the first projected edge inside the unit box, then takes the
		// closest approach between the ray and that edge's line, giving the ray parameter and the
		// point on the edge.
		int numPoints = StreetGlobals.compCenterCubicFull(this, tmpPolyline2);
		int edge = intersectPolyline(viewport, tmpPolyline2, numPoints);
		if (edge == -1) {
			return false;
		}
		
		final IntersectionUtilities.LineLine3DResult hit =
				IntersectionUtilities.lineLine3D(orig, dir, tmpPolyline2[edge], tmpPolyline2[edge + 1].sub(tmpPolyline2[edge]), null);
		
		result.add(this, hit.t0, hit.p1, 0.1f);
		
		return true;
	}
	
	/**
	 * Projects each point into tmpV with the viewport matrix and returns the first edge index
	 * whose segment overlaps the unit box, or -1; num below 2 gives -1 and num is bounded by the
	 * 256 scratch entries.
	 */
	private static int intersectPolyline(float[] viewport, Vector3Df[] polyline, int num) {
		for (int i = 0; i < num; ++i) {
			Utilities3D.applyMatrix(viewport, polyline[i].c, 0, tmpV[i].c);
		}
		for (int i = 0, n = num - 1; i < n; ++i) {
			if (OverlapUtilities.lineBox3D(boxcenter, halfsizes, tmpV[i].c, tmpV[i + 1].c)) {
				return i;
			}
		}
		return -1;
	}
	
	//Bounding box
	@Override
	public C3DBoundingBox getBoundingBox() {
		// Built once from the two node positions and the adapted handles, where P1 = P0 + H0 and
		// P2 = P3 + H1, then widened by the handle tips of whichever cubics exist.
		if (bb == null) {
			bb = new C3DBoundingBox();
			tmpP[0].set(getNode0().getPosition());
			tmpP[3].set(getNode1().getPosition());
			getCurveHandle(tmpH[0], true);
			getCurveHandle(tmpH[1], false);
			TransitionUtilities.adaptHandlesRelative(tmpP[0], tmpH[0], tmpP[3], tmpH[1], tmpH[0], tmpH[1]);
			tmpP[0].add(tmpH[0], tmpP[1]);
			tmpP[3].add(tmpH[1], tmpP[2]);
			
			for (int i = 0; i < 4; ++i) {
				bb.add(tmpP[i]);
			}
			
			//Include the handle end points of both cubics
			for (Connector.StreetCubic cubic : new Connector.StreetCubic[] { centerCubic, offsetCubic }) {
				if (cubic != null) {
					bb.add(cubic.p0.c[0] + cubic.t0.c[0], cubic.p0.c[1] + cubic.t0.c[1], cubic.p0.c[2] + cubic.t0.c[2]);
					bb.add(cubic.p1.c[0] + cubic.t1.c[0], cubic.p1.c[1] + cubic.t1.c[1], cubic.p1.c[2] + cubic.t1.c[2]);
				}
			}
		}
		return bb;
	}
	
	/**
	 * Shared scratch for the four control points and two handles.
	 */
	private static Vector3Df[] tmpP = TransitionUtilities.allocateVec(4);
	private static Vector3Df[] tmpH = TransitionUtilities.allocateVec(2);
	
	//Transform
	@Override
	public void relocate(double posX, double posY, double posZ) {
		// Every derivable, including transient ones, and both cubics move by the same offsets as
		// the base edge.
		super.relocate(posX, posY, posZ);
		if (this.derivables != null) {
			for (IDerivable derivable : this.derivables) {
				derivable.relocate(posX, posY, posZ);
			}
		}
		if (offsetCubic != null) offsetCubic.relocate(posX, posY, posZ);
		if (centerCubic != null) centerCubic.relocate(posX, posY, posZ);
	}
	
	@Override
	public Iterator<Object> scriptObjectIterator() {
		// Order is non-transient derivables, then node0 and node1, then the layer's blocks when a
		// layer exists.
		List<Object> visibles = new ArrayList<Object>();
		if (getDerivables(false) != null) {
			for (IDerivable derivable : getDerivables(false)) {
				visibles.add(derivable);
			}
		}
		visibles.add(getNode0());
		visibles.add(getNode1());
		if (getLayer() != null) {
			for (CEStreetBlock block : getLayer().getBlocks(this)) {
				visibles.add(block);
			}
		}
		return visibles.iterator();
	}
	
	@Override
	public String getShapeSourcePrefix() {
		return "/ce/street/";
	}
	
	@Override
	public void getAssociatedObjects(Collection<Object> dst) {
		// The segment removes itself; when no street shapes or derivation contexts are added, the
		// transient derivable is added instead.
		dst.remove(this);
		if (StreetUtilities.getStreetShapesAndDerivationContexts(derivables, dst) == 0) {
			dst.add(getTransientDerivable());
		}
	}
	
	Derivable getTransientDerivable() {
		// Created on first use and reused until dispose clears it.
		if (this.transientDerivable == null) {
			this.transientDerivable = Derivable.createTransient(this, StreetUtilities.getTypeLabel(CEStreetShape.StreetType.Street));
		}
		return this.transientDerivable;
	}
	
	@Override
	public Object tryPromoteToDerivableSource() {
		return this;
	}
	
	public static SegmentTessellationAttributeSourceList.SegmentAttrs getSegementAttrs(Derivable derivable) {
		// The street type label gives STREET; otherwise the "sidewalkSide" attribute picks Left or
		// Right, and any other value gives STREET.
		if (CEStreetShape.StreetType.Street.getLabel().equals(derivable.getTypeLabel())) {
			return SegmentTessellationAttributeSourceList.SegmentAttrs.STREET;
		}
		String attrSidewalk = derivable.getModel().getAttributeMap().getString(derivable, "sidewalkSide");
		if ("Left".equals(attrSidewalk)) {
			return SegmentTessellationAttributeSourceList.SegmentAttrs.LEFT_SIDEWALK;
		}
		if ("Right".equals(attrSidewalk)) {
			return SegmentTessellationAttributeSourceList.SegmentAttrs.RIGHT_SIDEWALK;
		}
		return SegmentTessellationAttributeSourceList.SegmentAttrs.STREET;
	}
	
	public void fixAttributes(int shapeType) {
		// Each listed shapeType moves attribute slots; 6 moves slot 1 to 2 before slot 0 to 1, and
		// other values change nothing.
		switch (shapeType) {
		case 2:
			moveAttributes(0, 1);
			break;
		case 4:
			moveAttributes(0, 2);
			break;
		case 5:
			moveAttributes(1, 2);
			break;
		case 6:
			moveAttributes(1, 2);
			moveAttributes(0, 1);
			break;
		default:
			break;
		}
	}
	
	private void moveAttributes(int src, int dst) {
		// Both ends use this segment's own UUID, so only the slot index changes.
		getModel().getAttributeMap().moveAttributes(
				getUUID(), src,
				getUUID(), dst);
	}
	
	public Vector3Df[] getPolyline() {
		int numPoints = StreetGlobals.compOffsetCubicFull(this, tmpPolyline2);
		// The returned points are copied so that callers do not keep the shared scratch vectors.
		// It is null when no points exist.
		return numPoints == 0 ? null : Arrays.stream(tmpPolyline2, 0, numPoints).map(Vector3Df::new).toArray(Vector3Df[]::new);
	}
	
	@Override
	public Object getLeadObject() {
		// The first derivable, which may be transient, or the segment itself when none exist.
		return derivables == null || derivables.length == 0 ? this : derivables[0];
	}
	
	@Override
	public void isolationExpand(Set<IC3DObject> objects) {
		// Isolation adds the same associated objects that StreetUtilities collects for this
		// segment.
		StreetUtilities.addAssociatedObjects(this, objects);
	}
	
}
