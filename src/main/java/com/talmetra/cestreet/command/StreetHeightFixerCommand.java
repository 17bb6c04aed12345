/*
 * Plugs the street height fixer into the generic algorithm command, running it in interactive
 * non-modal mode. The command supplies its parameter object, a fresh default parameter set and a
 * new algorithm instance on each createAlgorithm call.
 */
package com.talmetra.cestreet.command;

import com.talmetra.cestreet.algos.StreetHeightFixer;
import com.talmetra.cestreet.algos.StreetHeightFixerAttributes;
import com.talmetra.ceui.commands.CEAlgoCommand;

public class StreetHeightFixerCommand extends CEAlgoCommand<StreetHeightFixerAttributes, StreetHeightFixer> {

	/**
	 * Kept for the command's lifetime, so getInitialAttributes returns the same object each time,
	 * while the defaults are always newly built.
	 */
	private StreetHeightFixerAttributes attr = new StreetHeightFixerAttributes();
	
	public StreetHeightFixerCommand() {
		super(Mode.INTERACTIVE_NON_MODAL);
	}
	
	@Override
	protected StreetHeightFixerAttributes getInitialAttributes() {
		return attr;
	}

	@Override
	protected StreetHeightFixerAttributes getDefaultAttributes() {
		return new StreetHeightFixerAttributes();
	}

	@Override
	protected StreetHeightFixer createAlgorithm() {
		return new StreetHeightFixer();
	}

}
