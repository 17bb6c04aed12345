/*
 * Orders edges around a reference node by the angle of each edge's curve handle in the x-z plane,
 * largest angle first, with ties broken by UUID. Without a reference node, edges are ordered by
 * their first node. initStaticEdgeComparator stores the node in a static field and returns the
 * single shared instance, so it must be called before sorting, and the node it sets applies to
 * every user.
 */
package com.talmetra.cestreet;

import com.talmetra.cemodel.CEGraphEdge;

import java.util.Comparator;

import org.corebounce.math.Vector3Df;

public class NodeOrderComparator implements Comparator<CEGraphEdge<?>>
{

	public static Comparator<CEGraphEdge<?>> initStaticEdgeComparator(CEStreetNode refNode)
	{
		junction = refNode;
		return CE_GRAPH_EDGE_CMP;
	}

	@Override
	public int compare(CEGraphEdge<?> edge1, CEGraphEdge<?> edge2)
	{
		if (junction == null) {
			return edge1.getNode0().compareTo(edge2.getNode0());
		}

		edge1.getCurveHandle(edgeCurve, edge1.getNode0() == junction);
		edge2.getCurveHandle(otherEdgeCurve, edge2.getNode0() == junction);
		double ang1 = atan2(edgeCurve.c[2], edgeCurve.c[0]);
		double ang2 = atan2(otherEdgeCurve.c[2], otherEdgeCurve.c[0]);
		// A larger angle returns -1 and so sorts first, giving descending order.
		if (ang1 < ang2) {
			return 1;
		} else if (ang1 > ang2) {
			return -1;
		}
		return edge1.getUUID().compareTo(edge2.getUUID());
	}

	private static double atan2(double y /* z */, double x)
	{
		double angle = Math.atan2(y, x);
		// angles just below PI wrap around to -PI
		if (angle > 3.141592653489793) {
			angle = -Math.PI;
		}
		return angle;
	}

	private static Vector3Df edgeCurve = new Vector3Df();
	private static Vector3Df otherEdgeCurve = new Vector3Df();

	private static NodeOrderComparator CE_GRAPH_EDGE_CMP = new NodeOrderComparator();
	private static CEStreetNode junction;

}
