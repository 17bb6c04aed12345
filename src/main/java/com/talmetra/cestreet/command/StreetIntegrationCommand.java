/*
 * Plugs the street integration algorithm into the generic algorithm command, supplying its
 * parameters, fresh defaults and a new algorithm on each createAlgorithm call.
 */
package com.talmetra.cestreet.command;

import com.talmetra.cestreet.algos.StreetIntegration;
import com.talmetra.cestreet.algos.StreetIntegrationAttributes;
import com.talmetra.ceui.commands.CEAlgoCommand;

public class StreetIntegrationCommand extends CEAlgoCommand<StreetIntegrationAttributes, StreetIntegration> {

	/**
	 * The same instance is returned as the initial attributes every time, unlike the newly built
	 * defaults.
	 */
	private StreetIntegrationAttributes attr = new StreetIntegrationAttributes();
	
	@Override
	protected StreetIntegrationAttributes getInitialAttributes() {
		return attr;
	}

	@Override
	protected StreetIntegrationAttributes getDefaultAttributes() {
		return new StreetIntegrationAttributes();
	}

	@Override
	protected StreetIntegration createAlgorithm() {
		return new StreetIntegration();
	}

}
