package com.talmetra.cestreet;

import com.talmetra.geometry.streets.Connector;
import com.talmetra.geometry.streets.CubicConnector;
import com.talmetra.geometry.streets.transitions.ITransition;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import org.corebounce.math.Cubic3D;
import org.corebounce.math.Vector3Df;

/**
 * Globals for street package.
 */
public class StreetGlobals {

	/**
	 * Temporary vectors
	 */
	private static final Vector3Df tmpP0 = new Vector3Df();
	/**
	 * The scratch vectors are shared static state, so the methods that use them are not reentrant
	 * and must not run on several threads at once.
	 */
	private static final Vector3Df tmpT0 = new Vector3Df();
	private static final Vector3Df tmpP1 = new Vector3Df();
	private static final Vector3Df tmpT1 = new Vector3Df();
	/**
	 * Receives the sampled cubic in compCubicFull; compCubic asserts that it holds at least
	 * MAX_NUM_POINTS entries.
	 */
	private static final Vector3Df[] tmpC = TransitionUtilities.allocateVec256();
	private static final Vector3Df tmpNode0 = new Vector3Df();
	private static final Vector3Df tmpNode1 = new Vector3Df();
	private static final Vector3Df tmpDir0 = new Vector3Df();
	private static final Vector3Df tmpDir1 = new Vector3Df();

	/**
	 * Compute cubic around street segment center-line.
	 * 
	 * @param segment
	 *            Street segment object
	 * @param dataProvider
	 *            Data provider
	 * @param p0
	 *            Output start point
	 * @param h0
	 *            Output start point handle
	 * @param p1
	 *            Output end point
	 * @param h1
	 *            Output end point handle
	 * @return True upon success or false upon failure
	 */
	public static boolean compCenterCubic(CEStreetSegment segment,
			DataProvider dataProvider, Vector3Df p0, Vector3Df h0,
			Vector3Df p1, Vector3Df h1) {
		// All four vectors are written in place, so the caller must pass distinct instances.
		assert p0 != null && h0 != null && p1 != null && h1 != null;

		// transitions and connections
		final ITransition t0 = dataProvider
				.getTransition(segment.getNode0());
		final ITransition t1 = dataProvider
				.getTransition(segment.getNode1());
		final int c0 = dataProvider
				.getConnection(segment, segment.getNode0());
		final int c1 = dataProvider
				.getConnection(segment, segment.getNode1());
		// Each end uses its own node's precision, so the two ends of one segment may be sampled at
		// different scales.
		final float scale0 = dataProvider.getPrecision(segment
				.getNode0());
		final float scale1 = dataProvider.getPrecision(segment
				.getNode1());

		// get corner connections
		final ITransition.Connection sc0 = t0.getConnection(c0, ITransition.ConnectionType.STREET,
				scale0);
		final ITransition.Connection lc0 = t0.getConnection(c0,
				ITransition.ConnectionType.SIDEWALK_LEFT, scale0);
		final ITransition.Connection rc0 = t0.getConnection(c0,
				ITransition.ConnectionType.SIDEWALK_RIGHT, scale0);
		final ITransition.Connection sc1 = t1.getConnection(c1, ITransition.ConnectionType.STREET,
				scale1);
		final ITransition.Connection lc1 = t1.getConnection(c1,
				ITransition.ConnectionType.SIDEWALK_LEFT, scale1);
		final ITransition.Connection rc1 = t1.getConnection(c1,
				ITransition.ConnectionType.SIDEWALK_RIGHT, scale1);

		// set cubic side-lengths and compute curve connection
		h0.set(t0.getCurveHandle(c0));
		// The handles are first seeded with each transition's curve handle, and
		// compCenterCubicStart then reads and updates them together with p0 and p1.
		h1.set(t1.getCurveHandle(c1));
		if (!CubicConnector.compCenterCubicStart(sc0, lc0, rc0, sc1, lc1, rc1,
				h0, h1, p0, p1)) {
			// On failure p0, h0, p1 and h1 may already be partly written, so callers must ignore
			// them.
			return false;
		}

		// adapt handles relative to final start and end points
		TransitionUtilities.adaptHandlesRelative(p0, h0, p1, h1, h0, h1);

		// done
		return true;
	}

	/**
	 * Compute cubic around street segment center-line.
	 * 
	 * @param segment
	 *            Street segment object
	 * @param dataProvider
	 *            Data provider
	 * @param cubic
	 *            Output cubic around street segment center-line.
	 * @return True upon success or false upon failure
	 */
	public static boolean compCenterCubic(CEStreetSegment segment,
			DataProvider dataProvider, Cubic3D cubic) {

		// compute cubic
		if (!compCenterCubic(segment, dataProvider, tmpP0, tmpT0, tmpP1, tmpT1)) {
			// Returns without touching the cubic, so on failure it keeps its previous state.
			return false;
		}

		// set cubic
		TransitionUtilities.cubic(tmpP0, tmpT0, tmpP1, tmpT1, cubic);
		return true;
	}

