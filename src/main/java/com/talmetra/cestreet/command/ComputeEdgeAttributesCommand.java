/*
 * Runs the edge attribute computation as a non-modal interactive command, titled with its
 * localized name, and supplies the attribute objects that the base command asks for.
 */
package com.talmetra.cestreet.command;

import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.algos.ComputeEdgeAttributesAlgorithm;
import com.talmetra.cestreet.algos.ComputeEdgeAttributesAttributes;
import com.talmetra.ceui.commands.CEAlgoCommand;

import java.util.List;

public final class ComputeEdgeAttributesCommand extends CEAlgoCommand<ComputeEdgeAttributesAttributes, ComputeEdgeAttributesAlgorithm>
{
	private final ComputeEdgeAttributesAttributes attributes;

	public ComputeEdgeAttributesCommand()
	{
		super(CEAlgoCommand.Mode.INTERACTIVE_NON_MODAL, true, I18N.COMPUTE_EDGE_ATTRIBUTES.value());
		// The attributes are kept in a final field, so getInitialAttributes returns this one
		// instance every time, whereas getDefaultAttributes creates a new one per call.
		attributes = createAttributes();
	}

	@Override
	protected ComputeEdgeAttributesAlgorithm createAlgorithm()
	{
		return new ComputeEdgeAttributesAlgorithm();
	}

	@Override
	protected ComputeEdgeAttributesAttributes getInitialAttributes()
	{
		return attributes;
	}

	@Override
	protected ComputeEdgeAttributesAttributes getDefaultAttributes()
	{
		return createAttributes();
	}
	
	@Override
	protected List<ComputeEdgeAttributesAttributes> getPresetAttributes()
	{
		// Returns whatever presets the base command provides and adds none of its own.
		return super.getPresetAttributes();
	}
	
	private static ComputeEdgeAttributesAttributes createAttributes()
	{
		return new ComputeEdgeAttributesAttributes();
	}
}
