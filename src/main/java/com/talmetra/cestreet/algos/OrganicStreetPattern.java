/*
 * Proposes the position of a new street node grown out of an existing node, with one method for
 * each count of segments already at that node (one, two or three). Each method takes a direction
 * from an existing neighbour, turns it by a random bend of up to MAX_BEND_ANGLE either way, and
 * steps a length of LENGTH_SHORT give or take LENGTH_SHORT_DEV. Positions use indices 0 and 2 as
 * the ground plane, and the returned point always has a y of 0. setParams must run before any
 * expand call, because it fills ATTR and MAX_BEND_ANGLE.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;

import java.util.List;

import org.corebounce.lib3d2.trans.C3DOrigin;

public final class OrganicStreetPattern extends StreetPattern {

	StreetCreatorAttributes.BasicGroup ATTR;

	float MAX_BEND_ANGLE;

	@Override
	public void setParams(StreetCreatorAttributes creatorAttributes, C3DOrigin<?> origin) {
		ATTR = creatorAttributes.basicGroup;
		// The setting is in degrees and is converted to radians once here, so the expand methods
		// can add it straight to atan2 results.
		MAX_BEND_ANGLE = (float) Math.toRadians(creatorAttributes.patternSpecificGroup.ORGANIC_BEND_ANGLE);

	}

	@Override
	public final float[] expand1(CEStreetNode fromNode) {
		// continue the direction coming from the only neighbour node
		CEStreetNode frNode = developer.node2seg.get(fromNode).get(0).getOtherNode(fromNode); // starting node
		// This is the ground-plane heading of the segment from the neighbour to fromNode, from
		// atan2 of dz and dx; for example, a neighbour at x=0,z=0 and fromNode at x=0,z=10 give
		// π/2.
		float ang = (float) Math.atan2(fromNode.getPosition()[2] - frNode.getPosition()[2], fromNode.getPosition()[0] - frNode.getPosition()[0]);
		ang += rand(-MAX_BEND_ANGLE, MAX_BEND_ANGLE);
		float len = ATTR.LENGTH_SHORT + rand(-ATTR.LENGTH_SHORT_DEV, ATTR.LENGTH_SHORT_DEV);
		return new float[] { fromNode.getPosition()[0] + (float) Math.cos(ang) * len, 0, fromNode.getPosition()[2] + (float) Math.sin(ang) * len };
	}

	@Override
	public final float[] expand2(CEStreetNode fromNode, float[] originHint) {
		CEStreetSegment seg0 = developer.node2seg.get(fromNode).get(0);
		CEStreetSegment seg1 = developer.node2seg.get(fromNode).get(1);
		// Either of the two segments is picked with even odds as the one to extend from.
		CEStreetSegment attachSeg = Math.random() < 0.5 ? seg0 : seg1;
		CEStreetNode frNode = attachSeg.getOtherNode(fromNode); // starting node
		float[] v = new float[] { fromNode.getPosition()[0] - frNode.getPosition()[0], fromNode.getPosition()[2] - frNode.getPosition()[2] };
		float[] u = new float[2];
		// expand perpendicular only if the angle between the segments is wide
		if (seg0.getNodeAngle2d(seg1) > Math.PI * 0.75) {
			// This rotates v by 90 degrees in the x-z plane, so v=(1,0) becomes u=(0,1).
			u[0] = -v[1];
			u[1] = v[0];
			boolean swap = false;
			if (originHint == null)
				swap = Math.random() < 0.5;
			else {
				// originHint is read as [x, z], unlike node positions, which keep z at index 2.
				float[] a = new float[] { originHint[0] - fromNode.getPosition()[0], originHint[1] - fromNode.getPosition()[2] };
				// A negative dot product means u points away from the hint, so u is flipped to
				// face the side where the hint lies.
				if (u[0] * a[0] + u[1] * a[1] < 0)
					swap = true;
			}
			if (swap) {
				u[0] = -u[0];
				u[1] = -u[1];
			}
		} else {
			u[0] = v[0];
			u[1] = v[1];
		}
		float ang = (float) Math.atan2(u[1], u[0]);
		// This gives the same symmetric bend range as expand1, drawn with Math.random directly.
		ang += -MAX_BEND_ANGLE + 2 * MAX_BEND_ANGLE * Math.random();
		float len = ATTR.LENGTH_SHORT + rand(-ATTR.LENGTH_SHORT_DEV, ATTR.LENGTH_SHORT_DEV);
		return new float[] { fromNode.getPosition()[0] + (float) Math.cos(ang) * len, 0, fromNode.getPosition()[2] + (float) Math.sin(ang) * len };
	}

	@Override
	public final float[] expand3(CEStreetNode fromNode) {
		// find edge with largest angular sector
		List<CEStreetSegment> edgs = developer.node2seg.get(fromNode);
		// maxAng starts at 0, so index 0 is kept when no pair has a positive angle.
		float maxAng = 0;
		int maxAngIdx = 0;
		// This assumes exactly three segments at the node and compares each neighbouring pair
		// (0,1), (1,2) and (2,0).
		for (int i = 0; i < 3; ++i) {
			float ang = edgs.get(i).getNodeAngle2d(edgs.get((i + 1) % 3));
			if (ang > maxAng) {
				maxAng = ang;
				maxAngIdx = i;
			}
		}
		// The segment at (maxAngIdx+2)%3 is the one that does not bound the widest pair found, and
		// the street continues straight on from its far node through fromNode.
		CEStreetNode frNode = edgs.get((maxAngIdx + 2) % 3).getOtherNode(fromNode); // starting node
		float[] v = new float[] { fromNode.getPosition()[0] - frNode.getPosition()[0], fromNode.getPosition()[2] - frNode.getPosition()[2] };
		float ang = (float) Math.atan2(v[1], v[0]);
		ang += -MAX_BEND_ANGLE + 2 * MAX_BEND_ANGLE * Math.random();
		float len = ATTR.LENGTH_SHORT + rand(-ATTR.LENGTH_SHORT_DEV, ATTR.LENGTH_SHORT_DEV);
		return new float[] { fromNode.getPosition()[0] + (float) Math.cos(ang) * len, 0, fromNode.getPosition()[2] + (float) Math.sin(ang) * len };
	}

}
