/*
 * Reverses the direction of the selected street segments as one undoable operation.
 * getReverseDirectionState gathers segments that are selected directly or reached through a
 * selected derived shape's source. ReverseDirectionState.perform commits the state through the
 * OperationManager. For DO, REDO and UNDO it calls back into the state, which applies the same
 * reversal each time.
 */
package com.talmetra.cestreet.command;

import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.I18N;
import com.talmetra.ceui.commands.CEAbstractCommand;
import com.talmetra.cga.Derivable;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.operations.OperationManager;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.swt.widgets.Event;

public class ReverseDirectionCommand extends CEAbstractCommand {
	
	@Override
	protected void execute(Event event, CEModel model) {
		Object[] selection = model.getSelectionProvider().getSelectedObjects();
		reverseDirection(model, selection);
	}

	public static void reverseDirection(CEModel model, Object[] selection) {
		ReverseDirectionState state = getReverseDirectionState(model, selection);
		// Without a state, meaning no segment was found, nothing is committed.
		if (state != null)
			ReverseDirectionState.perform(OperationManager.OP.COMMIT, model, state, I18N.REVERSE_DIRECTION.value());
	}

	public static ReverseDirectionState getReverseDirectionState(CEModel model, Object[] selection) {
		// Identity set: a segment selected both directly and through one of its shapes is reversed
		// once, not twice, which would leave it unchanged.
		IdentityHashSet<CEStreetSegment> segments = new IdentityHashSet<CEStreetSegment>();
		for (Object element : selection) {
			if (element instanceof CEStreetSegment) {
				segments.add((CEStreetSegment) element);
			} else if (element instanceof Derivable) {
				IDerivableSource source = ((Derivable) element).getDerivableSource();
				if (source instanceof CEStreetSegment)
					segments.add((CEStreetSegment) source);
			}
		}
		if (segments.isEmpty())
			return null;

		return new ReverseDirectionState(model, segments);
	}

	public static final class ReverseDirectionState {

		private CEModel model;
		private IdentityHashSet<CEStreetSegment> streetSegments;

		public ReverseDirectionState(CEModel model, IdentityHashSet<CEStreetSegment> streetSegments) {
			this.model = model;
			this.streetSegments = streetSegments;
		}

		/**
		 * Do and redo apply the reversal once.
		 */
		public void dodo() {
			reverseAttributes();
		}

		/**
		 * Undo runs the same reversal as dodo rather than restoring saved values.
		 */
		public void undo() {
			reverseAttributes();
		}

		private void reverseAttributes() {
			for (CEStreetSegment streetSegment : streetSegments) {
				streetSegment.reverseDirection();
				// Each reversed segment raises a property change against its container, so
				// listeners learn of every segment separately.
				model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, streetSegment.getContainer(), streetSegment);
			}
		}

		public static IUndoableOperation perform(OperationManager.OP op, CEModel model, ReverseDirectionState state, String operationName) {
			switch (op) {
			case COMMIT:
				// COMMIT hands the state and name as an argument array to the OperationManager and
				// returns the created operation; the other cases act directly and return null.
				return OperationManager.execute(null, operationName, model, new Object[] { state, operationName });
			case DO:
				state.dodo();
				break;
			case REDO:
				state.dodo();
				break;
			case UNDO:
				state.undo();
				break;
			}
			return null;
		}

	}
	
}
