/*
 * Interactive 3D handle that edits the width attributes of a street segment, and of any extra
 * segments passed in, by dragging one of six screen-sized quads laid across the street at the
 * center point of its offset cubic. intersects picks the quad under the pointer and stores its
 * index in curHandle. begin captures the center point and horizontal normal and opens an
 * AlgorithmState with two attribute maps. Each drag turns the pointer into a signed sideways
 * offset and lets the picked sub-handle write widths through putNoUpdate; end commits the state
 * and cancel undoes it. Picking and rendering share one visibility rule: handles seen nearly
 * edge-on are hidden, and a screen-distance test chooses between the detailed handles and the
 * single far scale handle.
 */
package com.talmetra.cestreet.mouse;

import static com.talmetra.cemodel.AlgorithmOperations.execute;
import static com.talmetra.cemodel.CEObjectAttributeMap.USER_UUID;
import static com.talmetra.cestreet.StreetGlobals.compCenterPoint;
import static com.talmetra.cestreet.StreetUtilities.getSidewalkWidth;
import static com.talmetra.cestreet.StreetUtilities.getStreetOffset;
import static com.talmetra.cestreet.StreetUtilities.getStreetWidth;
import static com.talmetra.ceui.tools.handles.CurveRotateHandle.HANDLE_COLOR;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.mad;
import static org.corebounce.math.IntersectionUtilities.rayPlane;
import static org.corebounce.math.IntersectionUtilities.rayTriangle3D;
import static org.corebounce.math.IntersectionUtilities.RayTriangle3DResult.Type.INTERSECTING;
import static org.corebounce.operations.OperationManager.OP.COMMIT;

import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.renderer.IRenderer.BlendFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cemodel.AlgorithmOperations.AlgorithmState;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.FrozenAttributes;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.StreetGlobals;
import com.talmetra.cestreet.StreetUtilities;
import com.talmetra.cestreet.algos.GraphCleanupState.CenterCubicFactory;
import com.talmetra.geometry.streets.Connector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.lib3d2.buffers.C3DVboBuilder.RuntimeTriangulation;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui3d.UI3DAbstractAffineHandle;
import org.corebounce.lib3d2.ui3d.UI3DAbstractHandle;
import org.corebounce.math.IntersectionUtilities.RayPlane3DResult;
import org.corebounce.math.IntersectionUtilities.RayTriangle3DResult;
import org.corebounce.math.Vector3Df;
import org.corebounce.math.Vector4Df;
import org.corebounce.ui.hid.UIVector;

@SuppressWarnings("deprecation")
public class StreetWidthHandle extends UI3DAbstractHandle {

	/**
	 * Primary segment; every width attribute written during a drag goes to it and, with the same
	 * value, to each of additionalSegments.
	 */
	CEStreetSegment segment;
	boolean selected;
	boolean altPressed;
	SubHandle[] subHandles;
	/**
	 * Index into subHandles of the quad last hit by intersects; begin, drag and the highlight
	 * logic all read it, so a successful intersects must come before begin.
	 */
	int curHandle;
	/**
	 * Undo/commit state created fresh in begin; null before the first begin and after cancel,
	 * which makes drag return early.
	 */
	AlgorithmState state;
	/**
	 * addedAttributes collects the new values and USER_UUID sources, while removedAttributes keeps
	 * the values or sources from before the drag so the state can undo them.
	 */
	CEObjectAttributeMap addedAttributes;
	CEObjectAttributeMap removedAttributes;
	/**
	 * Center point, its tangent and the horizontal normal, all fixed at begin; findOffset measures
	 * the pointer against this frame for the whole drag.
	 */
	private final Vector3Df point = new Vector3Df();
	private final Vector3Df direction = new Vector3Df();
	private final Vector3Df normal = new Vector3Df();
	Collection<CEStreetSegment> additionalSegments;

	/**
	 * Handle sizes are in screen units and are multiplied by getScale into world units, so quads
	 * keep a constant size on screen.
	 */
	static final float SMALL_HANDLE_SIZE = 7f;

	/**
	 * Scratch vectors shared by all instances; their contents are overwritten by the next call
	 * that uses them.
	 */
	static final Vector4Df tmpPlane = new Vector4Df();
	static final Vector3Df tmpPoint2 = new Vector3Df();
	static final Vector3Df tmpDirection2 = new Vector3Df();
	static final Vector3Df tmpP0 = new Vector3Df(), tmpP1 = new Vector3Df();
	static final Vector3Df tmpNormal = new Vector3Df(), tmpNormal2 = new Vector3Df(), tmpNormal3 = new Vector3Df();
	static final Vector3Df tmpPos = new Vector3Df();
	static final RayPlane3DResult tmpResult = new RayPlane3DResult();
	static final Vector3Df UP = new Vector3Df(0, 1, 0);

