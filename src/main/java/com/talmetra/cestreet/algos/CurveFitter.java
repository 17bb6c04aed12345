package com.talmetra.cestreet.algos;

import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.collections.Tuple2;
import org.corebounce.math.Cubic;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.AdjacentCoupleIterator;
import org.ejml.simple.SimpleMatrix;

/**
 * Fits the four control points of a cubic Bezier curve to a list of points by least squares, optionally aligned to
 * given start and end tangents.
 */
public class CurveFitter {

	@SuppressWarnings("boxing")
	public static Vector3Df[] fit(List<Vector3Df> nodesHasEndPointsInside, Vector3Df preTan, Vector3Df postTan) {

		Vector3Df[] cp = null;

		List<Vector3Df> nodes = new ArrayList<Vector3Df>(nodesHasEndPointsInside);

		// Two points give a straight-line curve directly; a list of fewer than two points throws
		// here.
		if (nodes.size() <= 2) {
			cp = fit2(nodes.get(0), nodes.get(1));
		} else if (nodesHasEndPointsInside.size() == 3) {
			// Three points are expanded to five so the least-squares system below has more samples
			// than its four unknowns.
			nodes = upsample3(nodesHasEndPointsInside);
		}

		if (nodes.size() >= 4) {

			try {

				// Runs before createT so the parameter values include the inserted points; it
				// inserts into the copy, not the caller's list.
				oversampleLongSegs(nodes);

				SimpleMatrix M = new SimpleMatrix(Cubic.BEZIER);

				SimpleMatrix Minv = M.invert();

				SimpleMatrix T;
				SimpleMatrix Tinv;

				SimpleMatrix tmp;

				T = new SimpleMatrix(createT(nodes));
				Tinv = T.transpose();

				// Normal equations: G = M^-1 (T^T T)^-1 T^T maps the sampled coordinates to the
				// Bezier control points.
				tmp = Tinv.mult(T);
				tmp = tmp.invert();

				tmp = Minv.mult(tmp);
				SimpleMatrix G = tmp.mult(Tinv);
				SimpleMatrix P;
				cp = TransitionUtilities.allocateVec(4);

				for (int chan = 0; chan < 3; chan++) {
					P = G.mult(new SimpleMatrix(createCords(nodes, chan)));

					for (int ctrl = 0; ctrl < 4; ctrl++) {
						cp[ctrl].c[chan] = (float) P.get(ctrl, 0);
					}
				}
			} catch (Throwable x) {
				System.out.println("aborting due to " + x.getMessage() + " in " + CurveFitter.class.getSimpleName());
				cp = naiveFit(nodes, preTan, postTan);
			}
		}

		// With two input points, cp comes from fit2; with four or more it comes from the fit.
		// Either way, the inner points are realigned to the given tangents here.
		coerceToSmooth(cp, preTan, postTan);

		return cp;
	}

	static final StreetGeometryUtilities.CircleResult tmpCircle = new StreetGeometryUtilities.CircleResult();

	@SuppressWarnings("boxing")
	private static void oversampleLongSegs(List<Vector3Df> nodes) {
		/* oversample long segments */
		float len = 0;
		for (Tuple2.Couple<Vector3Df> c : new AdjacentCoupleIterator<Vector3Df>(nodes, false)) {
			len += c.left.distance(c.right);
		}

		// Any segment longer than 30% of the polyline length gets two extra points, at 33% and 66%
		// along it.
		float maxLen = (float) (len * 0.3);

		/* upsample long segments */
		int ii = 1;
		// The loop runs over a copy because points are inserted into nodes. ii tracks the index in
		// nodes after each insertion, so that insertion position stays correct.
		for (Tuple2.Couple<Vector3Df> c : new AdjacentCoupleIterator<Vector3Df>(new ArrayList<Vector3Df>(nodes),
				false)) {
			if (c.left.distance(c.right) > maxLen) {
				nodes.add(ii++, LinearInterpolation.interpolate(c.left, c.right, 0.33f, null));
				nodes.add(ii++, LinearInterpolation.interpolate(c.left, c.right, 0.66f, null));
			}
			ii++;
		}
	}

