/*
 * Runs the graph cleanup algorithm as a modal interactive command and supplies its attributes.
 */
package com.talmetra.cestreet.command;

import com.talmetra.cestreet.algos.GraphCleanupAlgorithm;
import com.talmetra.cestreet.algos.GraphCleanupAttributes;
import com.talmetra.ceui.commands.CEAlgoCommand;

public class CleanupGraphCommand extends CEAlgoCommand<GraphCleanupAttributes, GraphCleanupAlgorithm>
{
	private GraphCleanupAttributes attr;

	public CleanupGraphCommand()
	{
		super(CEAlgoCommand.Mode.INTERACTIVE_MODAL);
		// The attributes are built once per command, so getInitialAttributes returns the same
		// instance on every call, while getDefaultAttributes builds a new one each time.
		attr = createAttributes();
	}
	
	@Override
	protected GraphCleanupAlgorithm createAlgorithm()
	{
		return new GraphCleanupAlgorithm();
	}

	@Override
	protected GraphCleanupAttributes getInitialAttributes()
	{
		return attr;
	}

	@Override
	protected GraphCleanupAttributes getDefaultAttributes()
	{
		return createAttributes();
	}
	
	private static GraphCleanupAttributes createAttributes()
	{
		// Both the initial and the default attributes come from this single constructor call, so
		// changing an argument here changes both.
		return new GraphCleanupAttributes(true, false, GraphCleanupAttributes.DEFAULT_SNAPPING_H_DIST, GraphCleanupAttributes.DEFAULT_SNAPPING_V_DIST, true, GraphCleanupAttributes.DEFAULT_MERGING_V_DIST, 1, true);
	}
}