	/**
	 * Pick order for intersects: far and near scale handles first, then street edges, then
	 * sidewalk edges, so where quads overlap the earlier entry wins.
	 */
	private final static int HANDLE_LAYERS[] = { 5, 4, 0, 1, 2, 3 };

	C3DVboBuilder vboBuilderLine = new C3DVboBuilder();
	C3DVboBuilder vboBuilderDashedLine = new C3DVboBuilder();

	public StreetWidthHandle(CEStreetSegment segment) {
		this(segment, null);
	}

	public StreetWidthHandle(CEStreetSegment segment, Collection<CEStreetSegment> additionalSegments) {
		this.segment = segment;
		this.additionalSegments = additionalSegments;
		// Slots 0/1 are the left/right street edges, 2/3 the left/right sidewalk outer edges, 4
		// the near and 5 the far scale handle; the highlight pairing and getHandleLine rely on
		// these indices.
		subHandles = new SubHandle[6];
		// The static tmpVertices array is refilled with new vectors by each constructor, so
		// getVertices works once any instance exists.
		for (int i = 0; i < tmpVertices.length; i++) {
			tmpVertices[i] = new Vector3Df();
		}
		subHandles[0] = new StreetSubHandle(true);
		subHandles[1] = new StreetSubHandle(false);
		subHandles[2] = new SidewalkSubHandle(true);
		subHandles[3] = new SidewalkSubHandle(false);
		subHandles[4] = new ScaleEverythingHandleNear();
		subHandles[5] = new ScaleEverythingHandleFar();
	}

	@Override
	public float intersects(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector vector, float distance) {
		context.getViewRay(vector, tmpOrigin, tmpDir);
		ensureCubic(segment);
		StreetGlobals.compCenterPoint(segment.getOffsetCubic().cubic, tmpPoint, tmpPointDirection);
		// Handles seen nearly edge-on get alpha below 0.1 and can't be picked, matching the cutoff
		// used when rendering.
		if (getAlpha(tmpPoint, tmpPointDirection, context) < 0.1f) {
			// INVISIBLE:
			return Float.MAX_VALUE;
		}
		boolean showDetailHandles = showDetailHandles(tmpPoint, tmpPointDirection, context);
		for (int handle : HANDLE_LAYERS) {
			// showAtDistance is true only for the far scale handle, so in detail mode handles 0 to
			// 4 are tested and otherwise only handle 5.
			if (showDetailHandles == subHandles[handle].showAtDistance()) {
				continue;
			}
			Vector3Df vertices[] = subHandles[handle].getVertices(context, tmpPoint, tmpPointDirection);

			// Each quad is tested as the two triangles (0,1,2) and (0,2,3); the returned 1f is a
			// fixed priority, not the hit distance, and the first match in HANDLE_LAYERS wins.
			if (rayTriangle3D(tmpOrigin, tmpDir, vertices[0], vertices[1], vertices[2], tmpIsect).type == INTERSECTING
					|| rayTriangle3D(tmpOrigin, tmpDir, vertices[0], vertices[2], vertices[3], tmpIsect).type == INTERSECTING) {
				curHandle = handle;
				return 1f;
			}
		}
		return Float.MAX_VALUE;
	}

	boolean dragging = false;
	boolean oldShowDetail = false;

	@Override
	public void begin(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector vector) {
		ensureCubic(segment);
		// Setting dragging freezes showDetailHandles at its last result, so the visible handle set
		// doesn't switch mid-drag.
		dragging = true;
		// point and normal must be set before findOffset, which both calls below depend on.
		compCenterPoint(segment.getOffsetCubic().cubic, point, direction);
		altPressed = dispatcher.getOptions().isAlternative();
		rot90projxy(direction, normal);
		state = new AlgorithmState(segment.getModel());
		addedAttributes = new CEObjectAttributeMap(segment.getModel());
		removedAttributes = new CEObjectAttributeMap(segment.getModel());
		subHandles[curHandle].begin(findOffset(context, vector));
		// A double click writes at once with writeSidewalks true; only StreetSubHandle uses that
		// flag, giving zero-width sidewalks a default width.
		if (dispatcher.getOptions().isDoubleClick()) {
			float offset = findOffset(context, vector);
			subHandles[curHandle].writeWidth(offset, altPressed, dispatcher.getOptions().isDoubleClick());
		}
	}

	/**
	 * Lazily builds both cubics together from one CenterCubicFactory result when either is
	 * missing; every caller needs getOffsetCubic() to be non-null.
	 */
	static void ensureCubic(CEStreetSegment segment) {
		if (segment.getOffsetCubic() == null || segment.getCenterCubic() == null) {
			Connector.Result centerCubic = new CenterCubicFactory(segment.getLayer(), segment.getLayer().getGraphContext()._getNode2Seg(),
					new FrozenAttributes(segment.getModel())).create(segment);
			segment.setOffsetCubic(centerCubic.offsetCubic);
			segment.setCenterCubic(centerCubic.centerCubic);
		}
	}

