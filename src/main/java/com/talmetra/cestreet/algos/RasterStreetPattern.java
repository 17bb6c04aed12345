package com.talmetra.cestreet.algos;

import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;

import java.util.List;

import org.corebounce.lib3d2.trans.C3DOrigin;

public final class RasterStreetPattern extends StreetPattern {
	
    StreetCreatorAttributes.BasicGroup ATTR;
	
	private float lengthShort;
	private float lengthLong;

	@Override
    public void setParams(StreetCreatorAttributes attr, C3DOrigin<?> WC2RENDER) {
		ATTR = attr.basicGroup;
		// Existing lengths are kept while still inside the allowed deviation, so small attribute
		// changes do not rerandomize the pattern; only lengths that fell out of range are reset to
		// the base value.
		if (Math.abs(lengthShort - ATTR.LENGTH_SHORT) > ATTR.LENGTH_SHORT_DEV) {
			lengthShort = ATTR.LENGTH_SHORT;
		}
		if (Math.abs(lengthLong - ATTR.LENGTH_LONG) > ATTR.LENGTH_LONG_DEV) {
			lengthLong = ATTR.LENGTH_LONG;
		}
	}
	
	@Override
	public void randomize() {
		// Each length is base plus a random offset within ±DEV, e.g. 50 ± 5 gives a value in [45,
		// 55] under rand's bounds.
		lengthShort = ATTR.LENGTH_SHORT + rand(-ATTR.LENGTH_SHORT_DEV, ATTR.LENGTH_SHORT_DEV);
		lengthLong = ATTR.LENGTH_LONG + rand(-ATTR.LENGTH_LONG_DEV, ATTR.LENGTH_LONG_DEV);
	}
	

	// for a dead end, continue straight ahead
	@Override
    public final float[] expand1(CEStreetNode node) {
		
		final List<CEStreetSegment> segs = developer.node2seg.get(node);
		
		// find the vector leading from node0 to node
		CEStreetNode node0 = segs.get(0).getOtherNode(node);
        float[] dir = new float[]{
        		node.getPosition()[0] - node0.getPosition()[0], 
        		node.getPosition()[2] - node0.getPosition()[2]};
        float dirNorm = (float) Math.sqrt(dir[0]*dir[0] + dir[1]*dir[1]);
        dir[0] /= dirNorm;		// unit vector
        dir[1] /= dirNorm;
        
        // a segment longer than the average of both lengths is continued with the long
        // length, a shorter one with the short length
        float dirLength0 = (dirNorm > 0.5f*(lengthShort+lengthLong)) ? lengthLong : lengthShort;
		
		final float[] ret = new float[3];
		// dirNorm is the old segment length, so zero-length segments divide by zero above.
		ret[0] = node.getPosition()[0] + dir[0] * dirLength0;
		ret[1] = 0;
		ret[2] = node.getPosition()[2] + dir[1] * dirLength0;
		return ret;
    }
	
	// If the two segments at the node run nearly straight through (more than 135°), the new
	// street branches off at a right angle; otherwise it continues one of the segments.
	@Override
	public final float[] expand2(CEStreetNode node, float[] relative) {
		
		final List<CEStreetSegment> segs = developer.node2seg.get(node);
		
		// Randomly select the edge from which to continue and collect additional
		// data from there
		CEStreetSegment oldSeg0;
		if (Math.random() < 0.5) {
			oldSeg0 = segs.get(0);
		} else {
			oldSeg0 = segs.get(1);
		}
		
		// collect data from the selected edge
		CEStreetNode node0 = oldSeg0.getOtherNode(node);
        float[] dir = new float[]{
        		node.getPosition()[0] - node0.getPosition()[0], 
        		node.getPosition()[2] - node0.getPosition()[2]};
        float dirNorm = (float) Math.sqrt(dir[0]*dir[0] + dir[1]*dir[1]);
        dir[0] /= dirNorm;		// unit vector
        dir[1] /= dirNorm;
        
        CEStreetSegment seg0 = segs.get(0);
        CEStreetSegment seg1 = segs.get(1);
        float dirLength0;
        float[] dir2 = new float[2];
        if (seg0.getNodeAngle2d(seg1) > 3f*Math.PI/4) {
        	
        	// The street runs nearly straight through: branch off at a right angle
        	dir2[0] = -dir[1];
        	dir2[1] = dir[0];
        	
        	// pick the side facing the relative point, or a random side without one
        	boolean flip90;
        	if (relative == null) {
        		flip90 = Math.random() < 0.5;
        	} else {
        		final float[] vec2 = new float[]{
        				relative[0] - node.getPosition()[0], 
                		relative[1] - node.getPosition()[2]};
        		final float dot = vec2[0]*dir2[0] + vec2[1]*dir2[1];
        		flip90 = dot < 0f;
        	}

        	if (flip90) {
        		dir2[0] = -dir2[0];
            	dir2[1] = -dir2[1];
        	}
        	
        	// the older of the two segments decides: after a long one comes a short one
        	// and vice versa
        	dirLength0 = ((seg0.getCreationStep(developer.getAttributeMap()) < 
                        seg1.getCreationStep(developer.getAttributeMap())) ?
                        seg0.length() : seg1.length()) > 0.5f*(lengthShort+lengthLong) ? 
                        lengthShort : lengthLong;
        } else {
        
        	// Otherwise continue the selected segment straight ahead
        	dir2[0] = dir[0];
        	dir2[1] = dir[1];
        	
        	// a segment longer than the average of both lengths is continued with the long
        	// length, a shorter one with the short length
        	dirLength0 = (dirNorm > 0.5f*(lengthShort+lengthLong)) ? lengthLong : lengthShort;
        }
		
		final float[] ret = new float[3];
		ret[0] = node.getPosition()[0] + dir2[0] * dirLength0;
		ret[1] = 0;
		ret[2] = node.getPosition()[2] + dir2[1] * dirLength0;
		return ret;
	}

