/*
 * Models a street block whose boundary is a closed cycle of directed street segments, and renders,
 * hit-tests and subdivides its outline. updateGeometry builds a contour from the connector and the
 * node transitions, then simplifyAndSetGeometry drops nearly collinear points to produce the
 * geometry and a map from each vertex back to a boundary node index. That geometry drives buffer
 * filling as line pairs, intersection tests, the bounding box, vertex copying and the distance
 * weights for subdivision contours. The block UUID is either generated lazily or recovered from
 * the block ids stored on its boundary nodes, and that recovery also migrates legacy attributes.
 * The static scratch lists are shared by every instance and are cleared after each use, so these
 * methods must not run concurrently.
 */
package com.talmetra.cestreet;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEStreetBlock;
import com.talmetra.ceshape.algos.Subdivision;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.cestreet.inspectors.SubdivisionAttributeSourceList;
import com.talmetra.cga.AbstractAttributeSourceRow;
import com.talmetra.cga.IDefaultValueProvider;
import com.talmetra.cga.IShapeSourceProvider;
import com.talmetra.cga.UIDerivationContext;
import com.talmetra.geometry.streets.Connector;
import com.talmetra.geometry.streets.transitions.ITransition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.collections.FloatList;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.collections.RefList;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DIsolationExpandable;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DUIVertexProvider;
import org.corebounce.lib3d2.buffers.BuffersToBufferObjectSpan;
import org.corebounce.lib3d2.buffers.BuffersToTypesSet;
import org.corebounce.lib3d2.buffers.C3DBufferMaterial;
import org.corebounce.lib3d2.buffers.C3DBufferObjects;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.trans.IC3DRelocatable;
import org.corebounce.lib3d2.units.C3DBufferContentUnit;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * A block exposes its contour as a line buffer object, as a vertex provider for vertex operations,
 * and as an attribute and shape source whose derivables are its generated shapes.
 */
