/*
 * Provides a pair of 3D drag handles at a junction or freeway node, one for each of the two
 * principle street segments that meet there. Each handle draws a disk a fixed screen distance out
 * along its segment's curve handle, on a horizontal plane through that point. Dragging near the
 * node centre clears the principle street markers (automatic junction). Dragging onto another
 * segment marks that segment and makes both sides manual, and any other drag only turns the
 * displayed direction. Both handles share one AlgorithmState from begin to end, which records
 * every marker added or removed and is committed once. createHandlesFor must link the pair with
 * setOpposite before either handle reads its state, because setStateFromAttributes reads the
 * opposite's selectedEdge.
 */
package com.talmetra.cestreet.mouse;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.DataProviderUtil;
import com.talmetra.cestreet.FrozenAttributes;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.StreetUtilities;
import com.talmetra.ceui.tools.handles.CurveRotateHandle;
import com.talmetra.geometry.streets.TransitionGenerator;

import java.util.Collections;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.C3DPickRay;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui3d.IUI3DHandle;
import org.corebounce.lib3d2.ui3d.UI3DAbstractAffineHandle;
import org.corebounce.lib3d2.ui3d.UI3DAbstractHandle;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.math.Vector4Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.threads.Exec;
import org.corebounce.ui.hid.UIVector;

/**
 * Instances are only built in linked pairs by createHandlesFor; most methods dereference opposite
 * and dirEdge, so neither may be null once the handle is used.
 */
public class PrincipleStreetHandle extends UI3DAbstractHandle {

    /**
     * Scaled units: intersects divides world distance by getScale before comparing with this, and
     * render multiplies it by getScale for the world radius of the disk.
     */
    public static final float HANDLE_RADIUS = 6;
    /**
     * Disk distance from the node in the same scaled units; isSetToAutomatic also uses half of it
     * as a screen-distance threshold, and isSnapToSeg ten times it for its projection point.
     */
    private static final float HANDLE_OFFSET = 50;
    /**
     * render uses this color when isManualJunction is false and CurveRotateHandle's color when it
     * is true.
     */
    public static final C3DColor MANUAL_HANDLE_COLOR = new C3DColor(0.2f, 0.5f, 0.5f);

    private final CEModel model;

    /**
     * selectedEdge with a forward flag that is true when the segment starts at this node; the flag
     * tells getCurveHandle which end to read.
     */
    GraphUtilities.DirectedEdge dirEdge;
    /**
     * Curve handle captured by setStateFromAttributes and begin; its length and vertical part size
     * the drag plane in setupHorizontal.
     */
    final Vector3Df oldCurve = new Vector3Df();
    /**
     * Direction shown while dragging; the free-drag branch leaves it normalized.
     */
    final Vector3Df newCurve = new Vector3Df();
    CEStreetSegment selectedEdge;
    /**
     * Edge to mark when the opposite side forces this side manual; while the junction is automatic
     * it keeps the last manual choice.
     */
    CEStreetSegment lastManualEdge;
    /**
     * Horizontal plane (0,1,0,-h) at the disk's height, rebuilt by every validate call.
     */
    Vector4Df plane = new Vector4Df();
    Vector3Df centerOnPlane = new Vector3Df();
    float radiusOnPlane;
    PrincipleStreetHandle opposite;
    CEStreetNode node;
    boolean isManualJunction;
    boolean dragging = false;
    /**
     * Same object as opposite.state during a drag, so adds and removes by either handle land in
     * one commit.
     */
    AlgorithmOperations.AlgorithmState state;

    /**
     * Static scratch values shared by every handle, so calls that use them must not interleave;
     * intersects uses this "2" set and drag uses the next one.
     */
    private static final C3DPickRay tmpRay2 = new C3DPickRay();
    private static final IntersectionUtilities.RayPlane3DResult tmpIsect2 = new IntersectionUtilities.RayPlane3DResult();
    private static final Vector3Df tmpCurve = new Vector3Df();
    private static final Vector3Df tmpP2 = new Vector3Df();

    private static final C3DPickRay tmpRay = new C3DPickRay();
    private static final IntersectionUtilities.RayPlane3DResult tmpIsect = new IntersectionUtilities.RayPlane3DResult();
    private static final Vector3Df tmpD = new Vector3Df();
    private static final Vector3Df tmpNode = new Vector3Df();
    private static final Vector3Df tmpP = new Vector3Df();
    private static final Vector3Df tmpPlane = new Vector3Df();
    /**
     * Scratch vectors used by the render leaf.
     */
    static final Vector3Df tmpTan = new Vector3Df();
    static final Vector3Df tmpPos = new Vector3Df();
    static final Vector3Df tmpP0 = new Vector3Df();
    static final Vector3Df tmpT0 = new Vector3Df();
    static final Vector3Df tmpP1 = new Vector3Df();
    static final Vector3Df tmpT1 = new Vector3Df();

