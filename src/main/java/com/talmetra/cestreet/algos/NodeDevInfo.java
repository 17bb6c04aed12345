/*
 * Holds mutable per-node fields: a try counter, a flag and a step number.
 */
package com.talmetra.cestreet.algos;

public class NodeDevInfo {

	public int numDevTries;
	public boolean mainNode;
	public int creationStep;

}
