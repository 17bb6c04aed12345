package com.talmetra.cestreet.algos;

/**
 * Enumerations used when creating streets.
 */
public class CreateStreet {

	/**
	 * Street layout patterns that can be chosen.
	 */
	public static enum EPatternType {
		ORGANIC, RASTER, RADIAL
	}

	/**
	 * Orientation choices for radial layouts.
	 */
	public static enum ERadialAlignment {
		RADIAL, CENTRIPETAL, RANDOM
	}
}
