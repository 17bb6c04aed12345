/*
 * Describes one block subdivision attribute row. Each constructor picks the CGA type from the Java
 * type of the default, derives the short name by stripping the "/ce/block/" prefix, and uses that
 * name when building the tooltip. It takes the display name from the title. filterObjects limits
 * the providers a row applies to so that only street blocks remain.
 */
package com.talmetra.cestreet.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.cestreet.CEStreetBlock;
import com.talmetra.cestreet.I18N;

import java.util.Iterator;
import java.util.List;

import org.corebounce.util.NumberUtilities;

public final class SubdivisionSourceRow extends AbstractGraphSourceRow
{
	public SubdivisionSourceRow(final String name, final boolean defaultValue, final I18N title, final I18N tooltip)
	{
		super(name, name(name), CGABackendInfo.Type.BOOL, defaultValue, tooltip(tooltip, name(name)));
		this.uiName = title.value();
	}

	public SubdivisionSourceRow(final String name, final double defaultValue, final I18N title, final I18N tooltip)
	{
		super(name, name(name), CGABackendInfo.Type.FLOAT, NumberUtilities.valueOf(defaultValue), tooltip(tooltip, name(name)));
		this.uiName = title.value();
	}

	public SubdivisionSourceRow(final String name, final String defaultValue, final I18N title, final I18N tooltip)
	{
		super(name, name(name), CGABackendInfo.Type.STR, defaultValue, tooltip(tooltip, name(name)));
		this.uiName = title.value();
	}

	/**
	 * Drops the fixed prefix by its length, so "/ce/block/seed" becomes "seed". A name shorter
	 * than the prefix throws StringIndexOutOfBoundsException.
	 */
	private static String name(final String name)
	{
		return name.substring("/ce/block/".length());
	}

	/**
	 * Removes non-block providers in place through the iterator and returns the same list, so the
	 * caller's list is changed.
	 */
	@Override
	protected List<IAttributeSourceProvider> filterObjects(final List<IAttributeSourceProvider> list)
	{
		final Iterator<IAttributeSourceProvider> iterator = list.iterator();
		while (iterator.hasNext())
		{
			if (!(iterator.next() instanceof CEStreetBlock))
			{
				iterator.remove();
			}
		}
		return list;
	}
}
