/*
 * Resets the start rule of selected derivable shapes to the value of their "shapeType" attribute,
 * and bundles the result into one committed algorithm operation. getAlgorithmState walks the
 * filtered selection and then each distinct derivable source, filling shared old-value and
 * new-value maps through the two execute overloads. reevaluateShapeAttributes then commits the
 * resulting state under the command's name.
 */
package com.talmetra.cestreet.command;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.ceui.commands.CEAbstractCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.operations.OperationManager;
import org.eclipse.swt.widgets.Event;

public class ReevaluateShapeAttributesCommand extends CEAbstractCommand {

	@Override
	protected void execute(Event event, CEModel model) {
		Object[] selection = model.getSelectionProvider().getSelectedObjects();
		reevaluateShapeAttributes(model, selection, getName());
	}

	public static void reevaluateShapeAttributes(CEModel model, Object[] selection, String name) {
		// The state is null when nothing changed, and that null is passed on unchanged.
		final AlgorithmOperations.AlgorithmState state = getAlgorithmState(model, selection);
		AlgorithmOperations.execute(OperationManager.OP.COMMIT, model, state, name);
	}

	public static AlgorithmOperations.AlgorithmState getAlgorithmState(CEModel model, Object[] selection) {
		CEObjectAttributeMap newValues = new CEObjectAttributeMap();
		CEObjectAttributeMap oldValues = new CEObjectAttributeMap();
		CEObjectAttributeMap attrMap = model.getAttributeMap();

		List<Object> changedObjects = new ArrayList<Object>();
		// Identity-based, so a source shared by several selected shapes is visited once, compared
		// by reference rather than equals.
		Set<IDerivableSource> sources = new IdentityHashSet<IDerivableSource>();
		for (IDerivable item : ConvertToStaticShapesCommand.filterSelection(selection)) {
			if (execute(item, attrMap, newValues, oldValues)) {
				changedObjects.add(item);
			}
			// The source is collected whether or not its shape changed.
			sources.add(item.getDerivableSource());
		}
		// For sources only the current start rule is recorded in oldValues; no new value is
		// entered for them.
		for (IDerivableSource item : sources) {
			if (execute(item, attrMap, newValues, oldValues)) {
				changedObjects.add(item);
			}
		}

		// No state is built when neither a shape nor a source produced an entry.
		if (changedObjects.isEmpty())
			return null;

		AlgorithmOperations.AlgorithmState state = new AlgorithmOperations.AlgorithmState(model);
		boolean notify = true;
		state.setAttributeMaps(newValues, oldValues, notify, changedObjects);
		return state;
	}

	/**
	 * Returns true when the source has a start rule string, copying it into oldValues with put
	 * rather than putNoUpdate.
	 */
	public static boolean execute(IDerivableSource source, CEObjectAttributeMap attrMap, CEObjectAttributeMap newValues, CEObjectAttributeMap oldValues) {
		String str = attrMap.getString(source, "/ce/rule/startRule");
		if (str != null) {
			oldValues.put(source, "/ce/rule/startRule", str);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Example: shapeType "Lot" with start rule "Street" stores "Street" as the old value and "Lot"
	 * as the new one and returns true; if both are "Lot", or shapeType is absent, nothing is
	 * stored and it returns false.
	 */
	public static boolean execute(IDerivable item, CEObjectAttributeMap attrMap, CEObjectAttributeMap newValues, CEObjectAttributeMap oldValues) {
		String shapeType = getShapeType(item, attrMap);
		if (shapeType == null) {
			return false;
		}
		String startRule = item.getStartRule();
		if (startRule.equals(shapeType)) {
			return false;
		}
		oldValues.putNoUpdate(item, "/ce/rule/startRule", startRule);
		newValues.putNoUpdate(item, "/ce/rule/startRule", shapeType);
		return true;
	}

	public final static String getShapeType(IDerivable item, CEObjectAttributeMap attrMap) {
		return attrMap.getString(item, "shapeType");
	}

}
