package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;

/**
 * Parameters of the algorithm that fits a Bezier curve over a series of neighboring edges
 */
public class CurveStraightGraphAttributes extends CEAbstractAlgoAttributes {

	private static final String F_ANGLE="Threshold Angle";
	/**
	 * Angle in degrees, limited by the field to 0 to 180; 45 ends curves at bends above 45
	 * degrees.
	 */
	private float thresholdAngle = 45;



	@AdaptableField(name = F_ANGLE, tooltip = "Angle in degrees. Streets with a higher angle than this form boundaries between fitted curves.", min = 0, max = 180, prefix="0")
	public float getThresholdAngle() {
		return thresholdAngle;
	}

	@AdaptableField(name = F_ANGLE)
	public void setThresholdAngle(float thresholdAngle) {
		this.thresholdAngle = thresholdAngle;

	}
}
