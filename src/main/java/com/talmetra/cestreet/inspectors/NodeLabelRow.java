package com.talmetra.cestreet.inspectors;

/**
 * Inspector row for informative labels to individual, small sections of rows.
 */
public class NodeLabelRow extends AttributeSourceRow
{
	protected NodeLabelRow(String name)
	{
		// The name is also used as the prefixed name and as the description; the type and the
		// default value are null.
		super(name, name, null, null, name);			
	}

	@Override
	public boolean isMutable()
	{
		// These rows only label a group of rows, so they cannot be edited.
		return false;
	}
	
}
