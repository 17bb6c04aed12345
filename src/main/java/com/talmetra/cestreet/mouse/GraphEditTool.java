/*
 * Draws street graph segments click by click. The first click fixes a start point, which can be an
 * existing node, a point on a segment that gets split, or a free point. Mouse moves pull a preview
 * line to a snapped or terrain end point, and each later click commits a segment through
 * GraphOperations and continues from the node it created. A press dragged more than 10 units from
 * a start that is not a node counts as a click on release. The stroke state (first-click flag,
 * start node or segment, layer, drag line) is shared by the mouse handlers and cleared by reset.
 * An optional length constraint pulls the end point onto a circle around the start, limits which
 * snaps are valid, and is offered as a tool option next to a street snapping toggle.
 */
package com.talmetra.cestreet.mouse;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.ceshape.ShapeOperationsUtils;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.GraphOperations;
import com.talmetra.cestreet.GraphOperations.AddGraphSegmentHelper;
import com.talmetra.cestreet.GraphOperations.AddGraphSegmentState;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.command.BrushAttributes;
import com.talmetra.cestreet.command.BrushCommand;
import com.talmetra.ceui.tools.AbstractEditTool;
import com.talmetra.ceui.tools.CESnapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.snapper.SnapFeature;
import org.corebounce.lib3d2.snapper.SnapFeature.SnapFeatureType;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.snapper.SnapTargets.SnapTarget;
import org.corebounce.lib3d2.snapper.SnapTargets.SnappingType;
import org.corebounce.lib3d2.ui.tools.ConstrainedLengthToolOption;
import org.corebounce.lib3d2.ui.tools.IConstrainedLengthProvider;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.ui.tools.ToolUtilities;
import org.corebounce.math.BasisUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoableOperation;

public final class GraphEditTool extends AbstractEditTool implements IConstrainedLengthProvider
{
	/**
	 * Layer the stroke stays on; null until a snapped node or segment sets it, and cleared by
	 * reset.
	 */
	private CEStreetLayer layer;
	/**
	 * At most one of startNode and startSegment is set at any time.
	 */
	private CEStreetNode startNode;
	private CEStreetSegment startSegment;
	private C3DLine dragLine;
	/**
	 * True while waiting for the first click of a stroke; snap filtering, guide anchoring and move
	 * all behave differently then.
	 */
	private boolean firstClick = true;
	/**
	 * moved: the mouse moved since the last committed point; dragged: a press-drag that end turns
	 * into a click.
	 */
	private boolean moved, dragged;
	/**
	 * Screen position of the first click, used by drag for the 10-unit threshold.
	 */
	UIVector startMousePos = null;
	private final Vector3Df startPoint = new Vector3Df();
	private final Vector3Df endPoint = new Vector3Df();

	private ConstrainedLengthToolOption constrLengthOption = null;

	/** The id of the tool option if available: */
	public final static String STREET_LENGTH_CONSTRAINT_VALUE_TOOL_OPTION_ID = "streetLengthConstraintValue";

	/** The id of the toggle tool option if available: */
	public final static String STREET_LENGTH_CONSTRAINT_TOGGLE_TOOL_OPTION_ID = "streetLengthConstraintToggle";

	public static final String STREET_DRAWING_SUB_TOOLBAR_ID = "toolbar:com.talmetra.cestreet.mouse.tooloptionsSubToolbar";