	@SuppressWarnings("boxing")
	private static List<Vector3Df> upsample3(List<Vector3Df> nodes) {
		List<Vector3Df> nds = new ArrayList<Vector3Df>();

		StreetGeometryUtilities.threePointsToCircle(nodes.get(0), nodes.get(1), nodes.get(2), tmpCircle);

		float len0 = nodes.get(0).distance(nodes.get(1));
		float len1 = nodes.get(1).distance(nodes.get(2));
		float len = len0 + len1;

		// without a usable circle through the three points, fall back to straight lines
		if (tmpCircle.position == null || !(tmpCircle.position.distance(nodes.get(1)) < 100000)) {

			/* use linear interpolation if all nodes are co-linear */
			nds.add(nodes.get(0));
			nds.add(LinearInterpolation.interpolate(nodes.get(0), nodes.get(1), 0.5f, null));
			nds.add(nodes.get(1));
			nds.add(LinearInterpolation.interpolate(nodes.get(1), nodes.get(2), 0.5f, null));
			nds.add(nodes.get(2));

		} else {
			nds.add(nodes.get(0));

			// If one side holds more than 80% of the total length, the arc there is nearly
			// straight, so two interpolated points stand in for the arc midpoint. The result then
			// has 6 points instead of 5.
			if (len0 > len * 0.8f) {
				/* if one side is near full length, use line  */
				nds.add(LinearInterpolation.interpolate(nodes.get(0), nodes.get(1), 0.33f, null));
				nds.add(LinearInterpolation.interpolate(nodes.get(0), nodes.get(1), 0.66f, null));
			} else {
				nds.add(tween(tmpCircle, nodes.get(0), nodes.get(1)));
			}

			nds.add(nodes.get(1));

			if (len1 > len * 0.8f) {
				nds.add(LinearInterpolation.interpolate(nodes.get(1), nodes.get(2), 0.33f, null));
				nds.add(LinearInterpolation.interpolate(nodes.get(1), nodes.get(2), 0.66f, null));
				
			} else {
				nds.add(tween(tmpCircle, nodes.get(1), nodes.get(2)));
			}
			nds.add(nodes.get(2));
		}

		return nds;
	}

	private static Vector3Df tween(StreetGeometryUtilities.CircleResult circle, Vector3Df a, Vector3Df b) {
		Vector3Df p = new Vector3Df(a);
		p.add(b, p);

		// p starts as a+b. Subtracting the centre twice gives (a+b)/2 - centre scaled by 2; the
		// factor drops out when normalising to the radius below.
		p.sub(circle.position, p);
		p.sub(circle.position, p);

		p.mulEq(circle.rad / p.length());

		p.add(circle.position, p);

		return p;
	}

	/**
	 * fix up the control points against the input tangents so we don't get distortions.
	 */
	private static void coerceToSmooth(Vector3Df[] cp, Vector3Df preTan, Vector3Df postTan) {
		if (preTan != null) {
			float len = cp[0].distance(cp[1]);

			// This keeps the length of the fitted first handle but forces its direction to preTan.
			// That only matches the handle when preTan has unit length.
			cp[1] = cp[0].add(preTan.mul(len, null));
		}

		if (postTan != null) {
			float len = cp[2].distance(cp[3]);

			cp[2] = cp[3].add(postTan.mul(len, null));
		}
	}

	/**
	 * returns the given channel of every node as a single column
	 */
	private static double[][] createCords(List<Vector3Df> nodes, int channel) {
		double[][] r = new double[nodes.size()][1];
		for (int i = 0; i < nodes.size(); i++)
			r[i][0] = nodes.get(i).c[channel];
		return r;
	}

	private static double[][] createT(List<Vector3Df> nodes) {
		float[] tVals = buildTVals(nodes);
		// Each row is resized to four entries, t^3, t^2, t, 1, matching the cubic basis matrix.
		double[][] result = new double[tVals.length][3];

		for (int i = 0; i < tVals.length; i++) {
			result[i] = new double[] { tVals[i] * tVals[i] * tVals[i], tVals[i] * tVals[i], tVals[i],
					1 };
		}
		return result;
	}

	private static float[] buildTVals(List<Vector3Df> a) {
		float[] result = new float[a.size()];
		result[0] = 0;
		for (int i = 1; i < result.length; i++) {
			result[i] = result[i - 1] + a.get(i - 1).distance(a.get(i));
		}

		// Normalises t to the range 0 to 1 by arc length. When all points coincide the total is 0,
		// so scale becomes 1/2 to avoid dividing by zero.
		float scale = result[result.length - 1] == 0 ? 1 / 2f : 1f / result[result.length - 1];

		for (int i = 0; i < result.length; i++) {
			result[i] *= scale;
		}
		return result;
	}

	/**
	 * fallback fit: places the inner control points along the end tangents (along the chord where a
	 * tangent is null) at half the chord length.
	 */
	public static Vector3Df[] naiveFit(List<Vector3Df> nodes, Vector3Df preTan, Vector3Df postTan) {
		Vector3Df[] cp = new Vector3Df[4];
		cp[0] = nodes.get(0);
		cp[3] = nodes.get(nodes.size() - 1);

		float len = cp[0].distance(cp[3]);
		float T = 0.5f;
		cp[1] = preTan == null ? LinearInterpolation.interpolate(cp[0], cp[3], T, null) : cp[0].add(preTan.mul(len * T, null));
		cp[2] = postTan == null ? LinearInterpolation.interpolate(cp[3], cp[0], T, null) : cp[3].add(postTan.mul(len * T, null));
		return cp;
	}

	private static Vector3Df[] fit2(Vector3Df a, Vector3Df b) {
		Vector3Df[] pts = new Vector3Df[4];
		pts[0] = a;
		pts[3] = b;

		Vector3Df tmp = new Vector3Df(b);
		tmp.sub(a, tmp);
		// The inner control points sit at a quarter and three quarters of the straight chord, so
		// the curve is a straight line.
		tmp.mulEq(0.25f);

		pts[1] = pts[0].add(tmp);
		pts[2] = pts[3].sub(tmp);

		return pts;
	}
}
