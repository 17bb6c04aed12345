/*
 * Assigns street widths to the edges of selected building footprints and picks, for each
 * footprint, the edge that faces a street most closely as its first edge. The command follows the
 * active model's selection to update its enablement and, on execution, commits a
 * ComputeFirstStreetEdges operation. That operation does all geometry work in its constructor.
 * setup filters the selection, and assignFirstStreet casts a ray from each edge midpoint and
 * scores the hits through findDist2 and compOffset. dodo then applies street widths before first
 * edges, and undo reverts them in the opposite order.
 */
package com.talmetra.cestreet.command;

import static org.corebounce.math.StreetGeometryUtilities.lineLine2D;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.normalAndScale;

import com.talmetra.cemodel.AlgorithmOperations.AlgorithmState;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;
import com.talmetra.ceshape.ShapeOperations.SetFirstEdgeState;
import com.talmetra.ceshape.commands.SetStreetEdgesCommand;
import com.talmetra.cestreet.Activator;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.StreetGlobals;
import com.talmetra.cestreet.StreetUtilities;
import com.talmetra.ceui.commands.CEAbstractCommand;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.math.StreetGeometryUtilities.LineLine2DResult;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.rcp.Log;
import org.corebounce.ui.SelectionUtilities;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Event;

public class ComputeFirstStreetEdgesCommand extends CEAbstractCommand implements ICEActiveCEModelChangeListener, ISelectionChangedListener {
  private static final Log log = Activator.getDefault().log;

  /**
   * Registers for active-model changes so that later model switches move the selection listener;
   * the current model, if there is one, gets the listener right away.
   */
  public ComputeFirstStreetEdgesCommand() {
    super();
    CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
    if (getModel() != null)
      getModel().getSelectionProvider().addSelectionChangedListener(this);
  }

  /**
   * Enabled only when a current model exists and at least one selected element is a
   * CESingleDerivableSource; selected street segments alone do not enable it.
   */
  @Override
  public boolean isEnabled() {
    if (CEModelProvider.getDefault().getCurrentModel() == null)
      return false;

    Iterator<?> it = SelectionUtilities.elements(CEModelProvider.getDefault().getCurrentModel().getSelectionProvider()).iterator();
    while (it.hasNext()) {
      Object obj = it.next();

      if (obj instanceof CESingleDerivableSource)
        return true;
    }

    return false;
  }

  /**
   * Moves the selection listener from the old model to the new one, so enablement keeps following
   * the active model's selection.
   */
  @Override
  public void activeModelChanged(CEModel oldModel, CEModel newModel) {
    if (oldModel != null)
      oldModel.getSelectionProvider().removeSelectionChangedListener(this);
    if (newModel != null)
      newModel.getSelectionProvider().addSelectionChangedListener(this);
  }

  @Override
  public void selectionChanged(SelectionChangedEvent event) {
    // Signals a handler change so the framework queries isEnabled again after each selection
    // change.
    fireHandlerChanged(new HandlerEvent(this, true, false));
  }

  @Override
  protected void execute(Event event, CEModel model) {
    try {
      // Any exception from building or committing the operation is logged as a warning and does
      // not reach the caller.
      new ComputeFirstStreetEdges(model).perform(OP.COMMIT, model);
    }
    catch (Exception e) {
      log.warning(e);
    }
  }

  /**
   * Undoable operation whose results are all computed at construction; dodo and undo only replay
   * the stored states.
   */
  public static class ComputeFirstStreetEdges extends ShapeOperation {
    private AlgorithmState setStreetEdgeState;
    private SetFirstEdgeState firstEdgeState;
    /**
     * Holds the chosen first edge of each source that has edges; it is passed to a new
     * SetFirstEdgeState on each dodo.
     */
    private final Set<Edge> firstEdges = new HashSet<Edge>();
    private final CEModel model;

    // tmps
    final private static Vector3Df tmp3V1 = new Vector3Df();
    /**
     * Static scratch vectors are overwritten for each edge and hit test; findDist2 reuses tmp3V1
     * and tmp3V2, which is harmless because the ray ends are already in tmpsrc and tmpend.
     */
    final private static Vector3Df tmp3V2 = new Vector3Df();
    final private static Vector3Df tmpend = new Vector3Df();
    final private static Vector3Df tmpsrc = new Vector3Df();
    /**
     * tmpV1 receives a street's centre polyline and tmpV2 its offset border during each street hit
     * test.
     */
    final private static Vector3Df[] tmpV1 = TransitionUtilities.allocateVec256();
    final private static Vector3Df[] tmpV2 = TransitionUtilities.allocateVec256();

    /**
     * Ray length in model units; its square is the starting minScore, so only hits within 100
     * units of an edge midpoint can set a width.
     */
    final private static float SEARCH_DIST = 100;
    final private static float SEARCH_DIST_2 = SEARCH_DIST * SEARCH_DIST;