	/**
	 * Segments the state updates after each attribute change: the primary segment first, then each
	 * additional one.
	 */
	private Collection<IAttributeObject> getUpdateObjects() {
		List<IAttributeObject> list = new ArrayList<>();
		list.add(segment);
		if (additionalSegments != null) {
			for (CEStreetSegment seg : additionalSegments) {
				list.add(seg);
			}
		} else {
			return list;
		}
		return list;
	}

	@Override
	public void drag(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector vector) {
		if (state == null) {
			// not started or already cancelled
			return;
		}
		// altPressed is re-read on every drag event, so pressing or releasing the modifier
		// switches between one-sided and symmetric editing mid-drag.
		altPressed = dispatcher.getOptions().isAlternative();
		float offset = findOffset(context, vector);
		// Buffers the state updated are moved to the scene's dynamic set while dragging; end and
		// cancel move everything back to static.
		if (state.getUpdatedObjects() != null) {
			for (Object updatedObject : state.getUpdatedObjects()) {
				if (updatedObject instanceof IC3DBufferObject) {
					((CEModel) dispatcher.getModel()).getUI().getScene().moveBufferObjectToDynamic((IC3DBufferObject) updatedObject);
				}
			}
		}
		// The sub-handle only fills the attribute maps; state.dodoAttributes() then runs once for
		// the whole event.
		subHandles[curHandle].writeWidth(offset, altPressed, false);
		state.dodoAttributes();
	}

	/**
	 * Intersects the view ray with the horizontal plane y = point.y and projects the hit, taken
	 * relative to point, onto normal, giving a signed sideways distance that is positive on the
	 * side of the left handles. Example: a hit 4 units along normal from point gives 4, one 4
	 * units the other way gives -4.
	 */
	private float findOffset(C3DContext context, UIVector vector) {
		context.getViewRay(vector, tmpP1, tmpP0);
		rayPlane(tmpP1, tmpP0, UP, -point.c[1], tmpResult);
		tmpResult.point.sub(point, tmpResult.point);
		return normal.dot(tmpResult.point);
	}

	@Override
	public void end(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector vector) {
		// make sure everything is static again
		((CEModel) dispatcher.getModel()).getUI().getScene().moveAllDynamicBufferObjectsToStatic();
		// Commits under the street-width label; clearing dragging lets showDetailHandles recompute
		// again.
		execute(COMMIT, segment.getModel(), state, I18N.STREET_WIDTH_CHANGE.value());
		dragging = false;
	}

	@Override
	public void setSelected(C3DContext context, AbstractToolDispatcher<?> dispatcher, boolean selected) {
		this.selected = selected;
		this.altPressed = dispatcher.getOptions().isAlternative();
	}

	@Override
	public C3DNode getRenderNode() {

		// Leaf drawn each frame; it recomputes the center point instead of using the drag frame,
		// so the quads follow the segment as its attributes change.
		return new C3DLeaf("StreetWidthHandle") {

			@Override
			protected void render(GL4 gl, C3DContext context, MatricesStack stack, IImmutableState state) {
				ensureCubic(segment);
				compCenterPoint(segment.getOffsetCubic().cubic, tmpPoint2, tmpDirection2);
				float alpha = getAlpha(tmpPoint2, tmpDirection2, context);
				boolean showDetailHandles = showDetailHandles(tmpPoint2, tmpDirection2, context);
				// showDetailHandles runs before the alpha check, so oldShowDetail stays current
				// even while the handle is hidden.
				if (alpha < 0.1f) {
					// INVISIBLE:
					return;
				}
				// Draw order is the exact reverse of HANDLE_LAYERS, so the handle that wins
				// picking is drawn last, on top.
				int handles[] = { 3, 2, 1, 0, 4, 5 };
				for (int drawHandle : handles) {
					if (showDetailHandles == subHandles[drawHandle].showAtDistance()) {
						continue;
					}
					StreetWidthHandle.this.render(gl, context, tmpPoint2, tmpDirection2, alpha, altPressed, selected(drawHandle), showDetailHandles,
							drawHandle, stack, state);
				}
			}

			@Override
			protected void disposeInternal(GL4 gl) {
				// Releases both line builders, which render and dashedLine reuse for every handle.
				vboBuilderLine.dispose(gl);
				vboBuilderDashedLine.dispose(gl);

			}

			// Highlights the picked handle and, with the modifier held and a handle other than 4
			// picked, also its mirror partner, because the alternative write then changes both
			// sides: 1 - drawHandle pairs 0 with 1, and 5 - drawHandle pairs 2 with 3.
			private boolean selected(int drawHandle) {
				if (!selected) {
					return false;
				}
				if (curHandle == drawHandle) {
					return true;
				}
				if (!altPressed || curHandle == 4) {
					return false;
				}
				if (curHandle < 2) {
					if (1 - drawHandle == curHandle) {
						return true;
					}
					return false;
				}
				if (5 - drawHandle == curHandle) {
					return true;
				}
				return false;
			}

			@Override
			public C3DBoundingBox getLocalBoundingBox() {
				return null;
			}

		};

	}

