/*
 * Offers graph alignment as a command by passing the graph align type and its attribute class to
 * the base align command. The command is enabled only when the selection holds a graph element.
 */
package com.talmetra.cestreet.command;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.ceui.algos.Align;
import com.talmetra.ceui.algos.GraphAlignAttributes;
import com.talmetra.ceui.commands.AlignCommand;
import com.talmetra.cga.Derivable;

import java.util.Set;

public class AlignGraphCommand extends AlignCommand
{
	public AlignGraphCommand()
	{
		super(Align.EAlignType.GRAPH, GraphAlignAttributes.class);
	}

	@Override
	protected boolean compEnabledState(Set<Object> selection)
	{
		for(Object obj : selection)
		{
			// Only one level is unwrapped, and a derived object is judged by its source. The first
			// edge, node or layer found returns true, while an empty selection or one with no such
			// object falls through to false.
			if(obj instanceof Derivable)
			{
				obj = ((Derivable)obj).getDerivableSource();
			}
			if(obj instanceof CEGraphEdge)
			{
				return true;
			}
			else if(obj instanceof CEGraphNode)
			{
				return true;
			}
			else if(obj instanceof CEGraphLayer)
			{
				return true;
			}
		}
		return false;
	}
}