	@Override
	protected void initSnapTargets()
	{
		// Before the first click any layer object is a valid snap; afterwards only objects on the
		// stroke's layer are, or objects on any layer while layer is null, plus temporary lines.
		snapTargets = new SnapTargets()
		{
			@Override
			public boolean checkObjectForValidSnap(IC3DIntersectableObject object)
			{
				if (object instanceof ICELayerObject)
				{
					if (firstClick) // first click
					{
						return true;
					}
					ICELayerObject lo = (ICELayerObject) object;
					if (layer == null || layer == lo.getLayer())
					{
						return true;
					}
				}
				if (object instanceof Line3Df) // temp lines
				{
					return true;
				}
				return false;
			}

			@Override
			public boolean isValidSnap(IC3DIntersectableObject object, Vector3Df snapPosition)
			{
				if (!checkObjectForValidSnap(object))
					return false;
				// After the first click with a length constraint, a snap is valid only at the
				// constrained distance from startPoint, except on a straight segment attached to
				// the start node.
				if (constrLengthOption.hasLengthConstraint() && !firstClick && snapPosition != null)
				{
					// a length constraint is set. check if the snap position satisfies the constraint.

					if (object instanceof CEStreetSegment)
					{
						if (startNode != null)
						{
							CEStreetSegment snapSeg = (CEStreetSegment) object;
							if (snapSeg.containsNode(startNode) && snapSeg.isStraight())
							{
								// we allow this.. pin the street to the other street..
								return true;
							}
						}
					}
					// Squared lengths are compared; e.g. a constraint of 10 gives 100, and a snap
					// 10.00003 away gives about 100.0006, which is within the 0.001 tolerance.
					float sqLengthConstr = constrLengthOption.getLengthConstraint();
					sqLengthConstr = sqLengthConstr * sqLengthConstr;
					float sqDist = snapPosition.sub(startPoint).lengthSquared();

					if (Math.abs(sqDist - sqLengthConstr) < 0.001f)
					{
						return true;
					}
					return false;
				}
				return true;
			}
		};
		// Snaps to the street graph, features, terrain and shapes.
		snapTargets.snapTo(SnapTarget.GRAPH, SnapTarget.FEATURES, SnapTarget.TERRAIN, SnapTarget.SHAPE).allowDisable();
	}

	public GraphEditTool()
	{
		// Created before the snap targets, whose isValidSnap reads it.
		constrLengthOption = new ConstrainedLengthToolOption(this);
		initSnapTargets();
	}

	@Override
	public void activate()
	{
		// Starts from a clean stroke, blocks model relocation until deactivate allows it again,
		// and sets the length constraint to NaN.
		reset();
		((CEModel) td.getModel()).preventRelocate();
		constrLengthOption.setLengthConstraint(Float.NaN);
	}

	@Override
	public void deactivate()
	{
		reset();
		((CEModel) td.getModel()).allowRelocate(true);
		constrLengthOption.setLengthConstraint(Float.NaN);

	}

	private void setupSnapper()
	{
		if (!attachedToValidView())
			return;
		CESnapper snapper = getSnapper();

		List<SnapFeature> features = new LinkedList<SnapFeature>();
		// Guides are anchored at startPoint only once a stroke has begun; before the first click
		// the reference point is null.
		Vector3Df guideReferencePoint = (firstClick) ? null : startPoint;
		snapper.createFeaturesOfAdHocGuides(features, guideReferencePoint, c3dctx);
		CESnapper.addProjectionOnLineFeature(features, guideReferencePoint);
		addStreetSnappingFeatures(features); // add extra snap features for street prolongation and ortho
		snapper.setSnapFeatures(features);
	}

	private void addStreetSnappingFeatures(Collection<SnapFeature> snapFeatures)
	{
		// Without a start node there are no connected streets to extend.
		if (startNode == null)
			return;
		List<IC3DObject> connectedStreets = startNode.getConnectedEdges();
		if (connectedStreets == null)
			return;

		for (IC3DObject cs : connectedStreets)
		{
			// Each connected edge is cast to a street segment, so any other type fails here.
			assert (cs instanceof CEStreetSegment);
			CEStreetSegment street = (CEStreetSegment) cs;

			Vector3Df curveHandle = new Vector3Df();
			street.getCurveHandle(curveHandle, street.getNode0() == startNode);
			// The third row of a basis built from the normalized curve handle becomes the
			// prolongation direction; it is negated when it points against the handle direction
			// rotated within the xz plane.
			Vector3Df up = BasisUtilities.createBasis(curveHandle.normalize()).getRowVec(2);
			// orient against the rotated direction parallel to the xz plane
			if (curveHandle.dot(new Vector3Df(up.c[2], 0, up.c[0])) < 0)
			{
				up.negateEq();
			}
			// add prolongation and ortho feature..
			CESnapper.addStreetFeature(snapFeatures, startPoint, up, street, SnapFeatureType.STREET_PROLONGATION);
			// The ortho feature uses the curve handle with its y component dropped.
			CESnapper.addStreetFeature(snapFeatures, startPoint, new Vector3Df(curveHandle.c[0], 0, curveHandle.c[2]), street,
					SnapFeatureType.STREET_ORTHO);
		}
	}

	private void applyLengthConstraint()
	{
		if (!constrLengthOption.hasLengthConstraint())
		{
			return;
		}

		// Keeps the direction from start to end but rescales it; e.g. start (0,0,0), end (3,0,4)
		// and constraint 10 give end (6,0,8).
		Vector3Df dir = endPoint.sub(startPoint).toLength(constrLengthOption.getLengthConstraint());
		endPoint.set(startPoint.add(dir));
	}