	/**
	 * World length of one viewport unit at center; turns pixel sizes into world sizes.
	 */
	float getScale(C3DContext context, Vector3Df center) {
		return context.mapViewportToRenderScale(center, 1.0f);
	}

	/**
	 * Detail mode is on when the left street edge and the right sidewalk outer edge lie more than
	 * 50 screen units apart; during a drag the cached result is returned instead.
	 */
	boolean showDetailHandles(Vector3Df center, Vector3Df dir, C3DContext context) {
		if (dragging) {
			return oldShowDetail;
		}
		rot90projxy(dir, tmpNormal);
		mad(subHandles[0].getOffset(context, center), tmpNormal, center, tmpP0);
		mad(subHandles[3].getOffset(context, center), tmpNormal, center, tmpP1);
		oldShowDetail = context.mapToViewport(tmpP0).getScreenPos().distanceSWT(context.mapToViewport(tmpP1).getScreenPos()) > 50;
		return oldShowDetail;
	}

	/**
	 * Horizontal perpendicular of dir: (x, y, z) becomes (z, 0, -x), then normalized. Example: dir
	 * (1, 0, 0) gives (0, 0, -1).
	 */
	static void rot90projxy(Vector3Df dir, Vector3Df normal) {
		normal.set(dir.c[2], 0, -dir.c[0]);
		normal.normalize();
	}

	/**
	 * Writes one attribute value for the primary and all additional segments; initAttributes runs
	 * first so the pre-drag value or source is recorded before addedAttributes receives the new
	 * value, and the state is handed both maps on every call.
	 */
	void putNoUpdate(String key, float val) {
		initAttributes(segment, key, removedAttributes, addedAttributes);
		if (additionalSegments != null) {
			for (CEStreetSegment seg : additionalSegments) {
				initAttributes(seg, key, removedAttributes, addedAttributes);
			}
		}
		state.setAttributeMaps(addedAttributes, removedAttributes, true, getUpdateObjects());
		addedAttributes.putNoUpdate(segment, key, val);
		if (additionalSegments != null) {
			for (CEStreetSegment seg : additionalSegments) {
				addedAttributes.putNoUpdate(seg, key, val);
			}
		}
	}

	/**
	 * If the attribute isn't yet user-sourced, records its old source for undo and USER_UUID as
	 * the new source; otherwise the current float is saved only when removedAttributes has none
	 * yet, so repeated drag events keep the value from before the drag rather than an intermediate
	 * one.
	 */
	private static void initAttributes(CEStreetSegment ceSegment, String key, CEObjectAttributeMap removedAttributes,
			CEObjectAttributeMap addedAttributes) {
		CEObjectAttributeMap attributeMap = ceSegment.getModel().getAttributeMap();

		UUID attributeSource = CEModelUtilities.getAttributeSource(ceSegment, key, attributeMap);
		if (attributeSource != USER_UUID) {
			CEModelUtilities.setAttributeSourceNoUpdate(ceSegment, key, attributeSource, removedAttributes);
			CEModelUtilities.setAttributeSourceNoUpdate(ceSegment, key, USER_UUID, addedAttributes);
		} else {
			if (!removedAttributes.hasValue(SimpleType.FLOAT, ceSegment, key)) {
				removedAttributes.putNoUpdate(ceSegment, key, attributeMap.getFloatVal(ceSegment, key));
			}
		}
	}

	/**
	 * Alpha from the camera's view vector at center and the horizontal normal, via
	 * UI3DAbstractAffineHandle.getAlpha; intersects and render both treat values below 0.1 as
	 * invisible.
	 */
	float getAlpha(Vector3Df center, Vector3Df dir, C3DContext context) {
		rot90projxy(dir, tmpNormal);
		return UI3DAbstractAffineHandle.getAlpha(C3DCameraState.getNegatedViewVectorRelative(context, center.c), tmpNormal, false);
	}

