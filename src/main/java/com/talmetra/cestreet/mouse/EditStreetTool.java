/*
 * Provides the street editing tool, which puts 3D handles on the selected street geometry and
 * keeps the street-edit cursor while the tool is active. The nested handle creator sorts the
 * selection into street segments and street nodes. A lone node gets its principal handles, one
 * rotate handle for each attached edge and a move handle. A single segment, or the lead segment,
 * gets two rotate handles, a width handle and move handles on both end nodes, or only a shared
 * width handle when more segments are selected. accept and cancel both cancel the handle in
 * progress, drop it and redraw.
 */
package com.talmetra.cestreet.mouse;

import com.esri.prt.clients.ce.DerivationContext;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.ceui.tools.handles.CurveMoveHandle;
import com.talmetra.ceui.tools.handles.CurveRotateHandle;
import com.talmetra.cga.Derivable;

import java.util.List;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.ui.tools.MultiHandleTool;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.ui3d.IHandleCreator;
import org.corebounce.lib3d2.ui3d.IUI3DHandle;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.UIVector;

public class EditStreetTool extends MultiHandleTool<CEModel>
{
	public EditStreetTool()
	{
		super(new HandleCreatorStreets());
	}

	@Override
	public boolean allowPersistent(ITool newTool)
	{
		return true;
	}

	@Override
	public boolean move(UIVector msgData)
	{
		// Sets the cursor again on every mouse move, before the base class handles the move.
		td.setToolCursor(ToolCursor.EDIT_STREET_TOOL);
		return super.move(msgData);
	}

	@Override
	public void activate()
	{
		super.activate();
		// The selection tool shows this cursor instead of its own while this tool is active;
		// deactivate resets that override before the base class deactivates.
		td.getSelectionTool().setOverrideSelectionCursor(this, ToolCursor.EDIT_STREET_TOOL);
	}

	@Override
	public void deactivate()
	{
		td.getSelectionTool().resetOverrideSelectionCursor();
		super.deactivate();
	}

	@Override
	public void accept()
	{
		super.accept();
		if (!isHandleSelected())
		{
			return;
		}
		// accept and cancel end the same way: once the base class has run, any handle still held
		// is cancelled and cleared, so isHandleSelected is false on the next call.
		getCurrentHandle().cancel(c3dctx, td);
		setCurrentHandle(null);
		td.setToolCursor(ToolCursor.EDIT_STREET_TOOL);
		redrawScene(td);
	}

	@Override
	public void cancel()
	{
		super.cancel();
		if (!isHandleSelected())
		{
			return;
		}
		getCurrentHandle().cancel(c3dctx, td);
		setCurrentHandle(null);
		td.setToolCursor(ToolCursor.EDIT_STREET_TOOL);
		redrawScene(td);
	}

	@Override
	public ToolCursor getDefaultCursor()
	{
		return ToolCursor.EDIT_STREET_TOOL;
	}

	public static class HandleCreatorStreets implements IHandleCreator<CEModel>
	{
		@Override
		public void create(CEModel model, Set<IC3DMutableObject> selection, List<IUI3DHandle> handles, boolean clearViewFlag)
		{
			// Identity sets, so selected objects are kept apart by reference rather than by
			// equals.
			Set<CEStreetSegment> streeSegments = new IdentityHashSet<>();
			Set<CEStreetNode> streetNodes = new IdentityHashSet<>();
			{
				for (IC3DMutableObject selObj : selection)
				{
					if (selObj instanceof CEStreetSegment)
					{
						streeSegments.add((CEStreetSegment) selObj);
					}
					else if (selObj instanceof CEStreetNode)
					{
						streetNodes.add((CEStreetNode) selObj);
					}
				}
			}

			// The node branch runs only when no segment is selected; a node together with any
			// segment falls through to the segment branch.
			if (streetNodes.size() == 1 && streeSegments.isEmpty())
			{
				// A single street node has been selected.
				CEStreetNode streetNode = streetNodes.iterator().next();
				// streetNodes.iterator().next() yields the same single node as streetNode.
				for (IUI3DHandle roadNodeHandle : PrincipleStreetHandle.createHandlesFor(streetNodes.iterator().next()))
				{
					handles.add(roadNodeHandle);
				}

				// One rotate handle for each edge that the layer's graph context maps to this
				// node, each directed away from the node.
				for (CEGraphEdge segment : streetNode.getLayer().getGraphContext()._getNode2Seg().get(streetNode))
				{
					CurveRotateHandle curveRotHandle = new CurveRotateHandle(new GraphUtilities.DirectedEdge(segment, streetNode));
					handles.add(curveRotHandle);
				}

				CurveMoveHandle curveMoveHandle = new CurveMoveHandle(streetNode);
				handles.add(curveMoveHandle);
			}
			else
			{
				// Resolves the lead element of the model's selection to its source: a derivation
				// context is unwrapped to its derivable, and a derivable to its derivable source.
				Object lead = SelectionUtilities.leadElement(model.getSelectionProvider().getSelection());
				if (lead instanceof DerivationContext)
				{
					lead = ((DerivationContext) lead).getDerivable();
				}
				if (lead instanceof Derivable)
				{
					lead = ((Derivable) lead).getDerivableSource();
				}

				// With no lead but selected segments, the first segment in set iteration order
				// becomes the lead.
				if (lead == null && !streeSegments.isEmpty())
				{
					// no selection, but there is a segment in drilldown region
					lead = streeSegments.iterator().next();
				}

				// Either exactly one segment is selected, or the lead is among several; if two or
				// more are selected and the lead is not one of them, no handles are created.
				if (streeSegments.size() == 1 || streeSegments.contains(lead))
				{
					// A single street segment has been selected or is the drilldown.
					CEStreetSegment street = streeSegments.size() == 1 ? streeSegments.iterator().next() : (CEStreetSegment) lead;
					// Removing the chosen segment leaves only the other selected segments in the
					// set, and that set decides the branch below.
					streeSegments.remove(street);

					if (street != null && street.getLayer() != null)
					{
						if (streeSegments.isEmpty())
						{
							CurveRotateHandle curveRotHandlePrev = new CurveRotateHandle(new GraphUtilities.DirectedEdge(street, true));
							handles.add(curveRotHandlePrev);

							CurveRotateHandle curveRotHandleNext = new CurveRotateHandle(new GraphUtilities.DirectedEdge(street, false));
							handles.add(curveRotHandleNext);

							StreetWidthHandle widthHandle = new StreetWidthHandle(street);
							handles.add(widthHandle);

							CurveMoveHandle curveMoveHandle0 = new CurveMoveHandle(street.getNode0());
							handles.add(curveMoveHandle0);

							CurveMoveHandle curveMoveHandle1 = new CurveMoveHandle(street.getNode1());
							handles.add(curveMoveHandle1);
						}
						else
						{
							// With other segments also selected, one width handle gets the chosen
							// segment plus all the remaining ones.
							StreetWidthHandle widthHandle = new StreetWidthHandle(street, streeSegments);
							handles.add(widthHandle);
						}
					}
				}
			}
		}
	}
}