	private void updateDragLineColor()
	{
		if (dragLine == null)
		{
			return;
		}

		// Constraint colour while a length constraint is active, otherwise the wireframe selection
		// colour.
		C3DColor color = constrLengthOption.hasLengthConstraint() ? c3dctx.constraintColor : c3dctx.wireframeSelColor;
		dragLine.setColor(color);
	}

	@Override
	public boolean move(UIVector msgData)
	{
		SnapResults sr = td.getSnapper().snap(c3dctx, td, msgData, null, snapTargets);

		// Before the first click there is no drag line to update, so the mouse is only mapped to
		// the terrain.
		if (firstClick)
		{
			ToolUtilities.mapToTerrain(c3dctx, msgData);
		}
		else
		{
			moved = true;

			// get endposition:
			if (sr.getSnapPosition() != null)
			{
				// if we snapped anything, use the snap position as our new position
				endPoint.set(sr.getSnapPosition());
			}
			else
			{
				// else just go to terrain ..
				endPoint.set(ToolUtilities.mapToTerrain(c3dctx, msgData));
			}
			// Applied after snapping, so with a constraint the end point can lie off the snapped
			// object.
			applyLengthConstraint();

			// Only the second point follows the mouse; the first stays at startPoint.
			dragLine.set(1, endPoint);

			redrawScene(td);
		}

		// Options are refreshed on each move, so a shown length read from getConstrainableLength
		// follows the drag line.
		fireToolOptionsChanged();

		td.setToolCursor(ToolCursor.STREET_POLY_TOOL);
		return true;
	}

	@Override
	public void drag(UIVector msgData)
	{
		// A drag counts only past 10 units from the first press, and only when the stroke did not
		// start on a node.
		if (startMousePos != null && msgData.distanceSWT(startMousePos) > 10 && startNode == null)
		{
			dragged = true;
		}
		move(msgData);
	}

	@Override
	public void end(UIVector msgData)
	{
		// scan for moved
		if (dragged)
		{
			// Handles release after such a drag as a second click, so the segment runs from the
			// press point to the release point.
			begin(msgData);
			dragged = false;
		}
		fireToolOptionsChanged();
	}