	public void render(GL4 gl, C3DContext context, Vector3Df center, Vector3Df dir, float alpha, boolean alt, boolean paintSelected,
			boolean showDetailHandles, int drawHandle, MatricesStack stack, IImmutableState state) {
		IImmutableState newState = context.getRenderer().setBlendOn(state, BlendFunc.SRC_ALPHA, BlendFunc.ONE_MINUS_SRC_ALPHA);
		stack.getMv().pushMatrix();
		IImmutableState newState2 = UI3DAbstractAffineHandle.calcColor(context.getRenderer(), HANDLE_COLOR, alpha, true, paintSelected, true, newState);

		// getVertices returns the shared tmpVertices; they are uploaded here before getHandleLine
		// below overwrites the same array.
		Vector3Df[] vertices = subHandles[drawHandle].getVertices(context, center, dir);
		vboBuilderLine.beginUpdate();
		vboBuilderLine.setRuntimeTriangulation(RuntimeTriangulation.QUADS);
		for (int i = 0; i < vertices.length; i++) {
			vboBuilderLine.vertex(vertices[i].c, 0);
		}
		vboBuilderLine.endUpdateAndDraw(context, gl, newState2, stack, GL4.GL_TRIANGLES);
		// The dashed guide line is drawn for highlighted handles when a selection exists; with
		// nothing selected, only for the visible scale handle (4 in detail mode, 5 otherwise).
		if ((selected && paintSelected) || (!selected && ((showDetailHandles && drawHandle == 4) || (!showDetailHandles && drawHandle == 5)))) {
			subHandles[drawHandle].getHandleLine(context, drawHandle, center, dir, tmpVertices);
			dashedLine(gl, context, tmpVertices[0], tmpVertices[1], paintSelected, stack, newState2);
		}

		stack.getMv().popMatrix();
	}

	// draws a stippled line between two points using vboBuilderDashedLine
	protected void dashedLine(GL4 gl, C3DContext context, Vector3Df from, Vector3Df to, boolean selected, MatricesStack stack, IImmutableState state) {
		IImmutableState newState = context.setLineStippleShader(gl, state, 1, 0xf0f0, 2, false);
		vboBuilderDashedLine.beginUpdate();
		vboBuilderDashedLine.vertex(from.c, 0);
		vboBuilderDashedLine.vertex(to.c, 0);
		vboBuilderDashedLine.endUpdateAndDraw(context, gl, newState, stack, GL4.GL_LINES);
	}

	/**
	 * Plane through center: horizontal when the camera's x rotation exceeds 20 in magnitude,
	 * otherwise the vertical plane containing dir, with normal (dir.z, 0, -dir.x) and d chosen so
	 * that center lies on it.
	 */
	public static void setPlane(C3DContext context, Vector3Df center, Vector3Df dir, Vector4Df plane) {
		if (Math.abs(context.getCamera().getRotate().x()) > 20) {
			plane.set(0, 1, 0, -center.c[1]);
		} else {
			plane.set(dir.c[2], 0, -dir.c[0], -(dir.c[2] * center.c[0] - dir.c[0] * center.c[2]));
		}
	}

	final static Vector3Df tmpOrigin = new Vector3Df();
	final static Vector3Df tmpDir = new Vector3Df();
	final static Vector3Df tmpPoint = new Vector3Df();
	final static Vector3Df tmpPointDirection = new Vector3Df();

	final static RayTriangle3DResult tmpIsect = new RayTriangle3DResult();

	/**
	 * Builds a quad anchored at center + normal * offset: wide1 and wide2 extend it forward and
	 * back along dir, high1 and high2 outward and inward along the normal, all in screen units
	 * scaled by getScale at the anchor.
	 */
	Vector3Df[] getVertices(C3DContext context, Vector3Df center, Vector3Df dir, float offset, float wide1, float wide2, float high1, float high2) {
		rot90projxy(dir, tmpNormal);
		tmpNormal.mul(offset, tmpVertices[0]);
		center.add(tmpVertices[0], tmpVertices[0]);
		for (int i = 1; i < 4; i++) {
			tmpVertices[i].set(tmpVertices[0]);
		}

		float scale = getScale(context, tmpVertices[0]);

		dir.mul(wide1 * scale, tmpW1);
		dir.mul(wide2 * scale, tmpW2);
		Vector3Df vvd = C3DCameraState.getNegatedViewVectorRelative(context, center.c);
		vvd.normalize();
		// When the view is nearly horizontal, the width vectors are crossed with the normal,
		// turning them vertical so the quad faces the camera instead of lying flat.
		if (Math.abs(vvd.c[1]) < 0.2f) {
			tmpW1.cross(tmpNormal, tmpW1);
			tmpW2.cross(tmpNormal, tmpW2);
		}
		tmpNormal.mul(high1 * scale, tmpH1);
		tmpNormal.mul(high2 * scale, tmpH2);

		// Corners run v0 (-W2, +H1), v1 (+W1, +H1), v2 (+W1, -H2), v3 (-W2, -H2), so triangles
		// (0,1,2) and (0,2,3) cover the quad without overlap.
		tmpVertices[0].sub(tmpW2, tmpVertices[0]).add(tmpH1, tmpVertices[0]);
		tmpVertices[1].add(tmpW1, tmpVertices[1]).add(tmpH1, tmpVertices[1]);
		tmpVertices[2].add(tmpW1, tmpVertices[2]).sub(tmpH2, tmpVertices[2]);
		tmpVertices[3].sub(tmpW2, tmpVertices[3]).sub(tmpH2, tmpVertices[3]);

		return tmpVertices;
	}

