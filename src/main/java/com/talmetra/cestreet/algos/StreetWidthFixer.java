/*
 * For each contiguous group of street segments, measures the horizontal clearance to nearby
 * geometry on the left and right sides, then rewrites each segment's street width, sidewalk widths
 * and offset to fit. init stores the model, and loadParams stores the settings and the selection.
 * run clears the collision map so that process builds it once, from the selected or visible
 * geometry. process collects the segments and their directions, shrinks the clearances with
 * geometryDistance, subtracts the margin, and writes four user attributes per segment through
 * state.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.StreetGlobals;
import com.talmetra.cestreet.StreetUtilities;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3Df;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Adjusts street and sidewalk widths of contiguous streets so that they keep clear of nearby geometry.
 */
@SuppressWarnings("restriction")
public final class StreetWidthFixer extends ContiguousStreetAlgo<StreetWidthFixerAttributes> {

	boolean fixStreets;
	boolean fixGeometry;
	float minWidth;
	float maxWidth;
	StreetWidthFixerAttributes.SideWalkScale scale;
	float sidewalkScaleConst;
	float margin;
	C3DObjectSet geometryCollisionMap;
	float widestStreet;
	boolean changeOffset = true;

	Map<CEStreetSegment, Float> originalWidths;

	/**
	 * Static scratch buffers shared by all instances. tmpV0 receives a segment's centre polyline,
	 * and tmp3V1 and tmp3V2 receive a geometry edge's end points, for the length of one
	 * geometryDistance pass.
	 */
	static final Vector3Df[] tmpV0 = TransitionUtilities.allocateVec256();
	static final Vector3Df[] tmpV1 = TransitionUtilities.allocateVec256();

	static final Vector3Df tmp3V1 = new Vector3Df();
	static final Vector3Df tmp3V2 = new Vector3Df();

	static final int LEFT = 0;
	static final int RIGHT = 1;

	private static final IntersectionUtilities.SegmentSegment3DResult tmpSeg = new IntersectionUtilities.SegmentSegment3DResult();

	@Override
	public void init(CEModel model) {
		this.model = model;
	}	
	
	@Override
	public void loadParams(Collection<?> selection, StreetWidthFixerAttributes attrs) {
		this.fixStreets = false;
		this.fixGeometry = true;
		this.minWidth = attrs.getMinWidth();
		this.maxWidth = attrs.getMaxWidth();
		this.scale = attrs.getSidewalkScale();
		this.sidewalkScaleConst = 3f;
		this.margin = attrs.getMargin();
		this.changeOffset = attrs.getFixOffset();
		this.selection = selection;
	}

	public void dispose() {}

	@Override
	public String getName() {
		return I18N.STREET_WIDTH_SOLVER.value();
	}

	@Override
	public void run(IProgressMonitor monitor) {
		// Cleared so that the first process call in each run rebuilds the collision map from the
		// current selection.
		geometryCollisionMap = null;
		super.run(monitor);
	}