    /**
     * Builds the operation from the current selection.
     * 
     * @param model
     *          The model on which this operation is later getting applied.
     */
    public ComputeFirstStreetEdges(CEModel model) {
      // With a null model the origin is null and no setup runs, so neither state is built.
      super((model != null) ? model.getOrigin() : null, I18N.COMPUTE_FIRST_STREET_EDGES.value());
      this.model = model;
      if (model == null)
        return;

      // Reads the selection of the provider's current model, not of the passed model, which is
      // only used for filtering and for the states.
      setup(SelectionUtilities.elements(CEModelProvider.getDefault().getCurrentModel().getSelectionProvider()));
    }

    public ComputeFirstStreetEdges(CEModel model, Set<?> elements) {
      super((model != null) ? model.getOrigin() : null, I18N.COMPUTE_FIRST_STREET_EDGES.value());
      this.model = model;
      if (model == null)
        return;

      setup(elements);
    }

    private void setup(Set<?> elements) {
      final Set<CESingleDerivableSource> originalSources = new IdentityHashSet<CESingleDerivableSource>();
      final Set<CEStreetSegment> segments = new IdentityHashSet<CEStreetSegment>();

      // Both filters run on the same elements and keep only the visible objects of their class.
      CEModelUtilities.filterObjectsVisible(elements, CESingleDerivableSource.class, originalSources, model);
      CEModelUtilities.filterObjectsVisible(elements, CEStreetSegment.class, segments, model);

      // Only the selected sources and segments are candidates for the spatial query, so unselected
      // streets or buildings are never hit.
      final C3DObjectSet oset = new C3DObjectSet();
      oset.addAll(originalSources);
      oset.addAll(segments);

      // Identity map from each source to its per-edge width array; sources without edges get no
      // entry.
      final Map<CEGeometry, float[]> edgeWidths = new IdentityHashMap<CEGeometry, float[]>();

      for (CESingleDerivableSource source : originalSources)
        assignFirstStreet(source, oset, edgeWidths, firstEdges);

      // The widths are turned into a state now, so dodo can apply them without recomputing.
      setStreetEdgeState = SetStreetEdgesCommand.buildState(model, edgeWidths);
    }

    private static void assignFirstStreet(CESingleDerivableSource source, C3DObjectSet oset, Map<CEGeometry, float[]> edgeWidths,
        Set<Edge> firstEdges) {
      // A source with no edges is skipped entirely and gets neither a width array nor a first
      // edge.
      if (source.getEdgeCount() == 0)
        return;

      // street width per edge, -1 where no street is adjacent
      final float[] widths = new float[source.getEdgeCount()];
      Arrays.fill(widths, -1f);
      edgeWidths.put(source, widths);

      // Edge 0 is the fallback first edge when no ray hits a street of positive total width.
      Edge first = source.getEdge(0);
      float firstScore = Float.MAX_VALUE;

      for (int i = 0; i < source.getFaceCount(); ++i) {
        Face face = source.getFace(i);
        for (int j = 0; j < face.getEdgeCount(); ++j) {
          Edge mainEdge = face.getEdge(j);
          mainEdge.getVertex(0).getPosition(tmp3V1);
          mainEdge.getVertex(1).getPosition(tmp3V2);

          // search ray from the edge midpoint along the edge normal
          tmpend.set(-tmp3V2.c[2] + tmp3V1.c[2], 0, tmp3V2.c[0] - tmp3V1.c[0]);
          tmpend.mulEq(SEARCH_DIST / tmpend.length());
          tmpsrc.set((tmp3V1.c[0] + tmp3V2.c[0]) * 0.5f, 0, (tmp3V1.c[2] + tmp3V2.c[2]) * 0.5f);
          tmpend.add(tmpsrc, tmpend);

          // all surrounding objects, unbounded in height
          final C3DBoundingBox bb = new C3DBoundingBox();
          bb.add(tmpsrc.c);
          bb.add(tmpend.c);
          bb.ext[1] = -Float.MAX_VALUE;
          bb.ext[4] = Float.MAX_VALUE;

          // find min score; longer edges are preferred
          float minScore = SEARCH_DIST_2;
          for (IC3DObject c3dobj : oset.<IC3DObject>getPotentialIntersection(bb)) {
            // A miss returns Float.MAX_VALUE, which the tiny bonus leaves unchanged in float
            // arithmetic, so a miss neither becomes the first edge nor sets a width.
            float dist2 = findDist2(tmpsrc, tmpend, c3dobj, mainEdge);
            // Subtracts length/10000 of this edge, e.g. 50 / 10000 = 0.005, a small bonus for a
            // long edge.
            dist2 = dist2 - mainEdge.getLength() / SEARCH_DIST_2;

            // the edge closest to a street becomes the first edge
            if (dist2 < firstScore && c3dobj instanceof CEStreetSegment) {
              CEStreetSegment seg = (CEStreetSegment) c3dobj;
              // also do not consider overbridges
              if (StreetUtilities.getTotalWidth(seg) > 0) {
                // firstScore spans every face and edge of the source, so the single closest street
                // hit wins; on a tie the earlier edge stays, because the test is strict.
                firstScore = dist2;
                first = mainEdge;
              }
            }

            // The 0.1 slack lets a nearly equal later hit replace an earlier one, so among objects
            // within 0.1 of the best distance the last one visited sets the edge's width.
            if (dist2 < minScore + .1) {
              minScore = dist2;

              if (c3dobj instanceof CESingleDerivableSource) {
                // facing another building: no street on this edge
                widths[mainEdge.getAbsoluteIndex()] = -1;
              }
              else if (c3dobj instanceof CEStreetSegment) {
                final CEStreetSegment seg = (CEStreetSegment) c3dobj;
                // Stores the roadway width only, without sidewalks, although hits are measured at
                // the outer sidewalk borders.
                widths[mainEdge.getAbsoluteIndex()] = StreetUtilities.getStreetWidth(seg);
              }
            }
          }
        }
      }

      firstEdges.add(first);
    }