	private final static Vector3Df tmpH1 = new Vector3Df();
	private final static Vector3Df tmpH2 = new Vector3Df();
	private final static Vector3Df tmpW1 = new Vector3Df();
	private final static Vector3Df tmpW2 = new Vector3Df();

	/**
	 * Shared result of getVertices and scratch for getHandleLine; valid only until the next such
	 * call.
	 */
	private final static Vector3Df tmpVertices[] = new Vector3Df[4];

	@Override
	public void cancel(C3DContext context, AbstractToolDispatcher<?> dispatcher) {
		// make sure everything is static again
		((CEModel) dispatcher.getModel()).getUI().getScene().moveAllDynamicBufferObjectsToStatic();

		// Undoes whatever the drag wrote; nulling state makes later drag calls return early.
		if (state != null) {
			state.undo();
			state = null;
		}
		dragging = false;
	}

	/**
	 * One draggable quad: getOffset places it as a signed distance along the normal, writeWidth
	 * turns a pointer offset into attributes, and getHandleLine gives the two ends of its dashed
	 * guide line.
	 */
	private abstract class SubHandle {
		abstract float getOffset(C3DContext context, Vector3Df center);

		void begin(@SuppressWarnings("unused") float offset) {
		}

		abstract void writeWidth(float x, boolean alt, boolean writeSidewalks);

		abstract Vector3Df[] getVertices(C3DContext context, Vector3Df center, Vector3Df dir);

		abstract void getHandleLine(C3DContext context, int handle, Vector3Df center, Vector3Df dir, Vector3Df[] result);

		/**
		 * Default false means shown only in detail mode; an override returning true shows the
		 * handle only when details are hidden.
		 */
		boolean showAtDistance() {
			return false;
		}

		SubHandle(boolean left) {
			this.left = left;
		}

		/**
		 * Side of the street; right-side handles negate offsets so their writes work on positive
		 * distances.
		 */
		boolean left;
	}

	private class StreetSubHandle extends SubHandle {

		/**
		 * Signed begin offset minus the street width, so offset - startValue is the width the drag
		 * implies.
		 */
		private float startValue;

		StreetSubHandle(boolean left) {
			super(left);
		}

		@Override
		public void begin(float offset) {
			// Right handles measure offset in the opposite sign, so it is negated here as in
			// writeWidth; less the width, so that the grabbed edge follows the pointer from there.
			startValue = (left ? offset : -offset) - getStreetWidth(segment);
		}

		@Override
		public float getOffset(C3DContext context, Vector3Df center) {
			float dd = 0.5f * getStreetWidth(segment);
			if (!left) {
				dd = -dd;
			}
			return dd;
		}

		@Override
		public void writeWidth(float offset, boolean alt, boolean writeSidewalks) {
			float sw = getStreetWidth(segment);
			float so = getStreetOffset(segment);
			if (!left) {
				offset = -offset;
			}
			if (!alt) {
				// Example: width 10, offset 0, left edge grabbed at 5 gives startValue -5;
				// dragging to 7 gives w 12 and o1 = 0 - (10 - 12) / 2 = 1, since only one edge
				// moves and the offset shifts by half the change.
				float w = Math.max(offset - startValue, 0);
				float o1 = so + (left ? -1 : 1) * (sw - w) / 2f;
				// Keeps o1 within [-w/2, w/2]; when exceeded, w is recomputed from the current
				// values and o1 pinned to the bound. Example: width 10, offset 0 and w reaching 0
				// on the left give o1 -5, so w becomes 5 and o1 -2.5.
				if (o1 > w / 2f) {
					w = so + sw / 2f;
					o1 = w / 2f;
				} else if (o1 < -w / 2f) {
					w = -so + sw / 2f;
					o1 = -w / 2f;
				}
				putNoUpdate("/ce/street/streetWidth", w);
				putNoUpdate("/ce/street/streetOffset", o1);
			} else {
				// Alternative mode is symmetric: w is twice the distance from the center line, but
				// never less than twice the current offset's magnitude. Example: offset 4 gives 8,
				// raised to 10 if the street offset is 5.
				float w = Math.max(2 * offset, 0);
				if (so > w / 2 || so < -w / 2) {
					w = Math.abs(so) * 2;
				}
				putNoUpdate("/ce/street/streetWidth", w);
			}
			// Only set on double click: sidewalks narrower than 0.01 on the dragged side, or on
			// both sides in alternative mode, get width 3.
			if (writeSidewalks) {
				boolean[] sds = alt ? new boolean[] { false, true } : new boolean[] { left };
				for (boolean sd : sds) {
					double sw2 = StreetUtilities.getSidewalkWidth(segment, sd);
					if (sw2 < 0.01) {
						putNoUpdate(sd ? "/ce/street/sidewalkWidthLeft" : "/ce/street/sidewalkWidthRight", 3.0f);
					}
				}
			}
		}