	@Override
	public boolean begin(UIVector msgData)
	{
		c3dctx.enableViewFlagIfNotChecked("GRAPH");

		// Refreshes the layer reference against the current model before it is used below.
		layer = (CEStreetLayer) ShapeOperationsUtils.updateLayerReference(this.layer, (CEModel) td.getModel());
		SnapResults sr = td.getSnapper().snap(c3dctx, td, msgData, null, snapTargets);

		// The drag line is created on the first click after a reset, and reset removes it again.
		if (dragLine == null)
		{
			dragLine = new C3DLine();
			updateDragLineColor();
		}
		dragged = false;
		if (firstClick)
		{
			firstClick = false;
			moved = false;
			startMousePos = msgData;
			// The snapped object decides the start: an existing node is reused, a segment is
			// split, and anything else starts at a free point.
			if (sr.getValidSnapObject() instanceof CEStreetNode)
			{
				startNode = (CEStreetNode) sr.getValidSnapObject();
				startSegment = null;
				layer = startNode.getLayer();
			}
			else if (sr.getValidSnapObject() instanceof CEStreetSegment)
			{
				startNode = null;
				startSegment = (CEStreetSegment) sr.getValidSnapObject();
				layer = startSegment.getLayer();
			}
			else
			{
				startNode = null;
				startSegment = null;
			}

			if (startNode == null && startSegment != null)
			{
				// split street when starting a street on a segment:
				AddGraphSegmentState state = addStroke(c3dctx, (CEModel) td.getModel(), layer, startSegment, null, sr.getSnapPosition(), null, null,
						null);
				// After the split the stroke continues from the node created on the segment, so
				// startSegment is cleared.
				startSegment = null;
				startNode = state.getCreatedStartNode();
				startPoint.set(startNode.getPosition());
			}
			else
			{
				if (sr.getSnapPosition() != null)
				{
					startPoint.set(sr.getSnapPosition());
				}
				else
				{
					// drawn street always on terrain
					startPoint.set(ToolUtilities.mapToTerrain(c3dctx, msgData));
				}
			}

			// setup drag line
			dragLine.set(startPoint, startPoint);
			// Registered with the UI root here; reset unregisters it.
			td.getUIRoot().addLineRenderNode(dragLine);
		}
		else
		{
			// end of stroke:
			if (startPoint.equals(endPoint) || (!moved && startSegment == null))
			{
				// do nothing.. user clicked at same spot:
				reset();
			}
			else
			{
				CEModel model = (CEModel) td.getModel();
				CEStreetNode endNode = null;
				CEStreetSegment endSegment = null;
				// The end snap chooses an existing node or segment to join; its layer is used only
				// if no layer is set yet.
				if (sr.getValidSnapObject() instanceof CEStreetNode)
				{
					endNode = (CEStreetNode) sr.getValidSnapObject();
					endSegment = null;
					if (layer == null)
					{
						layer = endNode.getLayer();
					}
				}
				else if (sr.getValidSnapObject() instanceof CEStreetSegment)
				{
					endNode = null;
					endSegment = (CEStreetSegment) sr.getValidSnapObject();
					if (layer == null)
					{
						layer = endSegment.getLayer();
					}
				}

				if (moved && startSegment == null && startNode != null && endNode == null && endSegment != null && endSegment.containsNode(startNode))
				{
					// we end on a segment attached to the start node: split it at the end point
					AddGraphSegmentState state = addStroke(c3dctx, model, layer, endSegment, null, endPoint, null, null, null);
					// The next segment then starts from the node the split created.
					startNode = state.getCreatedStartNode();
				}
				else if (moved && (startNode == null || startNode != endNode))
				{
					// we have a start and end point, create a segment:
					startNode = addStroke(c3dctx, model, layer, startSegment, startNode, startPoint, endSegment, endNode, endPoint).getEndNode();
				}
				else if (startSegment != null)
				{
					// we started and ended in a street segment, but only create a node:
					addStroke(c3dctx, model, layer, startSegment, startNode, startPoint, null, null, null);
					// Only a node was created, so the stroke ends.
					startNode = null;
				}

				// if no more:
				if (startNode == null)
				{
					reset();
				}
				else
				{
					// Continues the stroke: the created end node becomes the new start, on its
					// layer, and the drag line shrinks to that point until the mouse moves.
					layer = startNode.getLayer();
					startSegment = null;
					// setup drag line
					moved = false;
					startPoint.set(startNode.getPosition());
					dragLine.set(startPoint, startPoint);
				}
			}
			// A constraint covers one segment; each later click clears it.
			constrLengthOption.setLengthConstraint(Float.NaN);
		}
		// Rebuilds the snap guides around the new start point, or with no reference after a reset.
		setupSnapper();

		redrawScene(td);
		return true;
	}

	private static AddGraphSegmentState addStroke(C3DContext c3dctx, CEModel model, CEStreetLayer keepOnLayer, CEStreetSegment startSegment0,
			CEStreetNode startNode0, Vector3Df startPos0, CEStreetSegment endSegment1, CEStreetNode endNode1, Vector3Df endPos1)
	{
		// Builds the add-segment state from the model's brush attributes and commits it as one
		// operation; the splitting callers pass null for every end argument.
		AddGraphSegmentHelper helper = new AddGraphSegmentHelper(model, keepOnLayer, startSegment0, startNode0, startPos0, endSegment1, endNode1,
				endPos1);
		BrushAttributes brushAttributes = BrushCommand.getAttributes(model);
		AddGraphSegmentState state = new AddGraphSegmentState(model, brushAttributes, helper);
		GraphOperations.addGraphSegment(OP.COMMIT, model, state);
		Set<IC3DObject> added = state.getAddedIC3DObjects();
		// In isolation mode the new objects join the current context's isolation.
		if (c3dctx.isolationEnabled)
		{
			c3dctx.addToIsolation(state.getAddedIC3DObjects());
		}

		// add the new objects together with the touched source segments to the isolation of all contexts
		Set<CEGraphEdge> edgesToForceHandleCurve = new HashSet<CEGraphEdge>();
		if (startSegment0 != null)
		{
			edgesToForceHandleCurve.add(startSegment0);
		}
		if (endSegment1 != null)
		{
			edgesToForceHandleCurve.add(endSegment1);
		}
		if (!edgesToForceHandleCurve.isEmpty())
		{
			// Runs only when a start or end segment was involved; those segments form the edge
			// set, and added is copied into a new set first.
			addToIsolationAllContexts(model, new HashSet<IC3DObject>(added), edgesToForceHandleCurve);
		}

		return state;
	}

