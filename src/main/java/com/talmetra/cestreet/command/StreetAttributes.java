/*
 * Copies rule attributes from one street object and writes them onto another. The constructor
 * snapshots every inspector row of the source object as a RuleAttribute. setAttributes later
 * matches those snapshots by name against the target's rows and writes only the ones the target
 * allows to change. getAttributeRows is also what the paste handler uses to decide whether pasting
 * is enabled.
 */
package com.talmetra.cestreet.command;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.cestreet.inspectors.AttributeSourceInspectorSubst;
import com.talmetra.ceui.commands.attributes.AttributesTransfer;
import com.talmetra.ceui.commands.attributes.ObjectAttributes;
import com.talmetra.ceui.commands.attributes.RuleAttribute;

import java.util.ArrayList;
import java.util.List;

public class StreetAttributes implements AttributesTransfer.IAttributeList<IAttributeSourceProvider> {

	/**
	 * One entry per row of the copied object, in row order.
	 */
	private List<RuleAttribute> attributes = new ArrayList<>(); 
	
	public StreetAttributes(IAttributeSourceProvider object) {
		addAttributes(object);
	}

	private void addAttributes(IAttributeSourceProvider object) {
		List<? extends IAttributeSourceRow> rows = getAttributeRows(object);
		for (IAttributeSourceRow r : rows) {
			attributes.add(new RuleAttribute(r, object));
		}
	}

	@Override
	public void setAttributes(IAttributeSourceProvider object) {
		setAttributesInternal(object);
		// Each pass fetches the target's rows again, so the second pass matches against the rows
		// as they stand after the first pass's writes.
		setAttributesInternal(object);
	}

	private void setAttributesInternal(IAttributeSourceProvider object) {
		IAttributeSourceProvider source = ObjectAttributes.getSource(object);
		List<? extends IAttributeSourceRow> rows = getAttributeRows(object);
		
		for (RuleAttribute a : attributes) {
			// Example: a copied "width" is written only if the target has a row named "width" that
			// is mutable; missing or read-only names are skipped without error.
			IAttributeSourceRow attr = findAttribute(a, rows);
			if (attr != null && attr.isMutable())
				a.setValue(attr, source);
		}
	}

	private IAttributeSourceRow findAttribute(RuleAttribute a, List<? extends IAttributeSourceRow> rows) {
		for (IAttributeSourceRow row : rows) {
			// The first row with an equal name wins if names repeat.
			if (row.getName().equals(a.getName())) {
				return row;
			}
		}
		return null;
	}

	public static List<? extends IAttributeSourceRow> getAttributeRows(IAttributeSourceProvider object) {
		// Rows are read from the resolved attribute source, while the list kind is chosen from the
		// original object.
		IAttributeSourceProvider source = ObjectAttributes.getSource(object);
		// The attribute list chosen for the inspector depends on the object's kind.
		return source.getAttributeListForInspector(
				AttributeSourceInspectorSubst.getAttributeList(new IAttributeSourceProvider[] { object }).ordinal()).get();
	}

}
