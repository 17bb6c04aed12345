/*
 * Inspector row for one street segment attribute under the "/ce/street/" prefix, built like the
 * node rows and limited to CEStreetSegment objects in the selection.
 */
package com.talmetra.cestreet.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.I18N;

import java.util.Iterator;
import java.util.List;

import org.corebounce.util.NumberUtilities;

public final class SegmentSourceRow extends AbstractGraphSourceRow
{
	public SegmentSourceRow(String name, boolean value, final I18N i18nName, final I18N i18nTooltip)
	{
		// Passes the prefix-stripped path as display name and to tooltip, then replaces uiName
		// with the localized name.
		super(name, name(name), CGABackendInfo.Type.BOOL, value, tooltip(i18nTooltip, name(name)));
		this.uiName = i18nName.value();
	}

	public SegmentSourceRow(String name, double value, final I18N i18nName, final I18N i18nTooltip)
	{
		super(name, name(name), CGABackendInfo.Type.FLOAT, NumberUtilities.valueOf(value), tooltip(i18nTooltip, name(name)));
		this.uiName = i18nName.value();
	}

	public SegmentSourceRow(String name, String value, final I18N i18nName, final I18N i18nTooltip)
	{
		super(name, name(name), CGABackendInfo.Type.STR, value, tooltip(i18nTooltip, name(name)));
		this.uiName = i18nName.value();
	}


// ---------------------------------------------------------------------------------------

	private static String name(String name)
	{
		// Strips the prefix by length alone; a name shorter than "/ce/street/" throws
		// StringIndexOutOfBoundsException.
		return name.substring("/ce/street/".length());
	}


	// ---------------------------------------------------------------------------------------

	@Override
	protected List<IAttributeSourceProvider> filterObjects(List<IAttributeSourceProvider> objects)
	{
		// Removes every non-segment from the passed list in place and returns that same list.
		for (Iterator<IAttributeSourceProvider> iterator = objects.iterator(); iterator.hasNext(); )
		{
			if (!(iterator.next() instanceof CEStreetSegment))
			{
				iterator.remove();
			}
		}

		return objects;
	}

}
