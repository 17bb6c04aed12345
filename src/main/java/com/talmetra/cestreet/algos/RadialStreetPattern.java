package com.talmetra.cestreet.algos;

import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;

import java.util.List;

import org.corebounce.lib3d2.trans.C3DOrigin;

public final class RadialStreetPattern extends StreetPattern {
	
    StreetCreatorAttributes.BasicGroup ATTR;
	StreetCreatorAttributes.PatternSpecificGroup ATTR_SPEC;
	float MAX_BEND_ANGLE;	// how much is a new street allowed to bend to hit the desired orientation
	
	// this center coordinates are stored in the render-coordinate system
	float RADIAL_CENTER_X;
	float RADIAL_CENTER_Z;
	
	// for random alignment it is important to remember the aligment choice
	boolean radialLong;
	float lengtRadial;
	float lengthCentripetal;
	
	
	
	@Override
    public void setParams(StreetCreatorAttributes attr, C3DOrigin<?> WC2RENDER) {
		// The old alignment is captured before ATTR_SPEC is replaced, so a fresh randomize only
		// happens when the alignment setting actually changes; on the first call it is null and
		// always differs. Otherwise the choice is kept and only the lengths are taken anew.
		CreateStreet.ERadialAlignment oldRadialAlignment = (ATTR_SPEC == null) ? null : ATTR_SPEC.RADIAL_ALIGNMENT;
		
		ATTR = attr.basicGroup;
		ATTR_SPEC = attr.patternSpecificGroup;
		// RADIAL_BEND_ANGLE is given in degrees; AdaptDir compares it against radians, e.g. 30
		// becomes about 0.524.
		MAX_BEND_ANGLE = (float) Math.toRadians(ATTR_SPEC.RADIAL_BEND_ANGLE);
		// The center is converted once here, so positions in AdaptDir can be compared with it
		// directly.
		RADIAL_CENTER_X = WC2RENDER.wc2renderX(ATTR_SPEC.RADIAL_CENTER_X);
		RADIAL_CENTER_Z = WC2RENDER.wc2renderZ(ATTR_SPEC.RADIAL_CENTER_Z);
		
		if (ATTR_SPEC.RADIAL_ALIGNMENT != oldRadialAlignment) {
			randomize();
		} else {
			lengtRadial = radialLong ? ATTR.LENGTH_LONG : ATTR.LENGTH_SHORT;
			lengthCentripetal = radialLong ? ATTR.LENGTH_SHORT : ATTR.LENGTH_LONG;
		}
	}
	
	@Override
	public void randomize() {
		// RANDOM is resolved to RADIAL or CENTRIPETAL once per call, so all streets built until
		// the next randomize share one choice of which direction gets the long length.
		CreateStreet.ERadialAlignment effectiveAlignment = ATTR_SPEC.RADIAL_ALIGNMENT;
    	if (effectiveAlignment == CreateStreet.ERadialAlignment.RANDOM) {
    		effectiveAlignment = (Math.random() < 0.5) ? 
    				CreateStreet.ERadialAlignment.RADIAL : CreateStreet.ERadialAlignment.CENTRIPETAL;
    	}
    	radialLong = effectiveAlignment == CreateStreet.ERadialAlignment.RADIAL;
    	if (radialLong) { 
    		lengtRadial = ATTR.LENGTH_LONG;
    		lengthCentripetal = ATTR.LENGTH_SHORT;
        } else {
        	lengtRadial = ATTR.LENGTH_SHORT;
    		lengthCentripetal = ATTR.LENGTH_LONG;
        }
	}
	

	// For a dead end, create the new node so that it continues straight ahead, or
	// as close to that as possible.
	@Override
    public final float[] expand1(CEStreetNode node) {
		
		final List<CEStreetSegment> segs = developer.node2seg.get(node);
		
		// find the vector leading from node0 to node
		CEStreetNode node0 = segs.get(0).getOtherNode(node);
        float[] dir = new float[]{
        		node.getPosition()[0] - node0.getPosition()[0], 
        		node.getPosition()[2] - node0.getPosition()[2]};
        // A zero-length segment gives NaN components here.
        float dirNorm = (float) Math.sqrt(dir[0]*dir[0] + dir[1]*dir[1]);
        dir[0] /= dirNorm;		// unit vector
        dir[1] /= dirNorm;
		
		return AdaptDir(node, dir);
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
        float[] dir2 = new float[2];
        // getNodeAngle2d is compared against 3π/4, i.e. 135°, as the threshold for running
        // straight through.
        if (seg0.getNodeAngle2d(seg1) > 3f*Math.PI/4) {
        	
        	// The street runs nearly straight through: branch off at a right angle
        	dir2[0] = -dir[1];
        	dir2[1] = dir[0];
        	
        	// pick the side facing the relative point, or a random side without one
        	boolean flip90;
        	if (relative == null) {
        		flip90 = Math.random() < 0.5;
        	} else {
        		// relative is read as an (x, z) pair in its indices 0 and 1, matched against
        		// position indices 0 and 2.
        		final float[] vec2 = new float[]{
        				relative[0] - node.getPosition()[0], 
                		relative[1] - node.getPosition()[2]};
        		final float dot = vec2[0]*dir2[0] + vec2[1]*dir2[1];
        		// A negative dot product means the relative point lies on the other side, so the
        		// perpendicular is flipped; a dot of exactly 0 keeps the first side.
        		flip90 = dot < 0f;
        	}

        	if (flip90) {
        		dir2[0] = -dir2[0];
            	dir2[1] = -dir2[1];
        	}
        	
        } else {
        
        	// Otherwise continue the selected segment straight ahead
        	dir2[0] = dir[0];
        	dir2[1] = dir[1];
        }
		
		return AdaptDir(node, dir2);
	}

