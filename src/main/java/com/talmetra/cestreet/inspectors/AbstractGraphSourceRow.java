/*
 * Rows for street segments and nodes can each point to a SeparatorRow as their successor.
 * addSeparator appends a separator to a row list and makes it the successor of the trailing rows
 * that had none yet. filterInput widens the selection with derivable sources before the subclass's
 * filterObjects narrows it. copyAndFilter copies rows while dropping every separator.
 */
package com.talmetra.cestreet.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cestreet.I18N;
import com.talmetra.ceui.inspectors.IAttributeRowSuccessorProvider;
import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for attribute source rows containing common functionality for segments and nodes.
 */
public abstract class AbstractGraphSourceRow extends AttributeSourceRow implements IAttributeRowSuccessorProvider
{
	static final SeparatorRow SEPARATOR_0 = new SeparatorRow(0);
	static final SeparatorRow SEPARATOR_1 = new SeparatorRow(1);
	static final SeparatorRow SEPARATOR_2 = new SeparatorRow(2);
	static final SeparatorRow SEPARATOR_LAST = new SeparatorRow(3);
	
	protected AbstractGraphSourceRow(String name, String nameWithPrefix, CGABackendInfo.Type type, Object defaultValue, String description)
	{
		super(name, nameWithPrefix, type, defaultValue, description);
	}
	
	protected String uiName;

	public final String getUIName()
	{
		return uiName;
	}

	/**
	 * Set only by addSeparator and never reset here, so a row keeps the first separator placed
	 * after it.
	 */
	private SeparatorRow section;

	@Override
	public IAttributeSourceRow getSuccessor()
	{
		return section;
	}

	public static void addSeparator(List<AttributeSourceRow> rows, SeparatorRow row)
	{
		// assign the separator as a successor to all
		// previous rows if they have none yet
		int i = rows.size();
		// Walks back from the last row and stops at the first row that is not a graph row or
		// already has a section, so only the trailing unassigned run gets this separator; for rows
		// [a(S0), b, c], only b and c get it.
		while (--i >= 0)
		{
			final AttributeSourceRow p = rows.get(i);
			if (p instanceof AbstractGraphSourceRow)
			{
				final AbstractGraphSourceRow q = (AbstractGraphSourceRow)p;
				if (q.section == null)
				{
					q.section = row;
					continue;
				}
			}
			break;
		}
		rows.add(row);
	}
	
	protected static String tooltip(I18N r, String name)
	{
		// For a localized value "Lanes" and name "lanes" this yields "Lanes (attr lanes)".
		return r.value() + " (attr " + name + ")";
	}
	
	protected abstract List<IAttributeSourceProvider> filterObjects(List<IAttributeSourceProvider> input);

	public final IAttributeSourceProvider[] filterInput(final IAttributeSourceProvider[] input)
	{
		List<IAttributeSourceProvider> objects = new ArrayList<IAttributeSourceProvider>(input.length);
		for (IAttributeSourceProvider x : input)
		{
			if (x instanceof Derivable)
			{
				final IDerivableSource s = ((Derivable)x).getDerivableSource();
				// A derivable whose source is an attribute source provider contributes both itself
				// and that source, in that order.
				objects.add(x);
				if (s instanceof IAttributeSourceProvider) x = (IAttributeSourceProvider)s;
			}
			objects.add(x);
		}
		// Subclasses decide which of the widened objects remain.
		objects = filterObjects(objects);
		return objects.toArray(new IAttributeSourceProvider[objects.size()]);
	}
	
	public static void copyAndFilter(List<AttributeSourceRow> source, List<AttributeSourceRow> target)
	{
		for (AttributeSourceRow row : source)
		{
			if (row instanceof SeparatorRow) continue;
			target.add(row);
		}
	}
}