    /**
     * Only stores model and node; the handle is unusable until setOpposite and
     * setStateFromAttributes have run.
     */
    private PrincipleStreetHandle(CEModel model, CEStreetNode node, int idx) {
        this.model = model;
        this.node = node;
    }

    /**
     * Reads the node's attributes and takes whichever of the two principle segments the opposite
     * handle does not hold.
     */
    void setStateFromAttributes() {
        try {
            FrozenAttributes fa = new FrozenAttributes(model);
            isManualJunction = !StreetUtilities.isAutomaticJunction(node, fa);
            List<CEStreetSegment> segments = node.getLayer().getGraphContext()._getNode2Seg().get(node);
            // ps holds indexes into the node's segment list, so segments and ps must come from the
            // same node-to-segment map.
            int[] ps = StreetUtilities.getPrincipleStByGraphOrder(node, fa, node.getLayer().getGraphContext()._getNode2Seg());
            CEStreetSegment s0 = segments.get(ps[0]);
            CEStreetSegment s1 = segments.get(ps[1]);
            // Example: ps = [2, 0]. On the first call for handles[0] the opposite's selectedEdge
            // is still null, so this takes segments[2], and handles[1] then takes segments[0].
            if (opposite.selectedEdge == s0) {
                selectedEdge = s1;
            } else {
                selectedEdge = s0;
            }
            // While manual this follows the current edge; while automatic it is only set once,
            // when still null.
            if (isManualJunction || lastManualEdge == null) {
                lastManualEdge = selectedEdge;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Rebuilds dirEdge and resets newCurve to the segment's current handle, so a render
        // outside a drag shows the attribute-driven direction.
        dirEdge = new GraphUtilities.DirectedEdge(selectedEdge, selectedEdge.getNode0() == node);
        dirEdge.edge.getCurveHandle(oldCurve, dirEdge.forward);
        newCurve.set(oldCurve);
    }

    /**
     * Clears this node's marker on every segment. Both handles are then recomputed, because the
     * principle pair may change for both.
     */
    private void setAutomaticJunction() {
        // remove all principle street markers of the segments at this node
        for (CEStreetSegment s : node.getLayer().getGraphContext()._getNode2Seg().get(node)) {
            // Only the key for the segment end touching this node is cleared; a marker for the
            // segment's other end stays.
            String k = getJnName(s);
            if (model.getAttributeMap().hasValue(CGABackendInfo.SimpleType.BOOL, s, k)) {
                removeFromAttrs(k, s);
            }
        }
        setStateFromAttributes(); // recomputes the state from the remaining attributes
        opposite.setStateFromAttributes();
    }

    private void setOpposite(PrincipleStreetHandle opposite) {
        this.opposite = opposite;
    }

    /**
     * Switches this side to manualEdge and, if needed, the opposite side to its remembered edge.
     */
    private void setManualJunction(CEStreetSegment manualEdge) {
        // this means,
        // a) add a principle street marker to the given edge
        // b) remove the marker from the current edge, iff isManualJunction
        if (isManualJunction) {
            // When the junction is automatic nothing is removed, so only the new marker is added.
            removeFromAttrs(getJnName(selectedEdge), selectedEdge);
        }
        String k = getJnName(manualEdge);
        addToAttrs(k, manualEdge);
        setStateFromAttributes(); // will recompute
        // The call back into this handle from the opposite is skipped when this handle's
        // recomputed isManualJunction is true.
        if (!opposite.isManualJunction) {
            // setting one side to manual also makes the opposite side manual
            opposite.setManualJunction(opposite.lastManualEdge);
        }
    }

    /**
     * Records the removal in the undo state before deleting it. If the same key was added earlier
     * in this drag, that add entry is dropped instead, so a toggle inside one drag leaves no entry.
     */
    private void removeFromAttrs(String key, IAttributeObject obj) {
        if (state.getAddedAttributes().hasValue(CGABackendInfo.SimpleType.BOOL, obj, key)) {
            state.getAddedAttributes().remove(obj, key);
        } else {
            state.getRemovedAttributes().put(obj, key, model.getAttributeMap().getBooleanVal(obj, key));
        }
        model.getAttributeMap().remove(obj, key);
    }

    /**
     * Mirror of removeFromAttrs. It cancels a pending removal or else records the new value, and
     * sets the marker to true.
     */
    private void addToAttrs(String key, IAttributeObject obj) {
        if (state.getRemovedAttributes().hasValue(CGABackendInfo.SimpleType.BOOL, obj, key)) {
            state.getRemovedAttributes().remove(obj, key);
        } else {
            state.getAddedAttributes().put(obj, key, true);
        }
        model.getAttributeMap().put(obj, key, true);
    }

    /**
     * The key names the end of the segment at this node: a segment with node0 == node gets the
     * "Start" key, any other the "End" key.
     */
    private String getJnName(CEStreetSegment manualEdge) {
        return manualEdge.getNode0() == node ? "principleStreetStart" : "principleStreetEnd";
    }

    /**
     * Returns the pick distance in scaled units, or Float.MAX_VALUE for a miss; an alpha below
     * 0.1, with the plane seen near edge-on, makes it unpickable.
     */
    public float intersects(C3DContext context,
                            AbstractToolDispatcher<?> tool, UIVector view, float screenEpsForIsect) {
        validate(context);
        float a = getAlpha(context);
        if (a < 0.1f) {
            return Float.MAX_VALUE;
        }
        context.getViewRay(view, tmpRay2._getOrigin(), tmpRay2._getDirection());
        IntersectionUtilities.RayPlane3DResult res = C3DIntersection.rayPlane(tmpRay2, plane, tmpIsect2);
        if (res.type != IntersectionUtilities.RayPlane3DResult.Type.INTERSECTING) {
            return Float.MAX_VALUE;
        }
        dirEdge.edge.getCurveHandle(tmpCurve, dirEdge.forward);
        tmpCurve.normalize();
        // Disk centre is the node plus the unit curve handle times HANDLE_OFFSET scaled, the same
        // point render uses.
        tmpCurve.mulEq(HANDLE_OFFSET * getScale(context));
        tmpP2.set(dirEdge.getNode0().getPosition());
        tmpP2.add(tmpCurve, tmpP2);
        // Example: world distance 12 at scale 4 gives 3, below HANDLE_RADIUS 6, so 3 is returned
        // as a hit.
        float dist = tmpIsect2.point.distance(tmpP2) / getScale(context);
        if (dist >= HANDLE_RADIUS) {
            return Float.MAX_VALUE;
        }
        return dist;
    }

    public void begin(C3DContext context, AbstractToolDispatcher<?> tool, UIVector view) {
        // oldCurve is refreshed before validate so the drag plane comes from the current curve
        // handle.
        dirEdge.edge.getCurveHandle(oldCurve, dirEdge.forward);
        // A fresh state each drag, shared with the opposite handle, so a drag through several
        // snaps yields one operation.
        state = opposite.state = new AlgorithmOperations.AlgorithmState(model, Exec.ASYNC);
        state.setAttributeMaps(new CEObjectAttributeMap(), new CEObjectAttributeMap(), true, Collections.singleton(node));
        dragging = true;
        validate(context);
    }

    void validate(C3DContext context) {
        setupHorizontal(context);
    }

    /**
     * Example: oldCurve (3,4,0) with length 5 and HANDLE_OFFSET*scale 50 gives a factor of 10, so
     * vertOffset is 40 and the plane sits 40 above the node.
     */
    private void setupHorizontal(C3DContext context) {
        float[] p0 = dirEdge.getNode0().getPosition();
        float scale = HANDLE_OFFSET * getScale(context) / oldCurve.length();
        float vertOffset = oldCurve.c[1] * scale;
        plane.set(0, 1, 0, - (p0[1] + vertOffset));
        centerOnPlane.set(p0);
        centerOnPlane.c[1] += vertOffset;
        // Free-drag points are kept at this distance from centerOnPlane.
        radiusOnPlane = oldCurve.length2d(2) * scale;
    }

    /**
     * Checked in order: near the node sets automatic, then snapping to a segment, else free
     * rotation. A pointer ray that misses the plane changes nothing.
     */
    public void drag(C3DContext context, AbstractToolDispatcher<?> tool, UIVector view) {
        context.getViewRay(view, tmpRay._getOrigin(), tmpRay._getDirection());
        IntersectionUtilities.RayPlane3DResult res =
                C3DIntersection.rayPlane(tmpRay, plane, tmpIsect);
        if (res.type != IntersectionUtilities.RayPlane3DResult.Type.INTERSECTING) {
            return;
        }
        CEStreetSegment snapToSeg = null;
        if (isSetToAutomatic(tmpIsect.point, context)) {
            setAutomaticJunction();
            // After the attribute change, newCurve follows the segment's recomputed handle rather
            // than the pointer.
            dirEdge.edge.getCurveHandle(newCurve, dirEdge.forward);
        } else if ((snapToSeg = isSnapToSeg(tmpIsect.point, context)) != null) {
            setManualJunction(snapToSeg);
            dirEdge.edge.getCurveHandle(newCurve, dirEdge.forward);
        } else {
            // Free drag: the hit point is pulled onto the circle of radiusOnPlane around
            // centerOnPlane, and newCurve becomes the direction from the node to it. No attribute
            // changes.
            tmpNode.set(dirEdge.getNode0().getPosition());
            tmpIsect.point.sub(centerOnPlane, tmpD);
            tmpD.normalize();
            tmpD.mulEq(radiusOnPlane);
            centerOnPlane.add(tmpD, tmpIsect.point);
            tmpD.set(tmpNode);
            tmpIsect.point.sub(tmpD, newCurve);
            newCurve.normalize();
        }
    }

    /**
     * Picks the segment whose screen-projected direction line lies nearest the pointer and within
     * 15; ties keep the earlier segment, as the test is strict.
     */
    private CEStreetSegment isSnapToSeg(Vector3Df pWorld, C3DContext context) {
        Vector2Df pScreen = context.mapToViewport(pWorld).getScreenPos().getGL();
        float thresh = 15.0f;
        float bestDist = thresh;
        CEStreetSegment bestSnap = null;
        List<CEStreetSegment> segs = node.getLayer().getGraphContext()._getNode2Seg().get(node);
        for (int i = 0; i < segs.size(); i++) {
            CEStreetSegment segment = segs.get(i);
            float w = StreetUtilities.getSidewalkWidth(segment, true) +
                    StreetUtilities.getSidewalkWidth(segment, false) +
                    StreetUtilities.getStreetWidth(segment);
            if (w == 0.0f) {
                continue; // skip segments without any width
            }
            if (segment == this.opposite.selectedEdge) {
                continue; // don't snap to the other picked edge....
            }
            // Handle of the segment at the end shared with this handle's node, used as a direction
            // from the node.
            final Vector3Df ptOnSeg = segment.getCurveHandle(null, segment.getNode0() == dirEdge.getNode0());
            // place a point far away along the segment direction to project onto
            ptOnSeg.normalize();
            // A point ten handle offsets out makes the screen-space line long enough to project
            // onto.
            ptOnSeg.mulEq(HANDLE_OFFSET * 10 * getScale(context));
            Vector3Df vv = new Vector3Df(dirEdge.getNode0().getPosition());
            ptOnSeg.add(vv, ptOnSeg);
            final Vector2Df ptOnSeg2d = context.mapToViewport(ptOnSeg).getScreenPos().getGL();
            Vector2Df vv2d = context.mapToViewport(vv).getScreenPos().getGL();
            StreetGeometryUtilities.Projection2DResult res = new StreetGeometryUtilities.Projection2DResult();
            StreetGeometryUtilities.projectOnto2D(pScreen, vv2d, ptOnSeg2d, 0, res);
            if (res.distance < bestDist) {
                bestDist = res.distance;
                bestSnap = segment;
            }
        }
        return bestSnap;
    }

    /**
     * True when the pointer's screen position is within HANDLE_OFFSET / 2, 25, of the node's
     * screen position.
     */
    private boolean isSetToAutomatic(Vector3Df pWorld, C3DContext context) {
        float d = context.mapToViewport(pWorld).getScreenPos().distanceSWT(
                context.mapToViewport(new Vector3Df(node.getPosition())).getScreenPos());
        if (d < HANDLE_OFFSET / 2) {
            return true;
        }
        return false;
    }

    /**
     * Takes newCurve from the segment as it now stands and commits all recorded marker changes as
     * one operation.
     */
    public void end(C3DContext context, AbstractToolDispatcher<?> tool, UIVector view) {
        dragging = false;
        dirEdge.edge.getCurveHandle(newCurve, dirEdge.forward);
        AlgorithmOperations.execute(OperationManager.OP.COMMIT, model, state, I18N.ADJUST_MAIN_STEET.value());
    }

    /**
     * Converts viewport units to world units at the node, so the handle keeps a constant size on
     * screen.
     */
    float getScale(C3DContext ctx) {
        tmpP.set(dirEdge.getNode0().getPosition());
        return ctx.mapViewportToRenderScale(tmpP, 1);
    }

    /**
     * Alpha from the angle between the view and the plane normal; intersects and render both skip
     * below 0.1.
     */
    float getAlpha(C3DContext ctx) {
        tmpPlane.set(plane.c);
        tmpPlane.normalize();
        return UI3DAbstractAffineHandle.getAlpha(C3DCameraState.getNegatedViewVectorRelative(ctx, dirEdge.getNode0().getPosition()), tmpPlane, true);
    }

    @Override
    public C3DNode getRenderNode() {
        // Leaf that draws the disk and a line from the node to it.
        return new C3DLeaf("PrincipleStreetHandle") {

            C3DVboBuilder vboBuilder = new C3DVboBuilder();

            protected void render(GL4 gl, C3DContext context,
                                  MatricesStack matrices, IRenderer.IImmutableState state) {
                validate(context);
                float a = getAlpha(context);
                if (a < 0.1f) {
                    return;
                }

                // Outside a drag, attributes are re-read every frame so changes made elsewhere
                // show at once; during a drag newCurve is drawn.
                if (dragging) {
                    tmpTan.set(newCurve);
                } else {
                    setStateFromAttributes();
                    dirEdge.edge.getCurveHandle(tmpTan, dirEdge.forward);
                }
                tmpTan.normalize();
                tmpTan.mulEq(HANDLE_OFFSET * getScale(context));
                tmpPos.set(dirEdge.getNode0().getPosition());
                tmpPos.add(tmpTan, tmpPos);
                matrices.getMv().pushMatrix();
                matrices.getMv().translate(
                        tmpPos.c[0],
                        tmpPos.c[1],
                        tmpPos.c[2]
                );
                matrices.getMv().rotate(90, 1, 0, 0);
                C3DColor color = isManualJunction ? CurveRotateHandle.HANDLE_COLOR : MANUAL_HANDLE_COLOR;
                // Selecting either handle highlights both.
                boolean s = selected || opposite.selected;
                IRenderer.IImmutableState cstate = UI3DAbstractAffineHandle.calcColor(context.getRenderer(), color, a, true, s, true, state);
                context.getQuadrics().drawCallDisk(gl,
                        context,
                        cstate,
                        matrices.getMvCurrent(null),
                        matrices.getProjCurrent(null),
                        IRenderer.PolygonMode.FILL,
                        0.0,
                        HANDLE_RADIUS * (getScale(context)),
                        32,
                        1);
                matrices.getMv().popMatrix();
                // The 4-wide line joins the node to the disk centre, in the same color and alpha
                // as the disk.
                state = context.setThickLinesShader(gl, state, 4, false);
                final C3DColor color0 = UI3DAbstractAffineHandle.calcColor(color, a, true, s, true);
                vboBuilder.beginUpdate();
                color0.bakeColor(vboBuilder);
                vboBuilder.vertex(dirEdge.getNode0().getPosition(), 0);
                vboBuilder.vertex(tmpPos.c, 0);
                vboBuilder.endUpdateAndDraw(context, gl, state, matrices, GL4.GL_LINES);
            }

            protected void disposeInternal(GL4 gl) {
                vboBuilder.dispose(gl);
            }

            @Override
            public C3DBoundingBox getLocalBoundingBox() {
                return null;
            }
        };
    }

    /**
     * Creates two handles.
     *
     * @param node node a handle is to be created for
     * @return an array of IUI3DHandle (possibly of zero length).
     */
    public static IUI3DHandle[] createHandlesFor(CEStreetNode node) {
        if (StreetUtilities.getType(node) != TransitionGenerator.TransitionContext.NodeType.FREEWAY &&
                StreetUtilities.getType(node) != TransitionGenerator.TransitionContext.NodeType.JUNCTION) {
            return new IUI3DHandle[0];
        }
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        FrozenAttributes fa = new FrozenAttributes(model);
        if (DataProviderUtil.createConnectorContexts(node, node.getLayer().getGraphContext()._getNode2Seg(), fa).length < 2) {
            return new IUI3DHandle[0];
        }
        PrincipleStreetHandle[] handles = {
                new PrincipleStreetHandle(model, node, 0),
                new PrincipleStreetHandle(model, node, 1)
        };
        // link each handle to its counterpart
        handles[0].setOpposite(handles[1]);
        handles[1].setOpposite(handles[0]);
        // Must follow both setOpposite calls; handles[0] runs first and so takes the first
        // principle segment.
        handles[0].setStateFromAttributes();
        handles[1].setStateFromAttributes();
        return handles;
    }
}