	/**
	 * Compute cubic with given side-lengths.
	 * 
	 * @param cubic
	 *            Cubic with side lengths
	 * @param points
	 *            Cubic points
	 * @return -1: Failure, otherwise: Number of points on cubic
	 */
	public static int compCubic(Connector.StreetCubic cubic, Vector3Df[] points) {
		assert points != null && points.length >= TransitionUtilities.MAX_NUM_POINTS;

		// get number of points
		final int numPoints = TransitionUtilities.compNumPoints(cubic.p0,
				cubic.t0, cubic.p1, cubic.t1, cubic.precision);
		// A count of -1 means the cubic cannot be sampled; it is passed through unchanged and
		// nothing is written to points.
		if (numPoints == -1) {
			return numPoints;
		}

		// compute cubic
		TransitionUtilities.cubic(cubic.cubic, numPoints, points);

		// done
		return numPoints;
	}

	/**
	 * Compute center-line cubic with edge joins.
	 * 
	 * @param segment
	 *            Street segment
	 * @param points
	 *            Points along street segment
	 * @return Number of points along street segment
	 */
	public static int compCenterCubicFull(CEStreetSegment segment,
			Vector3Df[] points) {
		return compCubicFull(segment, segment.getCenterCubic(),
				segment.getNode0().getPosition(),
				segment.getNode1().getPosition(), points);
	}

	/**
	 * Compute offset-line cubic with edge joins.
	 * 
	 * @param segment
	 *            Street segment
	 * @param points
	 *            Points along street segment
	 * @return Number of points along street segment
	 */
	public static int compOffsetCubicFull(CEStreetSegment segment,
			Vector3Df[] points) {
		return compCubicFull(segment, segment.getOffsetCubic(),
				segment.getNode0().getOffsetCenter().c,
				segment.getNode1().getOffsetCenter().c, points);
	}

	/**
	 * Compute cubic with edge joins.
	 * 
	 * @param segment
	 *            Street segment
	 * @param cubic
	 *            Street cubic
	 * @param position0
	 *            Position of first node
	 * @param position1
	 *            Position of second node
	 * @param points
	 *            Points along street segment
	 * @return Number of points along street segment
	 */
	private static int compCubicFull(CEStreetSegment segment, Connector.StreetCubic cubic,
			float[] position0, float[] position1, Vector3Df[] points) {
		assert points != null && points.length >= TransitionUtilities.MAX_NUM_POINTS;

		// get number of points for center line
		int numPoints = -1;
		// A null cubic is handled like a failed sampling and falls back to a straight two-point
		// join.
		if (cubic != null) {
			numPoints = compCubic(cubic, tmpC);
		}

		// edge positions: use vertices instead of center-lines for corners to
		// make easier to detect straight lines
		tmpNode0.set(position0);
		tmpNode1.set(position1);

		// simple join for no transition
		if (numPoints == -1) {
			// The points array must already hold allocated vectors, because set copies into them
			// and never creates new ones.
			points[0].set(tmpNode0);
			points[1].set(tmpNode1);
			return 2;
		}

		// assign edge points around curve
		assert numPoints >= 2;
		int numOutput = 0;
		points[numOutput++].set(tmpNode0);
		// The first curve point is kept only if it forms a visible bend between the node and the
		// curve; when the directions differ by 0.01 or less it is dropped as collinear.
		tmpC[1].sub(tmpC[0], tmpDir0).normalize();
		tmpC[0].sub(tmpNode0, tmpDir1).normalize();
		if (tmpDir0.angle(tmpDir1) > 0.01) {
			points[numOutput++].set(tmpC[0]);
		}
		// Only the interior samples are copied here; both curve ends are added conditionally.
		for (int i = 1, n = numPoints - 1; i < n; i++) {
			points[numOutput++].set(tmpC[i]);
		}
		// The end test mirrors the start test, but both directions point back toward the curve, so
		// the angle is compared in the reverse orientation.
		tmpC[numPoints - 2].sub(tmpC[numPoints - 1], tmpDir0).normalize();
		tmpC[numPoints - 1].sub(tmpNode1, tmpDir1).normalize();
		if (tmpDir0.angle(tmpDir1) > 0.01) {
			points[numOutput++].set(tmpC[numPoints - 1]);
		}
		points[numOutput++].set(tmpNode1);
		// The result ranges from numPoints - 2 + 2 up to numPoints + 2. For example, 10 samples
		// give between 10 and 12 points, so points needs room for two more than the sample count.
		return numOutput;
	}

	/**
	 * Compute mid point on cubic.
	 * 
	 * @param cubic
	 *            Input cubic
	 * @param p
	 *            Output mid point
	 * @param t
	 *            Output normalized direction at mid point
	 */
	public static void compCenterPoint(final Cubic3D cubic, final Vector3Df p,
			final Vector3Df t) {
		cubic.eval(0.5f, p);
		// The tangent is a forward difference over 0.01 of the parameter, not an analytic
		// derivative.
		cubic.eval(0.51f, t);
		// Subtracts p from the sample taken at 0.51, giving the direction from the mid point
		// toward that later sample.
		t.sub(p, t);
		t.normalize();
	}

}