		@Override
		Vector3Df[] getVertices(C3DContext context, Vector3Df center, Vector3Df dir) {
			// Quad is 15 screen units along the street and 6 inward from the edge; a street under
			// 0.1 wide gives it zero area.
			float width = getStreetWidth(segment) < 0.1 ? 0.0f : SMALL_HANDLE_SIZE + 0.5f;
			float height = getStreetWidth(segment) < 0.1 ? 0.0f : 3.0f;
			return StreetWidthHandle.this.getVertices(context, center, dir, getOffset(context, center), width, width, 0f, (left ? 2 : -2) * height);
		}

		@Override
		void getHandleLine(C3DContext context, int handle, Vector3Df center, Vector3Df dir, Vector3Df[] result) {
			// Guide line from this street edge to the point at minus the street offset along the
			// normal.
			rot90projxy(dir, tmpNormal3);
			mad(getOffset(context, center), tmpNormal3, center, result[0]);
			mad(-StreetUtilities.getStreetOffset(segment), tmpNormal3, center, result[1]);
		}
	}

	private class SidewalkSubHandle extends SubHandle {

		SidewalkSubHandle(boolean left) {
			super(left);
		}

		@Override
		public void begin(@SuppressWarnings("unused") float offset) {
		}

		@Override
		public float getOffset(C3DContext context, Vector3Df center) {
			// Outer edge of this side's sidewalk: half the street plus the sidewalk width read
			// with node0.
			float dd = 0.5f * getStreetWidth(segment) + StreetUtilities.getSidewalkWidth(segment, left, segment.getNode0());
			if (!left) {
				dd = -dd;
			}
			return dd;
		}

		@Override
		public void writeWidth(float offset, boolean alt, boolean writeSidewalks) {
			if (!left) {
				offset = -offset;
			}
			// Sidewalk width is the distance beyond the street edge, clamped at 0. Example: a
			// street 10 wide with the pointer at 8 gives 3.
			float w = Math.max(offset - 0.5f * getStreetWidth(segment), 0);
			if (!alt) {
				putNoUpdate(left ? "/ce/street/sidewalkWidthLeft" : "/ce/street/sidewalkWidthRight", w);
			} else {
				putNoUpdate("/ce/street/sidewalkWidthLeft", w);
				putNoUpdate("/ce/street/sidewalkWidthRight", w);
			}
		}

		@Override
		Vector3Df[] getVertices(C3DContext context, Vector3Df center, Vector3Df dir) {
			// Same 15-unit length as the street quads, but its 6 units extend outward from the
			// sidewalk edge.
			float width = getStreetWidth(segment) < 0.1 ? 0.0f : SMALL_HANDLE_SIZE + 0.5f;
			float height = getStreetWidth(segment) < 0.1 ? 0.0f : 3.0f;
			return StreetWidthHandle.this.getVertices(context, center, dir, getOffset(context, center), width, width, (left ? 2 : -2) * height, 0f);
		}

		@Override
		void getHandleLine(C3DContext context, int handle, Vector3Df center, Vector3Df dir, Vector3Df[] result) {
			rot90projxy(dir, tmpNormal3);
			mad(getOffset(context, center), tmpNormal3, center, result[0]);
			// handle - 2 maps sidewalk 2/3 to street edge 0/1 of the same side, so the line spans
			// the sidewalk.
			mad(subHandles[handle - 2].getOffset(context, center), tmpNormal3, center, result[1]);
		}
	}

	private class ScaleEverythingHandleNear extends SubHandle {
		/**
		 * Values captured at begin; every writeWidth scales these rather than the current ones, so
		 * repeated drag events don't compound.
		 */
		float oOffset;
		float sSOffset;
		float sSWidth;
		float sSWLeft;
		float sSWRight;

		ScaleEverythingHandleNear() {
			super(true);
		}

		@Override
		void begin(float offset) {
			oOffset = offset;
			if (getStreetWidth(segment) + getSidewalkWidth(segment, true) + getSidewalkWidth(segment, false) < 0.5) {
				sSWidth = SMALL_HANDLE_SIZE;
			}
			sSWidth = getStreetWidth(segment);
			sSOffset = getStreetOffset(segment);
			sSWLeft = getSidewalkWidth(segment, true);
			sSWRight = getSidewalkWidth(segment, false);
			// For the far handle the width and offset are zeroed here so that it later gets dd2 = 1
			// through its infinite check; the near handle has no such check and keeps its offset.
			// The SMALL_HANDLE_SIZE assignment above is always overwritten by the read that follows
			// it.
			if (sSWidth == 0 && showAtDistance()) {
				oOffset = sSWidth = 0;
			}
		}