public final class CEStreetBlock extends AbstractDerivableSource implements
	ICEStreetBlock,
	IAttributeSourceProvider,
	IC3DBufferObject,     ///< to show block contour
	ITypeLabelProvider,
	IC3DUIVertexProvider, ///< for vertex operations
	IC3DRelocatable,
	IC3DIsolationExpandable,
	IShapeSourceProvider
{
	/**
	 * default shape name suggestion when subdividing a block with arbitrary
	 * shape
	 */
	public static final String DEFAULT_NAME = "Block";
	public static final String DEFAULT_SHAPE_SYMBOL = "Lot";
	public static final String DEFAULT_CORNER_SHAPE_SYMBOL = "LotCorner";
	public static final String DEFAULT_INNER_SHAPE_SYMBOL = "LotInner";
	/**
	 * Lot symbol names in the order corner, inner, then the general default.
	 */
	public static final String[] DEFAULT_LOT_NAMES = { DEFAULT_CORNER_SHAPE_SYMBOL, DEFAULT_INNER_SHAPE_SYMBOL, DEFAULT_SHAPE_SYMBOL};

	/**
	 * Every attribute key below starts with the same prefix that getShapeSourcePrefix returns.
	 */
	public static final String AB_SHAPE_CREATION = "/ce/block/shapeCreation";
	public static final String AS_SUBDIVISION_TYPE = "/ce/block/type";
	public static final String AB_SUBDIVISION_RECURSIVE = "/ce/block/subdivisionRecursive";

	public static final String AF_LOT_AREA_MAX = "/ce/block/lotAreaMax";
	public static final String AF_LOT_AREA_MIN = "/ce/block/lotAreaMin";
	public static final String AF_FORCE_STREET_ACCESS = "/ce/block/forceStreetAccess";
	public static final String AF_IRREGULARITY = "/ce/block/irregularity";

	public static final String AF_LOT_WIDTH_MIN = "/ce/block/lotWidthMin";
	public static final String AS_LOT_ALIGNEMENT = "/ce/block/alignment";
	public static final String AF_CORNER_ANGLE_MAX = "/ce/block/cornerAngleMax";
	public static final String AF_CORNER_WIDTH = "/ce/block/cornerWidth";
	public static final String AF_OFFSET_WIDTH = "/ce/block/offsetWidth";
	public static final String AF_SEED = "/ce/block/seed";
	public static final String AF_SIMPLIFY = "/ce/block/simplify";
	public static final String AS_CORNER_ALIGNMENT = "/ce/block/cornerAlignment";
	public static final String AF_SHALLOW_LOT_FRAC = "/ce/block/shallowLotFrac";

	/**
	 * A street segment paired with the direction in which the block boundary traverses it.
	 * Ordering is by segment UUID, with forward before backward. equals follows compareTo, so the
	 * two directions of one segment compare unequal even though they share a hash code.
	 */
	public static class DirectedSegment implements Comparable<DirectedSegment>{
		public CEStreetSegment seg;
		public boolean forward;

		public DirectedSegment() {
		}

		public DirectedSegment(CEStreetSegment seg, boolean forward) {
			super();
			this.set(seg, forward);
		}

		/**
		 * Looks up, among the segments incident to n0, the first one whose other end is n1, and
		 * marks it forward when that segment starts at n0. If no such segment exists, seg stays
		 * null and only the assert catches it.
		 */
		DirectedSegment(CEStreetNode n0, CEStreetNode n1, CEStreetNode n2, Map<CEStreetNode, List<CEStreetSegment>> readOnly_node2Seg) {
			final List<CEStreetSegment> lseg = readOnly_node2Seg.get(n0);
			for (CEStreetSegment sg : lseg){
				if (sg.getOtherNode(n0) == n1){
					this.seg = sg;
					this.forward = (sg.getNode0() == n0);
					break;
				}
			}
			assert this.seg != null;
		}

		public DirectedSegment set(CEStreetSegment seg, boolean forward) {
			this.seg = seg;
			this.forward = forward;
			return this;
		}


		/**
		 * The start node in traversal order. For a backward segment this is the segment's own
		 * node1.
		 */
		public CEStreetNode getNode0(){
			return this.forward ?  this.seg.getNode0() :  this.seg.getNode1();
		}

		public CEStreetNode getNode1(){
			return this.forward ? this.seg.getNode1() :this.seg.getNode0();
		}

		@Override
		public int compareTo(DirectedSegment b) {
			int res = this.seg.getUUID().compareTo(b.seg.getUUID());
			if (res == 0){
				// Tie-break on the same segment: forward sorts first, so (s, true) compared with
				// (s, false) gives -1.
				return this.forward  == b.forward ? 0 :	 this.forward ? -1 : 1;
			}
			return res;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof DirectedSegment ){
				DirectedSegment b = (DirectedSegment) o;
				return this.compareTo(b) == 0;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return this.seg.getUUID().hashCode();
		}
	}

	/**
	 * The boundary in traversal order. Index i here is the "street node index" used by
	 * vertexIdx2streetNodeIdx and getStreetVertexAtIdx.
	 */
	private final List<DirectedSegment> dsegs;

	private C3DGeometry    geometry;
	/**
	 * For each vertex of the simplified contour, holds the dsegs index of the boundary node whose
	 * contour piece produced it.
	 */
	private int[] vertexIdx2streetNodeIdx;

	/**
	 * Cached UUID, read from the incident nodes when possible, otherwise
	 * generated on demand.
	 */
	private UUID uuid;

	private boolean disposed;

	private IDerivable[] derivables;

	/**
	 * Static scratch buffers shared by all blocks, filled by updateGeometry and cleared once the
	 * geometry has been set.
	 */
	private static final FloatList tmpContour = new FloatList();
	private static final IntList tmpVertex2Node = new IntList();
	private static final ArrayList<IC3DIntersectableObject> tmpResult = new ArrayList<>();
	private static final IC3DIntersectableObject.RayIntersectionResult tmpRayResult = new IC3DIntersectableObject.RayIntersectionResult();
	/**
	 * Set from within the package through setBarCoords. It stays null until then.
	 */
	private ConsistencyUtilities.BarCoords barCoords;
	/**
	 * At least two directed segments are required. The derivables start as an empty array, so
	 * relocate and the iterators never see null.
	 */
	public CEStreetBlock(List<DirectedSegment> dsegs, CEModel model, CEStreetLayer layer, DataProvider streetProvider, Connector connector) {
		super(model);
		assert(dsegs.size() >= 2);
		this.dsegs = dsegs;
		this.setLayer(layer); // needed by updateGeometry
		this.updateGeometry(streetProvider, connector);
		setDerivables(new IDerivable[0]);
	}

	@Override
	public void dispose() {
		// Repeated calls are no-ops, so super.dispose runs at most once.
		if (this.isDisposed()){
			return;
		}
		this.disposed = true;
		super.dispose();
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Flat xyz array of the simplified contour, three floats per vertex.
	 */
	public float[] getVertices() {
		return this.geometry.getVertexAttr()[0];
	}

	/**
	 * Street vertex i is the start node of the i-th directed segment, so i must be below the
	 * number of directed segments.
	 */
	public float[] getStreetVertexAtIdx(int i) {
		assert i >= 0 && i < this.getDirectedSegments().size();
		return this.getDirectedSegments().get(i).getNode0().getPosition();
	}
	/**
	 * For each directed segment, appends the contour between the transitions at its two ends and
	 * tags those points with i. It then walks around the end node to append the corner contour,
	 * tagging those points with the next index. The result is one closed contour in boundary
	 * order.
	 */
	public void updateGeometry(DataProvider streetProvider, Connector connector){
		// The old geometry is disposed before it is replaced, because this method can be called
		// again after construction.
		if (this.geometry != null){
			this.geometry.dispose();
		}
		final int n = this.dsegs.size();
		for (int i = 0; i < n; ++i){
			final DirectedSegment theDseg = this.dsegs.get(i);
			final CEStreetNode nn0 = theDseg.getNode0();
			final CEStreetNode nn1 = theDseg.getNode1();
			final ITransition t0 = streetProvider.getTransition(nn0);
			final ITransition t1 = streetProvider.getTransition(nn1);
			int m = connector.getContour(
					t0,
					t1,
					streetProvider.getConnection(theDseg.seg, nn0),
					streetProvider.getConnection(theDseg.seg, nn1),
					streetProvider.getPrecision(theDseg.seg),
					tmpContour);
			// Wraps around, so the corner after the last segment is attributed to boundary node 0.
			final int i2 = (i+1)%n;
			for (int kk = 0; kk < m; ++kk){
				tmpVertex2Node.add(i);
			}
			CEStreetSegment lastSeg = theDseg.seg;
			// The incident segment list of the end node comes from the layer's graph context. That
			// is why the constructor sets the layer first.
			List<CEStreetSegment> lseg = this.getLayer().getGraphContext()._getNode2Seg().get(nn1);
			int idx = lseg.indexOf(theDseg.seg);
			assert idx != -1;
			do{
				m = t1.getContour(
						streetProvider.getConnection(lastSeg, nn1),
						streetProvider.getPrecision(nn1),
						tmpContour);
				for (int kk = 0; kk < m; ++kk){
					tmpVertex2Node.add(i2);
				}
				// Steps to the previous incident segment cyclically; for example, with 4 segments,
				// index 0 goes to 3. The loop emits one transition contour per connection passed
				// until it reaches the next boundary segment.
				idx = (idx + lseg.size() - 1) % lseg.size();
				lastSeg = lseg.get( idx);
			}while(lastSeg !=  this.dsegs.get((i+1)%this.dsegs.size()).seg );
		}
		// The scratch lists must be cleared here, or the next block's contour would be appended to
		// this one.
		this.simplifyAndSetGeometry(tmpContour, tmpVertex2Node);
		tmpContour.clear();
		tmpVertex2Node.clear();

	}

	private static final IntList tmpToKeep = new IntList();

	/**
	 * Walks the contour and keeps a point only if its distance, as computed by projectOnto3D, from
	 * the last kept point and the next point is at least 0.0001. The last point is tested against
	 * the first kept point, so the closing corner is judged correctly.
	 */
	private void simplifyAndSetGeometry(FloatList fullContour, IntList vertex2Node) {

		StreetGeometryUtilities.Projection3DResult tmpResult = new StreetGeometryUtilities.Projection3DResult();
		final int n = fullContour.size()/3;
		//simplify the contour
		int lastIdx = n - 1;
		for (int i = 0; i < n; ++i){
			int i2 = (i+1)%n;
			if (i2 == 0){
				if(!tmpToKeep.isEmpty()){
					i2 = tmpToKeep.get(0);
				}
			}
			StreetGeometryUtilities.projectOnto3D(
					fullContour.get(3*i	),
					fullContour.get(3*i	+1),
					fullContour.get(3*i	+2),
					fullContour.get(3*lastIdx),
					fullContour.get(3*lastIdx   + 1),
					fullContour.get(3*lastIdx   + 2),
					fullContour.get(3*i2),
					fullContour.get(3*i2+1),
					fullContour.get(3*i2+2),
					tmpResult);
			// The negated comparison also drops a point whose distance is NaN.
			if (!(tmpResult.distance >= 0.0001F)){
				continue;
			}
			tmpToKeep.add(i);
			lastIdx = i;
		}
		final int m = tmpToKeep.size();
		// The full contour is kept when nothing was dropped, or when fewer than 3 points survive.
		// For example, n = 10 with m = 2 keeps all 10.
		if ((
				(m != n) &&
						m >= 3)
				== false){
			this.geometry = new C3DGeometry(fullContour.toSimpleArray());
			this.geometry.setSuperObject(this);
			// Reads the static tmpVertex2Node directly. When called from updateGeometry, this is
			// the same list as the vertex2Node parameter.
			this.vertexIdx2streetNodeIdx = tmpVertex2Node.toSimpleArray();
			tmpToKeep.clear();
			return;
		}
		float[] vertices = new float[3*m];
		this.vertexIdx2streetNodeIdx = new int[m];
		for (int i = 0; i < m; ++i){
			int idx = tmpToKeep.get(i);
			vertices[3 * i] = fullContour.get(3*idx);
			vertices[3 * i +1] = fullContour.get(3*idx + 1);
			vertices[3 * i +2] = fullContour.get(3*idx + 2);
			// Each kept vertex inherits the node tag of its original contour point.
			this.vertexIdx2streetNodeIdx[i] = tmpVertex2Node.get(idx);
		}
		this.geometry = new C3DGeometry(vertices);
		this.geometry.setSuperObject(this);
		tmpToKeep.clear();
	}

	/**
	 * Collapses the last keep points of an xyz list into just the final point. For example, with 5
	 * points (15 floats) and keep = 3, mark is 9: point 4 is copied into slot 2 and the floats
	 * from index 9 onward are removed, leaving p0, p1, p4. The assert requires at least one point
	 * before the collapsed run.
	 */
	static void removeAllButLast(FloatList l, int keep){
		final int n = l.size();
		int mark = n - 3 * (keep - 1);

		assert mark >= 3;
		l.set(mark - 3, l.get(n-3));
		l.set(mark - 2, l.get(n-2));
		l.set(mark - 1, l.get(n-1));
		for (int i = n-1; i >= mark; --i){
			l.remove(i);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<DirectedSegment> getDirectedSegments(){
		return this.dsegs;
	}

	@Override
	public CEStreetLayer getLayer(){
		return (CEStreetLayer) super.getLayer();
	}

	/**
	 * Generates a random UUID only when none has been set or recovered from the nodes. resetUUID
	 * forces a fresh one on the next call.
	 */
	@Override
	public UUID getUUID() {
		if (this.uuid == null) {
			this.uuid = UUIDGen.newUUID();
		}
		return this.uuid;
	}
	public void resetUUID(){
		this.uuid = null;
	}

	/**
	 * Writes the closed contour as independent line segments, two vertices per edge, and gives
	 * every vertex the custom highlight value in the selection buffer. It returns early with true
	 * when the type mask excludes block vertices.
	 */
	@Override
	public boolean fillBuffers(C3DContext context, C3DBufferObjects[] buffersArray,	BuffersToBufferObjectSpan span, BuffersToTypesSet typeMask,
			RefList<C3DBufferMaterial> materials, FillType fillType, BuffersToBufferObjectSpan lastSpan)
	{
		if (typeMask != null && !typeMask.buffersHaveType(C3DBufferContentUnit.Buffers.BLOCKS, C3DBufferObjects.Type.VERTEX)){
			return true;
		}
		boolean success = true;
		int bufferIdx = C3DBufferContentUnit.Buffers.BLOCKS.ordinal();
		// REPLACE is only possible when the existing span has the expected length. Otherwise the
		// old span is reported through lastSpan, the data is appended, and false is returned.
		if(fillType == FillType.REPLACE){
			if (this.allowFillTypeReplace(span) == false) {
				lastSpan.setBegin(bufferIdx, span.getBegin(bufferIdx));
				lastSpan.setEnd(bufferIdx, span.getEnd(bufferIdx));
				fillType = FillType.APPEND;
				success = false;
			}
		}
		final C3DBufferObjects buffers = buffersArray[bufferIdx];
		final int nbVertices = this.geometry.getVertexCount();
		 C3DBufferObjects.C3DBufferObject vertexBuffer = buffers.getBufferObject(C3DBufferObjects.Type.VERTEX).growElements(nbVertices * 2);
		 C3DBufferObjects.C3DBufferObject selBuffer = buffers.getBufferObject(C3DBufferObjects.Type.SEL).growElements(nbVertices * 2);
		 buffers.begin(span, bufferIdx, fillType);
		 float[] vertexArray = this.geometry.getVertexAttr()[0];
		 // Reserves 2n zero vertices, which the replace calls then overwrite.
		 for (int k = 0, loopTo = 2 * nbVertices; k < loopTo; ++k)
			 vertexBuffer.putFloat(0.0F).putFloat(0.0F).putFloat(0.0F);
		  // The layout for 3 vertices is v0 v1, v1 v2, v2 v0: each vertex after the first fills
		  // two consecutive slots, and the final slot closes back to v0.
		  vertexBuffer.replace(span.getBegin(bufferIdx), vertexArray, 0, 3);
		  for (int k = 1; k < nbVertices; ++k) {
			   vertexBuffer.replace(span.getBegin(bufferIdx) + 2 * k - 1, vertexArray, 3 * k, 3 * k + 3);
			   vertexBuffer.replace(span.getBegin(bufferIdx) + 2 * k, vertexArray, 3 * k, 3 * k + 3);
		  }
		  vertexBuffer.replace(span.getBegin(bufferIdx) + 2 * nbVertices - 1, vertexArray, 0, 3);
		  for (int k = 0, loopTo = 2*nbVertices; k < loopTo; ++k) {
			  selBuffer.putFloat(C3DBufferContentUnit.HighlightColor.CUSTOM.getFloat());
		  }
		  buffers.end(span, bufferIdx, fillType);
		return success;
	}

	@Override
	public void markUsedBuffers(BuffersToTypesSet set, boolean acceptMultiLayerCopy) {
		set.addTypeToBuffers(C3DBufferContentUnit.Buffers.BLOCKS, C3DBufferObjects.Type.VERTEX);
	}

	/**
	 *
	 * @param span
	 * @return whether the block can use replace fill type
	 */
	private boolean allowFillTypeReplace(BuffersToBufferObjectSpan span)  {
		// The existing span length is compared against twice the first entry of the geometry's
		// first face array.
		if (span.getSpanLength(C3DBufferContentUnit.Buffers.BLOCKS.ordinal()) == 2*this.geometry.getFaces()[0][0]){
			return true;
		}
		return false;
	}
	/**
	 * Writes one value across the whole span of buffer type bt. It does nothing for hidden layers
	 * or for any buffer other than the block buffer.
	 */
	@Override
	public void updateBufferWithValue(C3DContext context, C3DBufferObjects[] bufferArray,
			BuffersToBufferObjectSpan span, int iBufferID, C3DBufferObjects.Type bt, float value){
		if (this.getLayer() != null && !this.getLayer().isVisible()){
			return;
		}
		int bufferIdx = C3DBufferContentUnit.Buffers.BLOCKS.ordinal();
		if (iBufferID != bufferIdx){
			return;
		}
		final C3DBufferObjects buffers = bufferArray[bufferIdx];
		final C3DBufferObjects.C3DBufferObject bufferObject = buffers.getBufferObject(bt);
		bufferObject.replace(span, bufferIdx, value);
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		return this.geometry.getBoundingBox();
	}

	@Override
	public int getFaceCount() {
		return this.geometry.getFaceCount();
	}

	@Override
	public boolean getIntersection(C3DContext context, float iVertexBuffer_xyz[], IntersectionMode im,
			Collection<IC3DIntersectableObject> cio) {
		tmpResult.clear();
		// In modes other than CONTAINS_COMPONENTS, the block counts as hit when any contour edge
		// intersects. The search stops at the first such edge, and the block is added only once.
		if (im != IC3DIntersectableObject.IntersectionMode.CONTAINS_COMPONENTS) {
			int edgeCount = this.geometry.getEdgeCount();
			for (int i = 0; i < edgeCount; ++i){
				if (this.geometry.getEdge(0, i).getIntersection(context, iVertexBuffer_xyz, IntersectionMode.INTERSECTS_OBJECT, tmpResult)){
					cio.add(this);
					return true;
				}
			}
			return false;
		} else {
			// In CONTAINS_COMPONENTS mode, the whole geometry must be contained instead of any
			// single edge.
			if ( this.geometry.getIntersection(context, iVertexBuffer_xyz, IntersectionMode.CONTAINS_OBJECT, tmpResult)){
				cio.add(this);
				return true;
			}
			return false;
		}
	}

	@Override
	public final boolean getIntersection(C3DIntersectionRaster iRast, IntersectionMode im, Collection<IC3DIntersectableObject> cio) {
		// In this raster variant, plain intersection is never reported; only containment of the
		// whole geometry counts. cio may be null.
		if (im == IntersectionMode.INTERSECTS_OBJECT){
			return false;
		}
		tmpResult.clear();
		if (this.geometry.getIntersection(iRast, IntersectionMode.CONTAINS_OBJECT, tmpResult) == false ){
			return false;
		}
		if (cio != null){
			cio.add(this);
		}
		return true;
	}

	@Override
	public boolean getRayIntersection(C3DContext context, float vx[], IntersectionModeRay im,
			Vector3Df rayOrigin, Vector3Df rayDirection, RayIntersectionResult rayResult) {
		tmpRayResult.clear();
		int edgeCount = this.geometry.getEdgeCount();
		// The first edge that hits wins, and its first result supplies the distance and point. A
		// later edge could be nearer to the ray origin.
		for (int i = 0; i < edgeCount; ++i){
			if (this.geometry.getEdge(0, i).getRayIntersection(context, vx, IntersectionModeRay.COMPONENTS, rayOrigin, rayDirection, tmpRayResult)){
				rayResult.add(this, tmpRayResult.data.get(0).distance, tmpRayResult.data.get(0).isect, tmpRayResult.data.get(0).preference);
				return true;
			}
		}
		return false;
	}

	@Override
	public String getTypeLabel() {
		return I18N.BLOCK.value();
	}

	@Override
	public Image getTypeImage(ImageSize size) {
		String path = size == ITypeLabelProvider.ImageSize.SMALL_16x16 ? "/icons/objects/CE-sceneEditor-block.svg" : "/icons/objects/CE-inspector-block.svg";
		return ImageRegistry.getPluginImage(Activator.ID, path);
	}
	@Override
	public ImageDescriptor getImageDescriptor(Object o) {
		return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/objects/CE-sceneEditor-block.svg");
	}

	@Override
	public float getTypeSortKey() {
		// Fixed sort position of blocks among typed objects.
		return 2000;
	}

	//__Attribute Provider_________________________________________________________
	@Override
	public Object[] getChildren(Object parent) {
		Object[] list = this.getDerivables(false);
		if (list == null){
			list = ClassUtilities.EMPTY_ObjectA;
		}else {
			StreetUtilities.setTypeLabels(this, list);
		}

		return list;
	}

	@Override
	public IDerivable[] getDerivables(boolean wholeTree) {
		return this.derivables;
	}

	@Override
	public void setDerivables(IDerivable[] derivables){
		this.derivables = derivables;
	}
	//##attribute provider


	public ConsistencyUtilities.BarCoords getBarCoords(){
		return this.barCoords;
	}
	void setBarCoords(ConsistencyUtilities.BarCoords barCoords){
		this.barCoords = barCoords;
	}

	/**
	 * Writes the block UUID to the incident (i.e. boundary) nodes of this block.
	 * Uses {@link CEStreetNode#addBlockId(UUID)}. Assumes that the block UUID is
	 * set appropriately (e.g. by reading it from the nodes - using
	 * {@link CEStreetBlock#getUUID()}
	 */
	public void writeUUIDToNodes() {
		for (DirectedSegment dseg : this.dsegs) {
			dseg.getNode0().addBlockId(this.getUUID());
		}
	}

	/**
	 * Reads the block UUID from the incident node ids. If there is an UUID
	 * missing on one of the nodes, the read fails.
	 *
	 * @return true iff reading succeeded
	 */
	public boolean readUUIDFromNodes() {
		UUID[] unionIds = this.dsegs.get(0).getNode0().getBlockIds();
		if (unionIds == null) {
			return false;
		}

		final int n = this.dsegs.size();
		for (int i = 1; i < n; ++i) {
			UUID[] blockIds = this.dsegs.get(i).getNode0().getBlockIds();
			// Clears the shared remove set before the early return, so no stale ids remain for the
			// next call.
			if (blockIds == null) {
				// failed when reading UUID from node means we cannot read UUID from this block
				tmpRemoveSet.clear();
				return false;
			}
			// An id from the first node goes into the remove set once any later node lacks it. For
			// example, with {A,B}, {A} and {A,B}, B is removed and A remains.
			for (UUID uuid : unionIds) {
				if (ArrayUtilities.contains(blockIds, uuid) == false) {
					tmpRemoveSet.add(uuid);
				}
			}
		}
		for (UUID uuid : unionIds) {
			if (tmpRemoveSet.contains(uuid) == false) {
				tmpUuids.add(uuid);
			}
		}
		// do re-UUID
		UUID resultedUuid = null;
		// The iterator is created before the size check, so when two ids survive, both next calls
		// read from the same set.
		Iterator<UUID> iterator = tmpUuids.iterator();
		if (tmpUuids.size() == 1) {
			resultedUuid = iterator.next();
		} else if (tmpUuids.size() == 2) {
			resultedUuid = findInnerBlockUuid(iterator.next(), iterator.next() ); // get the other one
		}
		if (resultedUuid != null) {
			this.uuid = resultedUuid;
		}
		tmpUuids.clear();
		tmpRemoveSet.clear();

		// update the attribute map in case of older version
		if (CEModelProvider.getDefault().isOlderThan(this.getModel(), 2011, 1)){
			handleSubdivisionTypeLegacy();
		}
		// update the Recursive Subdivision to Recursive
		if (CEModelProvider.getDefault().isOlderThan(this.getModel(), 2013, 1)){
			handleSubdivsionTypeLegacy();
		}

		return resultedUuid != null;
	}

	/**
	 * Checks the neighbors of boundary nodes through all their incident segments. The first
	 * neighbor carrying exactly one of the two ids shows that that id belongs to the adjacent
	 * side, so the other id is returned. It returns null if no such neighbor exists.
	 */
	private final UUID findInnerBlockUuid(UUID uuid1, UUID uuid2) {
		Map<CEStreetNode, List<CEStreetSegment>> readOnly_node2Seg = getLayer().getGraphContext()._getNode2Seg();
		for (DirectedSegment dseg  : this.dsegs) {
			for (CEStreetSegment sg : readOnly_node2Seg.get(dseg.getNode0()) ) {
				CEStreetNode n1 = sg.getOtherNode(dseg.getNode0());
				UUID[] blockIds = n1.getBlockIds();
				if (blockIds == null) {
					continue;
				}
				boolean uuid1Contained = ArrayUtilities.contains(blockIds, uuid1);
				boolean uuid2Contained = ArrayUtilities.contains(blockIds, uuid2);
				if (uuid1Contained && !uuid2Contained) {
					return uuid2;
				}
				if (uuid2Contained && !uuid1Contained) {
					return uuid1;
				}
			} // for each sg
		}
		assert false; // because we should have at least on segment belonging to only one of the sides
		return null;
	}

	/**
	 * Derives the subdivision type from the old subdivisionOffset and subdivisionRecursive
	 * booleans. Offset takes precedence and yields OFFSET; non-recursive yields NONE; otherwise
	 * the type is left as is. Only the subdivisionOffset key is then removed.
	 */
	private void handleSubdivisionTypeLegacy(){

		CEObjectAttributeMap amap = getModel().getAttributeMap();
		String key = "subdivisionOffset";
		String attribute = "/ce/block/" + key;
		boolean offset = (Boolean) AbstractAttributeSourceRow.getValue(this, getModel(), key, attribute, CGABackendInfo.Type.BOOL, IDefaultValueProvider.FALSE);
		boolean recursive = (Boolean) AbstractAttributeSourceRow.getValue(this, getModel(), "subdivisionRecursive", "/ce/block/subdivisionRecursive", CGABackendInfo.Type.BOOL, IDefaultValueProvider.TRUE);

		if (offset){
			amap.putNoUpdate(this, AS_SUBDIVISION_TYPE, SubdivisionAttributes.SubdivisionType.OFFSET.toString());
			CEModelUtilities.setAttributeSourceNoUpdate(this, AS_SUBDIVISION_TYPE, CEObjectAttributeMap.USER_UUID, amap);
		}else if (recursive == false){
			amap.putNoUpdate(this, AS_SUBDIVISION_TYPE, SubdivisionAttributes.SubdivisionType.NONE.toString());
			CEModelUtilities.setAttributeSourceNoUpdate(this, AS_SUBDIVISION_TYPE, CEObjectAttributeMap.USER_UUID, amap);
		}
		// clean up the attribute
		amap.removeNoUpdate(this, attribute);
		// It seems that we need to "set" in order to remove the row from the UI
		// In order to do so, we have to set the source to null (otherwise some
		// dangling reference will prevent it to be deleted)
		// Also, with null as the "authority", the row remains in the UI but becomes readonly so that
		// the user does not get confused
		CEModelUtilities.setAttributeSourceNoUpdate(this, attribute, null, amap);

		// cleanup AS_LOT_ALIGNEMENT
		handleOldLotAlignement();
	}
	/**
	 * Rewrites the stored old literal to the current RECURSIVE text. The assert guarantees the two
	 * strings differ.
	 */
	private void handleSubdivsionTypeLegacy(){
		assert SubdivisionAttributes.SubdivisionType.RECURSIVE.toString().compareTo("Recursive Subdivsion") != 0;
		CEModel model = getLayer().getModel();
		String val = model.getAttributeMap().getString(this, AS_SUBDIVISION_TYPE);
		if (val!= null && "Recursive Subdivsion".compareTo(val) == 0){
			model.getAttributeMap().putNoUpdate(this, AS_SUBDIVISION_TYPE, SubdivisionAttributes.SubdivisionType.RECURSIVE.toString());
		}
	}
	private void handleOldLotAlignement(){
		CEObjectAttributeMap amap = getModel().getAttributeMap();
		String attribute = AS_LOT_ALIGNEMENT;
		// The stored value is unboxed to double and truncated, so 2.7 becomes 2.
		int i = (int) (double) AbstractAttributeSourceRow.getValue(this, getModel(), "alignment", attribute, CGABackendInfo.Type.FLOAT, IDefaultValueProvider.D0);
		// clean
		amap.removeNoUpdate(this, attribute);
		CEModelUtilities.setAttributeSourceNoUpdate(this, attribute, null, amap);
		// A positive index is mapped modulo the enum size. With L values, L + 1 maps to index 1.
		// Zero or a negative value leaves the attribute removed.
		if (i > 0){
			Subdivision.ELotElevation[] alignments = Subdivision.ELotElevation.values();
			amap.putNoUpdate(this, attribute, alignments[i%alignments.length].toString());
			CEModelUtilities.setAttributeSourceNoUpdate(this, AS_LOT_ALIGNEMENT, CEObjectAttributeMap.USER_UUID, amap);
		}
	}

	/**
	 * Computes barycentric coords for the contours' multi-points with respect the the streetPoints
	 * of this block
	 * @param contours restricted to a single discrete level
	 * @return barCoors [subdiv][pt]
	 */
	public float[][] computeBarycentricCoords(Collection<? extends IC3DGeometryContainer>  coutours) {
		// Despite the name, each weight is the distance from the contour's point centroid to a
		// street vertex, normalized so a row sums to 1. For distances 1 and 3 this gives 0.25 and
		// 0.75, so farther vertices weigh more. An empty contour yields a NaN centroid and NaN
		// weights.
		final int n = this.getDirectedSegments().size();
		float[][] barCoords  = new float[coutours.size()][n];
		Vector3Df le = new Vector3Df();
		int rank = 0;
		for (final IC3DGeometryContainer contour : coutours) {
			float x = 0, y = 0, z = 0;
			final float[] contourPts = contour.getVertexAttr()[0];
			final int nbContourPts = contourPts.length/3;
			for (int m = 0; m < nbContourPts; ++m) {
				x += contourPts[3 * m];
				y += contourPts[3 * m + 1];
				z += contourPts[3 * m + 2];
			}
			// multi point centroid
			Vector3Df ctd = new Vector3Df(x / nbContourPts, y / nbContourPts, z / nbContourPts);
			float s = 0;
			int i = 0;
			for (i = 0; i < n; ++i) {
				le.set(getStreetVertexAtIdx(i));
				final float len = ctd.distance(le);
				barCoords[rank][i] = len;
				s += barCoords[rank][i];
			}
			for (i = 0; i < n; ++i) {
				barCoords[rank][i] /= s;
			}
			++rank;
		}
		return barCoords;
	}
	/**
	 * Computes barycentric coords for the countours' multi-points with respect the the vertexPoints
	 * of this block
	 * @param contours restricted to a single discrete level
	 * @return barCoords [subdiv][pt]
	 */
	public float[][] computeBarycentricCoordsFromBlockVertices(Collection<? extends IC3DGeometryContainer> contours) {
		// Same as computeBarycentricCoords, but measured against the simplified block vertices, so
		// the row length is the vertex count rather than the segment count.
		final int n = this.getVertices().length/3;
		float[][] barCoords  = new float[contours.size()][n];
		Vector3Df le = new Vector3Df();
		int rank = 0;
		for (final IC3DGeometryContainer countour : contours) {
			float x = 0, y = 0, z = 0;
			final float[] countourPts = countour.getVertexAttr()[0];
			final int ncountourPts = countourPts.length/3;
			for (int m = 0; m < ncountourPts; ++m) {
				x += countourPts[3 * m];
				y += countourPts[3 * m + 1];
				z += countourPts[3 * m + 2];
			}
			// multi point centroid
			Vector3Df ctd = new Vector3Df(x / ncountourPts, y / ncountourPts, z / ncountourPts);
			float s = 0;
			int i = 0;
			for (i = 0; i < n; ++i) {
				le.set(this.getVertices()[3*i], this.getVertices()[3*i +1], this.getVertices()[3*i +2]);
				final float len = ctd.distance(le);
				barCoords[rank][i] = len;
				s += barCoords[rank][i];
			}
			for (i = 0; i < n; ++i) {
				barCoords[rank][i] /= s;
			}
			++rank;
		}
		return barCoords;
	}


	/**
	 * Node UUIDs in boundary order, one per directed segment's start node.
	 */
	public UUID[] computeNodeUuids() {
		final int n = this.dsegs.size();
		UUID[] ids = new UUID[n];
		for (int i = 0; i < n; ++i){
			ids[i] = this.dsegs.get(i).getNode0().getUUID();
		}
		return ids;
	}


	/**
	 * The inspector list depends on the block's current subdivision type. getAttributeList returns
	 * the filtered form of that same list.
	 */
	@Override
	public SubdivisionAttributeSourceList getAttributeListForInspector(int index) {
		return SubdivisionAttributeSourceList.getDefault(StreetUtilities.getSubdivisionType(this));
	}
	@Override
	public SubdivisionAttributeSourceList getAttributeList(int index) {
		return getAttributeListForInspector(index).filtered;
	}
	@Override
	public String getAttributeListLabel(int index) {
		return I18N.BLOCK_PARAMETERS.value();
	}
	@Override
	public int getNumAttributeLists() {
		return 1;
	}

	/**
	 * Tests the ray only against the bounding box, not the contour.
	 */
	public boolean intersectsRay(Vector3Df ray0, Vector3Df ray1){
		return C3DIntersection.intersectsRayBBox(this.getBoundingBox(), ray0, ray1);
	}


	/**
	 * Returns the full bounding-box center.
	 */
	public Vector3Df getSamplingPosXZ() {
		return this.getBoundingBox().getCenter();
	}

	/**
	 * For example, a vertex produced by the corner walk after segment i maps to (i + 1) % n.
	 */
	public int transformVertexIdxToStreetNodeIdx(int vtxIdx) {
		assert vtxIdx < this.vertexIdx2streetNodeIdx.length;
		return this.vertexIdx2streetNodeIdx[vtxIdx];
	}

	@Override
	public void copyVertices(float[] array, int offset) {
		this.geometry.copyVertices(array, offset);
	}

	@Override
	public void copyVertices(double[] array, int offset, C3DOrigin<?> origin) {
		this.geometry.copyVertices(array, offset, origin);
	}

	@Override
	public int getVertexCount() {
		return this.geometry.getVertexCount();
	}

	/**
	 * Moves the geometry and every derivable by the same offset, so generated shapes stay aligned
	 * with the block.
	 */
	@Override
	public void relocate(double dx, double dy, double dz) {
		this.geometry.relocate(dx, dy, dz);
		for (IDerivable dd : this.derivables){
			dd.relocate(dx, dy, dz);
		}

	}

	/**
	 * Yields each segment's own node0 (ignoring direction) followed by the segment, and then the
	 * derivables.
	 */
	@Override
	public Iterator<Object> scriptObjectIterator() {
		List<Object> l = new ArrayList<>();
		for (DirectedSegment dseg : this.getDirectedSegments())	{
			l.add(dseg.seg.getNode0());
			l.add(dseg.seg);
		}
		for (IDerivable dd : this.getDerivables(false)){
			l.add(dd);
		}
		return l.iterator();
	}
	@Override
	public void isolationExpand(Set<IC3DObject> hs) {

		for (IDerivable dd : this.getDerivables(false)){
			hs.add(dd);

			DerivationContext dctx = dd.getDerivationContext();
			// The raw cast is needed because the set is typed for 3D objects but also receives UI
			// derivation contexts.
			if (dctx != null && dctx instanceof UIDerivationContext){
				((Set) hs).add((UIDerivationContext) dctx);
			}
		}

	}

	/**
	 * These scratch sets hold members by reference identity rather than by equals, and they are
	 * shared across instances by readUUIDFromNodes.
	 */
	static private final Set<UUID> tmpUuids = new IdentityHashSet();
	static private final Set<UUID> tmpRemoveSet = new IdentityHashSet();

	@Override
	public String getShapeSourcePrefix() {
		// Matches the prefix of the attribute keys declared at the top.
		return "/ce/block/";
	}
}