	@Override
	public void accept()
	{
		reset();
		redrawScene(td);
		constrLengthOption.setLengthConstraint(Float.NaN);
	}

	@Override
	public void cancel()
	{
		reset();
		redrawScene(td);
		constrLengthOption.setLengthConstraint(Float.NaN);
	}

	@Override
	public void notifyHistory(OP opType, IUndoableOperation op)
	{
		// Ends the current stroke on every history notification, whatever the operation type.
		reset();
		redrawScene(td);
	}

	// -------------------------- helper methods ------------------------------

	private void reset()
	{
		// Removes and disposes the drag line, returns to the first-click state with no layer or
		// start, clears the snap and rebuilds guides without a reference point.
		if (dragLine != null)
		{
			td.getUIRoot().removeLineRenderNode(dragLine);
			dragLine.dispose();
		}
		dragLine = null;
		firstClick = true;
		moved = false;
		dragged = false;
		startMousePos = null;
		layer = null;
		startNode = null;
		startSegment = null;

		td.getSnapper().unsnap(td);
		setupSnapper();
	}

	private boolean getStreetFeatureSnappingOption()
	{
		// Street feature snapping counts as on only if the snapper is enabled in the options and
		// the street-feature type is enabled too.
		return td.getSnapper().isEnabled(td.getOptions()) && snapTargets.isSnappingTypeEnabled(SnappingType.STREET_FEATURES);
	}

	private void setStreetFeatureSnappingOption(boolean value)
	{
		if (value)
		{
			snapTargets.enableSnappingToType(SnappingType.STREET_FEATURES);
		}
		else
		{
			snapTargets.disableSnappingToType(SnappingType.STREET_FEATURES);
		}
	}

	// --------------------- tool options -------------------------------------

	@Override
	public List<IToolOptionRow> getToolOptions()
	{
		// Order: sub-toolbar, separator, length constraint, snapping toggle, separator, then the
		// street creation settings rows.
		List<IToolOptionRow> rows = new ArrayList<>();
		rows.add(getSubToolBar());

		rows.add(getSeparatorToolOption());
		rows.add(getLengthConstraintToolOption(I18N.SEGMENT_LENGTH.value()));
		rows.add(getStreetSnappingToolOption());

		rows.add(getSeparatorToolOption());
		rows.addAll(new StreetCreationSettingsToolRows(this, td).getRows());

		return rows;
	}

	private IToolOptionRow getStreetSnappingToolOption()
	{
		final IToolOptionRow row = new ToolOptionRow(I18N.SNAPPING.value(), null, SNAPPING_TOGGLE_TOOL_OPTION_ID)
		{
			@Override
			public Type getType()
			{
				return Type.TOGGLE;
			}

			@Override
			public boolean getToggleValue()
			{
				return getStreetFeatureSnappingOption();
			}

			@Override
			public void setToggleValueImpl(boolean newValue)
			{
				setStreetFeatureSnappingOption(newValue);
			}
		};

		return row;
	}

	public static final String SNAPPING_TOGGLE_TOOL_OPTION_ID = "streetsSnappingToggle";

	public static IToolOptionRow getSubToolBar()
	{
		IToolOptionRow row = new ToolOptionRow()
		{
			@Override
			public Type getType()
			{
				return Type.TOOLBAR;
			}

			@Override
			public String getToolbarId()
			{
				return STREET_DRAWING_SUB_TOOLBAR_ID;
			}
		};
		return row;
	}

	protected ToolOptionRow getLengthConstraintToolOption(String title)
	{
		return constrLengthOption.getLengthConstraintToolOption(title, STREET_LENGTH_CONSTRAINT_VALUE_TOOL_OPTION_ID,
				STREET_LENGTH_CONSTRAINT_TOGGLE_TOOL_OPTION_ID);
	}

	@Override
	public float getConstrainableLength()
	{
		// Length of the drag line's first segment, or 0 while no stroke is in progress.
		return dragLine != null ? dragLine.getLength(0) : 0f;
	}

	@Override
	public void setConstrainableLength(float length)
	{
		// Recolours the drag line for the current constraint state and refreshes the options; the
		// constraint value itself is held by constrLengthOption.
		updateDragLineColor();
		fireToolOptionsChanged();
	}

}