	@Override
	void process(List<AbstractDerivableSource> grp, Collection<CEStreetSegment> processed) {

		if(fixGeometry == false && fixStreets == false)
			return;

		if(geometryCollisionMap == null)
			buildGeometryCollisionMap(model);

		List<CEStreetSegment> segs = new ArrayList<CEStreetSegment>();

		// Street segments sit at even indices of the group; reversed[k] marks a segment whose direction
		// is reversed relative to the previous one, which swaps its left and right sides.
		boolean[] reversed = new boolean[grp.size()/2 + 1];
		CEStreetSegment pSeg = null;
		float w = 0f;
		for(int i = 0, m = grp.size(); i < m; i += 2) {
			CEStreetSegment seg = (CEStreetSegment)grp.get(i);
			w = MathUtilities.max(w, getHalfWidth(seg, true), getHalfWidth(seg, false));
			segs.add(seg);
			reversed[i/2] = (pSeg == null) ? false : pSeg.getCommonNode(seg) == seg.getNode1();
			pSeg = seg;
		}

		objectsToSelect.addAll(segs);
		objectsToUpdate.addAll(segs);

		// The starting clearance w is at least half of maxWidth; for example, maxWidth 20 with
		// half widths up to 7 gives w = 10.
		w = MathUtilities.max(0f, maxWidth / 2f, w);

		float[] distance = new float[]{ w, w};

		if(fixGeometry) {
			for(int i = 0; i < segs.size(); ++i) {
				CEStreetSegment seg = segs.get(i);
				geometryDistance(seg, reversed[i], distance);
			}
		}

		// No geometry came closer than w on either side, so the group is left unchanged.
		if(distance[LEFT] == w && distance[RIGHT] == w)
			return;
		// A side still equal to w met no geometry, and such a side later keeps the segment's own
		// half width.
		boolean[] same = new boolean[]{ distance[LEFT] == w, distance[RIGHT] == w };

		// For example, a measured clearance of 6 with margin 1 leaves 5; a result below zero is
		// clamped to 0.
		distance[LEFT] = Math.max(0f, distance[LEFT] - margin);
		distance[RIGHT] = Math.max(0f, distance[RIGHT] - margin);

		for(int i = 0; i < segs.size(); ++i) {
			CEStreetSegment seg = segs.get(i);
			float[] streetWs = new float[]{ StreetUtilities.getSidewalkWidth(seg, true), StreetUtilities.getSidewalkWidth(seg, false) };

			float d;
			// With offset changes, the total width is the sum of both sides. Without them the
			// street stays centred, so twice the constrained side's distance is used, and when
			// both sides are constrained, twice the narrower one.
			if(changeOffset) {
				if(same[LEFT])
					distance[LEFT] = getHalfWidth(seg, !reversed[i]);
				if(same[RIGHT])
					distance[RIGHT] = getHalfWidth(seg, reversed[i]);

				d = distance[LEFT] + distance[RIGHT];
			}
			else {
				if(same[LEFT] && same[RIGHT]) { // both sides same
					d = getHalfWidth(seg, true) + getHalfWidth(seg, false);
				}
				else if(same[LEFT]) {
					d = distance[RIGHT] * 2f;
				}
				else if(same[RIGHT]) {
					d = distance[LEFT] * 2f;
				}
				else {
					d = Math.min(distance[LEFT], distance[RIGHT]) * 2f;
				}
			}

			float factor;
			// SCALE rescales both sidewalks by the ratio of d to the current total width. For
			// example, d = 8 over a street of 6 with sidewalks of 2 and 2 gives factor 0.8,
			// sidewalks of 1.6, and a street width of 8 - 3.2 = 4.8. Other scale values keep the
			// sidewalks as they are.
			switch(scale) {
			case SCALE:
				factor = d / (StreetUtilities.getStreetWidth(seg) + streetWs[0] + streetWs[1]);
				streetWs[0] *= factor;
				streetWs[1] *= factor;
				break;
				default:;
			}


			// The offset is half the difference between the room left on each side after its
			// sidewalk, with sides chosen by direction. For example, distances 5 and 3 with
			// sidewalks of 1.6 give (3.4 - 1.4) / 2 = 1. The result is then clamped to ±d/2.
			float streetOffset_left = changeOffset ? distance[reversed[i] ? RIGHT : LEFT] - streetWs[0] - (distance[reversed[i] ? LEFT : RIGHT] - streetWs[1]) : 0f;
			streetOffset_left /= 2f;
			float maxOffset = d;
			float streetOffset = MathUtilities.clamp(-maxOffset / 2f, maxOffset / 2f, streetOffset_left);

			state.setUserAttribute(seg, "/ce/street/streetOffset", streetOffset);
			state.setUserAttribute(seg, "/ce/street/streetWidth", Math.max(0f, d - streetWs[0] - streetWs[1]));
			state.setUserAttribute(seg, "/ce/street/sidewalkWidthLeft", streetWs[0]);
			state.setUserAttribute(seg, "/ce/street/sidewalkWidthRight", streetWs[1]);
		}

	}

	/**
	 * Searches a box around the segment, grown by the larger current clearance, and applies each
	 * candidate geometry to distance. Finally it raises both sides to at least minWidth / 2.
	 */
	private void geometryDistance(CEStreetSegment seg, boolean reversed, float[] distance) {
		float w = Math.max(distance[LEFT], distance[RIGHT]);
		C3DBoundingBox bb = new C3DBoundingBox(seg.getBoundingBox());
		bb.enlarge(w);
		// Opens the box fully along coordinate 1, which the distance code zeroes, so the lookup
		// does not filter candidates by that coordinate.
		bb.ext[0 + 1] = -Float.MAX_VALUE;
		bb.ext[3 + 1] = +Float.MAX_VALUE;

		for(IC3DIntersectableObject o : geometryCollisionMap.getPotentialIntersection(bb)) {
			if(o instanceof CESingleDerivableSource) {
				geometryDistance(seg, reversed, ((CESingleDerivableSource)o).getGeometry(), distance);
			}
		}

		distance[LEFT] = Math.max(minWidth / 2f, distance[LEFT]);
		distance[RIGHT] = Math.max(minWidth / 2f, distance[RIGHT]);
	}

