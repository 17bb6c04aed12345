/*
 * Pastes copied street attributes onto a block, node or street segment. getObject picks the paste
 * target, preferring the first street segment found in the inspector input and otherwise deferring
 * to the base handler. isEnabled allows the paste only when the target has at least one mutable
 * attribute row. getTransfer and getOperationName both rely on getType, so the clipboard transfer
 * and the undo label always agree on the target's kind.
 */
package com.talmetra.cestreet.command;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.cestreet.CEStreetBlock;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.I18N;
import com.talmetra.ceui.commands.attributes.AbstractPasteAttributesHandler;
import com.talmetra.ceui.commands.attributes.AttributesTransfer;
import com.talmetra.ceui.commands.attributes.ObjectAttributes;

import java.util.List;

import org.corebounce.caf.IPromoteToDerivableSource;
import org.corebounce.inspectors.IInspectorInputFilter;
import org.corebounce.inspectors.InspectorInput;

public class PasteStreetAttributesHandler extends AbstractPasteAttributesHandler<IAttributeSourceProvider>{

	/**
	 * Resolves each element to its attribute source and keeps only the first one that is a street
	 * segment, as a one-element array; with no segment it returns an empty array.
	 */
	private IInspectorInputFilter<IAttributeSourceProvider> firstSegmentFilter = new IInspectorInputFilter<IAttributeSourceProvider>() {
		@Override
		public IAttributeSourceProvider[] filterInput(IAttributeSourceProvider[] elements) {
			for (IAttributeSourceProvider s : elements) {
				IAttributeSourceProvider source = ObjectAttributes.getSource(s);
				if (source instanceof CEStreetSegment) {
					return new IAttributeSourceProvider[] { source };
				}
			}
			return new IAttributeSourceProvider[0];
		}

	};

	@Override
	protected IAttributeSourceProvider getObject(InspectorInput<IAttributeSourceProvider> input) {
		IAttributeSourceProvider o = input.getLeadOrFirstElement(firstSegmentFilter);
		// A null lookup result, meaning no segment matched, falls back to the base handler's
		// choice of target.
		return o != null ? o : super.getObject(input);
	}
	
	@Override
	protected boolean isEnabled(IAttributeSourceProvider object) {
		// Rows come from the same list the inspector shows, so an object with no rows, or with
		// only read-only rows, has paste disabled.
		List<? extends IAttributeSourceRow> rows = StreetAttributes.getAttributeRows(object);
		for (IAttributeSourceRow row : rows) {
			if (row.isMutable())
				return true;
		}
		return false;
	}

	@Override
	protected AttributesTransfer<?> getTransfer(IAttributeSourceProvider object) {
		// The transfer is looked up by kind, so block, node and segment clipboards stay separate.
		return AttributesTransfer.getInstance(getType(object)); 
	}

	@Override
	protected String getOperationName(IAttributeSourceProvider object) {
		switch (getType(object)) {
		case BLOCK_ATTRIBUTES: 
			return I18N.PASTE_BLOCK_ATTRIBUTES.value();
		case NODE_ATTRIBUTES: 
			return I18N.PASTE_NODE_ATTRIBUTES.value();
		case SEGMENT_ATTRIBUTES: 
			return I18N.PASTE_SEGMENT_ATTRIBUTES.value();
		}
		// Reached only for a Type constant not handled by the cases above.
		return null;
	}

	/**
	 * A block is matched through its attribute source (a block shape stands for its block), while
	 * nodes and segments are recognised only after promotion to their derivable source. Anything
	 * else yields null.
	 */
	private AttributesTransfer.Type getType(IAttributeSourceProvider object) {
		// The block test runs first, so an object whose attribute source is a block is classed as
		// a block before promotion is tried.
		if (ObjectAttributes.getSource(object) instanceof CEStreetBlock) {
			return AttributesTransfer.Type.BLOCK_ATTRIBUTES;
		} else if (object instanceof IPromoteToDerivableSource) {
			// Promotion may yield any object, including null; only a node or a segment is
			// recognised here.
			Object source = ((IPromoteToDerivableSource) object).tryPromoteToDerivableSource();
			if (source instanceof CEStreetNode) {
				return AttributesTransfer.Type.NODE_ATTRIBUTES;
			} else if (source instanceof CEStreetSegment) {
				return AttributesTransfer.Type.SEGMENT_ATTRIBUTES;
			}
		}
		return null;
	}

}