	// Continue the segment lying opposite the widest angle at the node, so that the new
	// street splits that angle.
	@Override
	public final float[] expand3(CEStreetNode node) {
		final List<CEStreetSegment> segs = developer.node2seg.get(node);
		
		// Starting at 0 means that if every angle is 0 or NaN, index 0 is kept.
		float sum = 0.0f;
		int foundI = 0;
		for (int i = 0; i < 3; i++) {
			CEStreetSegment seg0 = segs.get(i);
			CEStreetSegment seg1 = segs.get((i + 1) % 3);
			float ang = seg0.getNodeAngle2d(seg1);
			if (ang > sum) {
				sum = ang;
				foundI = i;
			}
		}
		// foundI is now the index for the pair of segments enclosing the maximum angle,
		// the third segment is (foundI + 2) mod 3 and it is the one that is continued.
		final CEStreetSegment segOld = segs.get((foundI+2) % 3);
		CEStreetNode node0 = segOld.getOtherNode(node);
        float[] dir = new float[]{
        		node.getPosition()[0] - node0.getPosition()[0], 
        		node.getPosition()[2] - node0.getPosition()[2]};
        float dirNorm = (float) Math.sqrt(dir[0]*dir[0] + dir[1]*dir[1]);
        dir[0] /= dirNorm;		// unit vector
        dir[1] /= dirNorm;
		
		return AdaptDir(node, dir);
	}
	
	
	private final float[] AdaptDir(CEStreetNode node, final float[] dir) {
		
		// A node exactly on the center gives toCenterDist 0 and NaN directions.
		final float[] toCenter = new float[]{
				node.getPosition()[0] - RADIAL_CENTER_X, 
				node.getPosition()[2] - RADIAL_CENTER_Z};
        final float toCenterDist = (float) Math.sqrt(toCenter[0]*toCenter[0] + toCenter[1]*toCenter[1]);
        toCenter[0] /= toCenterDist;
        toCenter[1] /= toCenterDist;

        // angle of the line through the center and the node
        final float offsetAngle = (float) Math.atan2(toCenter[1], toCenter[0]);
        
        float targetAngle;    // the target angle, towards which the new street is bent
        final float angleToTarget;
        float dirLength;
        
        final float cosAngle = dir[0]*toCenter[0] + dir[1]*toCenter[1];
        // Rounding can push the dot product of two unit vectors slightly outside [-1, 1]; clamping
        // keeps acos from returning NaN.
        if (cosAngle >= 1) {
        	angleToTarget = 0;
        } else if (cosAngle <= -1) {
        	angleToTarget = (float) Math.PI;
        } else {
        	angleToTarget = (float) Math.acos(cosAngle);
        }
        
        // When the new edge would deviate from the line through the center by not
		// more than 45°, align it with that line. 
		if (angleToTarget < Math.PI/4) {
			targetAngle = offsetAngle;
        	dirLength = lengthCentripetal;
        } 
		
		// When it would deviate by more than 135°, align it with that line in the
		// opposite direction.
        else if (angleToTarget > 3*Math.PI/4) {
        	targetAngle = (float) (offsetAngle + Math.PI);
        	dirLength = lengthCentripetal;
        } 
        
        // Otherwise the new street follows the circle around the center.
        else {
        	dirLength = lengtRadial;
        	
        	// Keep the arcsine argument in range when the circle radius is too small.
        	float tmp = dirLength / 2 / toCenterDist;
        	float rot = (tmp >= 1.0f) ? (float)Math.PI/2 : (float)(Math.PI/2 + Math.asin(tmp));

        	// the sign of the cross product tells on which side of the line the street runs
        	final float sine = dir[0]*toCenter[1] - dir[1]*toCenter[0];
        	if (sine > 0) {
        		targetAngle = offsetAngle - rot;
        	} else {
        		targetAngle = offsetAngle + rot;
        	}
        }
        
        final float dir1Angle = (float) Math.atan2(dir[1], dir[0]);
        
        float difAngle = targetAngle - dir1Angle;
        // Wrapping into [-π, π] makes the bend take the shorter way around; atan2 results can
        // differ by up to 2π before this.
        if (difAngle > Math.PI) {
        	difAngle -= 2*Math.PI;
        } else if (difAngle < -Math.PI) {
        	difAngle += 2*Math.PI;
        }

        // the angle, which is returned eventually. it is limited so that a specific
        // angle is never exceeded. This prevents edges from becoming too curved.
        final float tmp = Math.max(Math.min(difAngle, MAX_BEND_ANGLE), -MAX_BEND_ANGLE);
        // The bend is clamped to ±MAX_BEND_ANGLE, so the target is only reached over several steps
        // when it differs by more.
        float newAngle = dir1Angle + tmp;
        
		final float[] ret = new float[3];
		ret[0] = node.getPosition()[0] + (float)Math.cos(newAngle)*dirLength;
		// Streets lie in the ground plane; only x and z carry the result.
		ret[1] = 0;
		ret[2] = node.getPosition()[2] + (float)Math.sin(newAngle)*dirLength;
		return ret;
	}

}