	/**
	 * Tests each pair of consecutive centre-line points against every edge of g and finds the
	 * closest points between the two segments. The geometry point is classified as left or right,
	 * with the sides swapped when reversed. The smallest horizontal gap for each side is kept in a
	 * copy. The copy is written back only when exactly one side got closer; when both or neither
	 * did, distance is left unchanged.
	 */
	private static void geometryDistance(CEStreetSegment seg, boolean reversed, C3DBufferGeometry g, float[] distance) {

		int n = StreetGlobals.compCenterCubicFull(seg, tmpV0);

		float[] copy = distance.clone();
		for(int i = 1; i < n; ++i) {
			for(int j = 0, m = g.getEdgeCount(); j < m; ++j) {
				C3DBufferGeometry.Edge e = g.getEdge(j);
				e.getVertex(0).getPosition(tmp3V1);
				e.getVertex(1).getPosition(tmp3V2);
				IntersectionUtilities.segmentSegment3D(tmp3V1, tmp3V2, tmpV0[i - 1], tmpV0[i], tmpSeg);

				int side = leftOrRight(tmpV0[i - 1], tmpV0[i], tmpSeg.p0);
				if(reversed) side = 1 - side;

				// Zeroing coordinate 1 on both points makes the measured gap horizontal.
				tmpSeg.p0.c[1] = 0f;
				tmpSeg.p1.c[1] = 0f;

				copy[side] = Math.min(copy[side], tmpSeg.p0.distance(tmpSeg.p1));
			}
		}

		boolean persistentLeft = distance[LEFT] == copy[LEFT];
		boolean persistentRight = distance[RIGHT] == copy[RIGHT];

		if(persistentLeft != persistentRight) {
			distance[LEFT] = copy[LEFT];
			distance[RIGHT] = copy[RIGHT];
		}
	}

	/**
	 * Uses the sign of coordinate 1 of the cross product between the flattened segment direction
	 * and the flattened offset to pt. A positive sign gives LEFT; zero or negative gives RIGHT.
	 */
	private static int leftOrRight(Vector3Df st, Vector3Df ed, Vector3Df pt) {

		Vector3Df D1 = new Vector3Df(ed);
		D1.sub(st, D1);
		D1.c[1] = 0;

		Vector3Df D2 = new Vector3Df(pt);
		D2.sub(st, D2);
		D2.c[1] = 0;

		Vector3Df C = D1.cross(D2, D1);
		return C.c[1] > 0f ? LEFT : RIGHT;
	}

	/**
	 * Distance from the centre line to the outer edge on one side: half the street width plus that
	 * side's sidewalk width and offset.
	 */
	public static float getHalfWidth(CEStreetSegment seg, boolean left) {
		return StreetUtilities.getStreetWidth(seg) / 2f + StreetUtilities.getSidewalkWidth(seg, left) + StreetUtilities.getStreetOffset(seg, left);
	}
	
	/**
	 * Takes the geometries from selected geometry layers and from directly selected geometries,
	 * de-duplicated by identity. When the selection contains none, it takes all objects of every
	 * visible geometry layer in the model.
	 */
	private void buildGeometryCollisionMap(CEModel model) {
		Set<CEGeometry> set = new IdentityHashSet<CEGeometry>();
		for(Object obj : selection) {
			if(obj instanceof CEGeometryLayer) {
				CEGeometryLayer layer = (CEGeometryLayer)obj;
				set.addAll(layer.getLayerObjects(true));
			}
			else if(obj instanceof CEGeometry) {
				set.add((CEGeometry)obj);
			}
		}

		if(set.isEmpty()) {
			// Add them all
			for(CELayer layer : model.getLayers()) {
				if(layer.isVisible() && layer instanceof CEGeometryLayer) {
					set.addAll(((CEGeometryLayer) layer).getLayerObjects(true));
				}
			}
		}

		geometryCollisionMap = new C3DObjectSet();
		geometryCollisionMap.addAll(set);
	}


}