    /**
     * Intersects segment a-b in 2D with the object's outlines; it returns Float.MAX_VALUE when
     * nothing is hit or the object is neither a street segment nor a source.
     */
    private static float findDist2(Vector3Df a, Vector3Df b, IC3DObject c3dobj, Edge edge) {
      // squared distance from a to the nearest hit along a-b
      float dist2 = Float.MAX_VALUE;
      final LineLine2DResult res = new LineLine2DResult();
      if (c3dobj instanceof CEStreetSegment) {
        // streets are tested against both outer sidewalk borders
        final CEStreetSegment seg = (CEStreetSegment) c3dobj;
        // len is the number of centre polyline points written into tmpV1.
        int len = StreetGlobals.compOffsetCubicFull(seg, tmpV1);
        float ww = StreetUtilities.getStreetWidth(seg) / 2f;
        // The positive offset is the left border and the negative one the right, each half the
        // roadway plus that side's sidewalk; for a width of 8 with sidewalks of 2 and 3 the
        // offsets are 6 and -7.
        float[] offsets = new float[] { ww + StreetUtilities.getSidewalkWidth(seg, true), -ww - StreetUtilities.getSidewalkWidth(seg, false) };
        for (int i = 0, n = offsets.length; i < n; ++i) {
          final float offset = offsets[i];
          compOffset(len, tmpV1, offset, tmpV2);
          for (int j = 0; j < len - 1; ++j) {
            lineLine2D(tmpV2[j].c, tmpV2[j + 1].c, a.c, b.c, 2, res);
            // A hit counts only inside the border segment (ua from 0 to 1) and not behind a, with
            // 0.01 of slack on ub.
            if (!(res.ua >= 0 && res.ua <= 1 && res.ub > -.01))
              continue;

            // res.point holds the hit's X and Z, so it is compared with a's X and Z components.
            float tmpdist2 = new Vector2Df(res.point[0], res.point[1]).distanceSquared(new Vector2Df(a.c[0], a.c[2]));
            dist2 = Math.min(dist2, tmpdist2);
          }
        }
      }
      else if (c3dobj instanceof CESingleDerivableSource) {
        // buildings are tested against all their edges
        CESingleDerivableSource source = (CESingleDerivableSource) c3dobj;
        // Skips the edge being scored, so a building does not hit itself at its own midpoint.
        for (int k = 0; k < source.getGeometry().getEdgeCount(); ++k) {
          Edge edge2 = source.getGeometry().getEdge(k);
          if (edge2 == edge) // the source edge shall be ignored
            continue;

          edge2.getVertex(0).getPosition(tmp3V1);
          edge2.getVertex(1).getPosition(tmp3V2);
          lineLine2D(tmp3V1.c, tmp3V2.c, a.c, b.c, 2, res);
          if (!(res.ua >= 0 && res.ua <= 1 && res.ub > -.01))
            continue;

          float tmpdist2 = new Vector2Df(res.point[0], res.point[1]).distanceSquared(new Vector2Df(a.c[0], a.c[2]));
          dist2 = Math.min(dist2, tmpdist2);
        }
      }

      return dist2;
    }

    /**
     * Shifts the first len points of v1 sideways by offset into dst. It uses one-sided differences
     * at the two ends and v1[i+1]-v1[i-1] inside. Each dst entry first holds the direction, then
     * the scaled normal from normalAndScale. With fewer than two points dst is left unchanged.
     */
    private static void compOffset(int len, Vector3Df[] v1, float offset, Vector3Df[] dst) {
      if (len < 2)
        return;

      dst[0].set(normalAndScale(v1[1].sub(v1[0], dst[0]), offset));
      for (int i = 1; i < len - 1; i++)
        dst[i].set(normalAndScale(v1[i + 1].sub(v1[i - 1], dst[i]), offset));
      dst[len - 1].set(normalAndScale(v1[len - 1].sub(v1[len - 2], dst[len - 1]), offset));

      // Adds back the original points, turning the normal offsets into border positions.
      for (int i = 0; i < len; i++)
        dst[i].add(v1[i], dst[i]);
    }

    @Override
    public void dodo() {
      setStreetEdgeState.dodo();
      firstEdgeState = new SetFirstEdgeState(model, firstEdges);
      firstEdgeState.dodo();
    }

    @Override
    public void undo() {
      // Reverts in the reverse order of dodo; dodo must have run first, because firstEdgeState is
      // only created there.
      firstEdgeState.undo();
      setStreetEdgeState.undo();
    }
  }
}
