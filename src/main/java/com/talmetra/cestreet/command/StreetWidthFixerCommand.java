/*
 * Plugs the street width fixer into the generic algorithm command, running it in interactive
 * non-modal mode, with a kept parameter object, fresh defaults and a new algorithm on each
 * createAlgorithm call.
 */
package com.talmetra.cestreet.command;

import com.talmetra.cestreet.algos.StreetWidthFixer;
import com.talmetra.cestreet.algos.StreetWidthFixerAttributes;
import com.talmetra.ceui.commands.CEAlgoCommand;

public class StreetWidthFixerCommand extends CEAlgoCommand<StreetWidthFixerAttributes, StreetWidthFixer> {
	
	/**
	 * The same instance is returned as the initial attributes every time, unlike the newly built
	 * defaults.
	 */
	private StreetWidthFixerAttributes attr = new StreetWidthFixerAttributes();
	
	public StreetWidthFixerCommand() {
		super(Mode.INTERACTIVE_NON_MODAL);
	}
	
	@Override
	protected StreetWidthFixerAttributes getInitialAttributes() {
		return attr;
	}

	@Override
	protected StreetWidthFixerAttributes getDefaultAttributes() {
		return new StreetWidthFixerAttributes();
	}

	@Override
	protected StreetWidthFixer createAlgorithm() {
		return new StreetWidthFixer();
	}

}
