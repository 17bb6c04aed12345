/*
 * Opens the street creation settings dialog, and lets other code load those settings from the
 * model or save them there under a key derived from the dialog title.
 */
package com.talmetra.cestreet.command;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cestreet.I18N;
import com.talmetra.ceui.commands.CEAbstractCommand;
import com.talmetra.ceui.inspectors.AttributeDialog;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.widgets.Event;

public class BrushCommand extends CEAbstractCommand
{
	private static final String TITLE = I18N.STREET_CREATION_SETTINGS.value();

	@Override
	protected void execute(Event event, CEModel model)
	{
		new AttributeDialog(WorkbenchUtilities.getActiveShell(true), model, TITLE, getDescription(), new BrushAttributes(), new BrushAttributes()).open();
	}

	public static BrushAttributes getAttributes(CEModel model)
	{
		String key = AttributeDialog.getPreviousKey(TITLE);
		BrushAttributes attr = (BrushAttributes) AdaptableHelper.load(model, BrushAttributes.class, key);
		// When nothing has been stored under the key, the load yields null, and a fresh object
		// with default values is returned instead.
		return attr != null ? attr : new BrushAttributes();
	}
	
	public static void storeAttributes(CEModel model, BrushAttributes attr)
	{
		// This uses the same key as getAttributes, so the values stored here are what a later
		// getAttributes call reads back.
		String key = AttributeDialog.getPreviousKey(TITLE);
		AdaptableHelper.store(model, key, attr);
	}
}
