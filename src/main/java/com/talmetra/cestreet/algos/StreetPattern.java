/*
 * Base for street patterns that produce float arrays per street node in three expansion steps;
 * setParams and randomize default to no-ops, and rand returns a uniform value between min and max.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cestreet.CEStreetNode;

import org.corebounce.lib3d2.trans.C3DOrigin;

public abstract class StreetPattern {
	
	public StreetDeveloper developer;

	public abstract float[] expand1(CEStreetNode nd);

	public abstract float[] expand2(CEStreetNode nd, float[] seed);

	public abstract float[] expand3(CEStreetNode nd);

	public void setParams(StreetCreatorAttributes sourceA, C3DOrigin<?> srcPrj) {}

	public void randomize() {}

	protected final static float rand(float min, float max) {
		return min + (float)Math.random() * (max - min);
	}


}