		@Override
		public float getOffset(C3DContext context, Vector3Df center) {
			float ss = getScale(context, center);
			// Sits 20 screen units beyond the left sidewalk's outer edge; left is true for both
			// scale handles.
			float dd = 0.5f * getStreetWidth(segment) + StreetUtilities.getSidewalkWidth(segment, left) + ss * 20;
			if (!left) {
				dd = -dd;
			}
			return dd;
		}

		@Override
		public void writeWidth(float offset, boolean alt, boolean writeSidewalks) {
			// Factor by which every width scales, measured as the ratio of the current drag offset
			// to the offset at begin, both shifted by the start street offset. Example: oOffset
			// 10, sSOffset 0, offset 15 gives 1.5, so a 12 m street becomes 18 m. A negative ratio
			// clamps to 0.
			float dd2 = Math.max(0, (offset + sSOffset) / (oOffset + sSOffset));
			putNoUpdate("/ce/street/sidewalkWidthLeft", sSWLeft * dd2);
			putNoUpdate("/ce/street/sidewalkWidthRight", sSWRight * dd2);
			putNoUpdate("/ce/street/streetWidth", sSWidth * dd2);
			putNoUpdate("/ce/street/streetOffset", sSOffset * dd2);
		}

		@Override
		boolean showAtDistance() {
			return false;
		}

		@Override
		Vector3Df[] getVertices(C3DContext context, Vector3Df center, Vector3Df dir) {
			float width = SMALL_HANDLE_SIZE + 2.5f;
			// A square 19 screen units across, centered on its anchor.
			return StreetWidthHandle.this.getVertices(context, center, dir, getOffset(context, center), width, width, width, width);
		}

		@Override
		public void getHandleLine(C3DContext context, int handle, Vector3Df center, Vector3Df dir, Vector3Df[] result) {
			// Guide line spans both sidewalk outer edges, the full width being scaled.
			float offsetL = subHandles[2].getOffset(context, center);
			float offsetR = subHandles[3].getOffset(context, center);
			rot90projxy(dir, tmpNormal3);
			mad(offsetL, tmpNormal3, center, result[0]);
			mad(offsetR, tmpNormal3, center, result[1]);
		}
	}

	/**
	 * Visible only when details are hidden; anchored at the left sidewalk outer edge, with its
	 * quad reaching 19 units outward.
	 */
	private class ScaleEverythingHandleFar extends ScaleEverythingHandleNear {

		public ScaleEverythingHandleFar() {
		}

		@Override
		boolean showAtDistance() {
			return true;
		}

		@Override
		public float getOffset(C3DContext context, Vector3Df center) {
			// no screen-space margin, unlike ScaleEverythingHandleNear
			float dd = 0.5f * getStreetWidth(segment) + StreetUtilities.getSidewalkWidth(segment, left, segment.getNode0());
			if (!left) {
				dd = -dd;
			}
			return dd;
		}

		@Override
		Vector3Df[] getVertices(C3DContext context, Vector3Df center, Vector3Df dir) {
			float width = SMALL_HANDLE_SIZE + 2.5f;
			return StreetWidthHandle.this.getVertices(context, center, dir, getOffset(context, center), width, width, 2 * width, 0f);
		}

		@Override
		public void writeWidth(float offset, boolean alt, boolean writeSidewalks) {
			float dd2 = Math.max(0, (offset + sSOffset) / (oOffset + sSOffset));
			// A zero denominator makes the ratio infinite; scaling then falls back to 1 so
			// existing widths stay.
			if (Float.isInfinite(dd2)) {
				dd2 = 1;
			}
			// Widths that start near zero can't be scaled, so they grow from the drag distance
			// instead: 20% to each sidewalk and 60% to the street. Example: dragging 10 beyond the
			// begin offset gives sidewalks 2 and street 6, summing to 10.
			float bb = Math.max(0, offset - oOffset);
			float eps = 0.01f;
			if (sSWLeft > eps) {
				putNoUpdate("/ce/street/sidewalkWidthLeft", sSWLeft * dd2);
			} else {
				putNoUpdate("/ce/street/sidewalkWidthLeft", 0.2f * bb);
			}
			if (sSWRight > eps) {
				putNoUpdate("/ce/street/sidewalkWidthRight", sSWRight * dd2);
			} else {
				putNoUpdate("/ce/street/sidewalkWidthRight", 0.2f * bb);
			}
			if (sSWidth > eps) {
				putNoUpdate("/ce/street/streetWidth", sSWidth * dd2);
			} else {
				putNoUpdate("/ce/street/streetWidth", 0.6f * bb);
			}
			// The street offset is only rewritten when it started positive.
			if (sSOffset > 0) {
				putNoUpdate("/ce/street/streetOffset", sSOffset * dd2);
			}
		}
	}
}