	// The new street starts from the oldest segment: at a right angle into the widest corner
	// if the oldest segment borders it, otherwise straight ahead.
	@Override
	public final float[] expand3(CEStreetNode node) {
		
		final List<CEStreetSegment> segs = developer.node2seg.get(node);
				
		// first find the index -- which pair of segments encloses the largest angle
		float maxAngle = 0.0f;
		int maxAngleIndex = 0;
		for (int i = 0; i < 3; i++) {
			final CEStreetSegment seg0 = segs.get(i);
			final CEStreetSegment seg1 = segs.get((i+1) % 3);
			float angle = seg0.getNodeAngle2d(seg1);
			if (angle > maxAngle) {
				maxAngle = angle;
				maxAngleIndex = i;
			}
		}
		
		// now find the index -- which segment of the three is the oldest
		int oldestIndex = 0;
		// Starting at MAX_VALUE ensures the first segment is taken; ties keep the lowest index.
		int oldestITERATION = Integer.MAX_VALUE;
		for (int i = 0; i < 3; i++) {
			int iteration = segs.get(i).getCreationStep(developer.getAttributeMap());
			if (iteration < oldestITERATION) {
				oldestITERATION = iteration;
				oldestIndex = i;
			}
		}
		
		// find the vector leading from node0 to node
		CEStreetNode node0 = segs.get(oldestIndex).getOtherNode(node);
        float[] dir = new float[]{
        		node.getPosition()[0] - node0.getPosition()[0], 
        		node.getPosition()[2] - node0.getPosition()[2]};
        float dirNorm = (float) Math.sqrt(dir[0]*dir[0] + dir[1]*dir[1]);
        dir[0] /= dirNorm;		// unit vector
        dir[1] /= dirNorm;
        
        float dirLength0 = 0.0f;
        
        float dirLength1;
        float[] dir2 = new float[2];
        // The oldest segment borders the widest pair either as its first member (index
        // maxAngleIndex) or its second (maxAngleIndex+1); the two cases need opposite
        // perpendiculars to turn into that corner.
        if (maxAngleIndex == oldestIndex) {

        	// the new edge turns at a right angle into the corner
        	dir2[0] = -dir[1];
        	dir2[1] = dir[0];

        	// after a long segment comes a short one and vice versa
        	dirLength1 = (dirNorm > 0.5f*(lengthShort+lengthLong)) ? lengthShort : lengthLong;

        } else if ((maxAngleIndex + 1) % 3 == oldestIndex) {

        	// the new edge turns at a right angle into the corner, to the other side
        	dir2[0] = dir[1];
        	dir2[1] = -dir[0];

            // after a long segment comes a short one and vice versa
            dirLength1 = (dirNorm > 0.5f*(lengthShort+lengthLong)) ? lengthShort : lengthLong;

        } else {

        	// The new street continues the oldest one straight ahead
        	dir2[0] = dir[0];
        	dir2[1] = dir[1];

        	// a straight continuation keeps the length class of the segment it continues
        	dirLength1 = (dirNorm > 0.5f*(lengthShort+lengthLong)) ? lengthLong : lengthShort;
        }
		
		final float[] ret = new float[3];
		ret[0] = node.getPosition()[0] + dir2[0] * dirLength1;
		ret[1] = 0;
		ret[2] = node.getPosition()[2] + dir2[1] * dirLength1;
		return ret;
	}

}
