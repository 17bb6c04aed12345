/*
 * Builds the option rows of the street-creation tool and keeps them in step with one model. Each
 * row is an inner class that reads one field of the shared BrushAttributes snapshot and, on edit,
 * writes that field back and stores the whole snapshot through BrushCommand.storeAttributes. The
 * instance registers itself as a model listener. On every data-store change it reloads the
 * snapshot and, when a dispatcher is present, fires one tool-option-changed event per row. Because
 * rows read the outer attributes field at each call, they see the reloaded object without being
 * rebuilt.
 */
package com.talmetra.cestreet.mouse;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEModelListener;
import com.talmetra.cestreet.command.BrushAttributes;
import com.talmetra.cestreet.command.BrushCommand;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.Flags;
import org.corebounce.caf.I18Ncaf;
import org.corebounce.caf.MutableFieldInfo;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.rcp.I18N;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

/**
 * Exposes the street-creation tool options as rows and keeps them in step with the model by
 * listening for data-store changes. The rows read and write the attributes of this instance's
 * model.
 */
public class StreetCreationSettingsToolRows implements ICEModelListener {

	/**
	 * Value rows pass their ID as the second ToolOptionRow constructor argument and toggle rows as
	 * the third, with null in the other slot.
	 */
	public static final String STREET_SETTINGS_REUSE_FROM_NEIGHBOR_TOOL_OPTION_ID = "reuseFromNeighbor";

	public static final String STREET_SETTINGS_ALIGN_TERRAIN_TOOL_OPTION_ID = "alignTerrain";

	public static final String STREET_SETTINGS_STREET_WIDTH_TOOL_OPTION_ID = "streetWidth";

	public static final String STREET_SETTINGS_SIDEWALK_WIDTH_LEFT_TOOL_OPTION_ID = "leftSidewalkWidth";

	public static final String STREET_SETTINGS_SIDEWALK_WIDTH_RIGHT_TOOL_OPTION_ID = "rightSidewalkWidth";

	public static final String STREET_SETTINGS_RULE_FILE_TOOL_OPTION_ID = "streetRuleFile";

	public static final String STREET_SETTINGS_APPLY_MODEL_GENERATION = "ApplyModelGeneration";

	public static final String STREET_SETTINGS_INTERSECT_SEGMENTS = "intersectSegments";

	/**
	 * The model whose attributes are read and stored, and the one this instance listens to.
	 */
	private CEModel cemodel;

	/**
	 * Loaded by the constructor and reloaded on every data-store change.
	 */
	private BrushAttributes attributes;

	/**
	 * Filled by initRows, which appends, so a second call would add a second set of eight rows.
	 */
	private List<IToolOptionRow> rows = new ArrayList<IToolOptionRow>();

	/**
	 * Null when built from a bare model, which turns dataStoreChanged into a reload only.
	 */
	protected AbstractToolDispatcher<?> td = null;

	/**
	 * Set only by the first constructor, and passed unchanged to fireToolOptionChanged, so the
	 * other constructors fire with a null tool.
	 */
	private ITool tool;

	/**
	 * Loads the snapshot and builds the rows before registering as a listener, so the first change
	 * event finds both in place.
	 */
	public StreetCreationSettingsToolRows(ITool tool, AbstractToolDispatcher<?> td) {
		this.tool = tool;
		this.td = td;
		this.cemodel = (CEModel)td.getModel();
		attributes = BrushCommand.getAttributes(cemodel);
		initRows();
		cemodel.addModelListener(this);
	}

	public StreetCreationSettingsToolRows(AbstractToolDispatcher<?> td) {
		this.td = td;
		this.cemodel = (CEModel)td.getModel();
		attributes = BrushCommand.getAttributes(cemodel);
		initRows();
		cemodel.addModelListener(this);
	}

	/**
	 * Leaves td null, so dataStoreChanged on this instance only reloads the attributes.
	 */
	public StreetCreationSettingsToolRows(CEModel cemodel) {

		this.cemodel = cemodel;
		attributes = BrushCommand.getAttributes(cemodel);
		initRows();
		cemodel.addModelListener(this);
	}

	/**
	 * Fixes the row order that getRows exposes and that dataStoreChanged fires in.
	 */
	public void initRows() {

		rows.add(new ReuseFromNeighborsRow());
		rows.add(new StreetWidthRow());
		rows.add(new StreetSideWalkLeftRow());
		rows.add(new StreetSideWalkRightRow());
		rows.add(new StreetRuleFileRow());
		rows.add(new ApplyRuleBasedGenerationRow());
		rows.add(new AlignTerrainRow());
		rows.add(new IntersectStreetsRow());
	}

	/**
	 * Returns the live list, not a copy, so changes made by a caller affect later change events.
	 */
	public List<IToolOptionRow> getRows() {
		return rows;
	}

	/**
	 * Preference changes are ignored; rows refresh only on data-store changes.
	 */
	@Override
	public void preferencesChanged(CEModel cemodel, Object data) {
	}

	@Override
	public void dataStoreChanged(CEModel cemodel, Object data) {
		// Reloads from this instance's own model, not the model passed in, then notifies every row
		// through the dispatcher, if there is one, so the shown values are refreshed.
		attributes = BrushCommand.getAttributes(this.cemodel);
		if (td == null)
			return;
		// Fires one event per row, eight in all, even when the change touched a single field.
		for (IToolOptionRow row: rows) {
			td.fireToolOptionChanged(tool, row);
		}
	}

	@Override
	public void modelRelocated(double dx, double dy, double dz) {
	}

	@Override
	public void save(CEModel cemodel) {
	}

	public class StreetWidthRow extends ToolOptionRow {

		public StreetWidthRow() {
			super(I18Ncaf.t("Street width"), STREET_SETTINGS_STREET_WIDTH_TOOL_OPTION_ID, null);
		}

		@Override
		public Type getType() {
			return Type.VALUE;
		}

		/**
		 * Parses the text as a float and stores it at once; for example "3.5" sets the width to
		 * 3.5, while "abc" raises NumberFormatException, which is swallowed, leaving the attribute
		 * and the stored model unchanged.
		 */
		@Override
		protected void setStringValueImpl(String newValue) {
			try {
				float parsedSW = Float.parseFloat(newValue);
				attributes.streetParametersGroup.streetWidth = parsedSW;
				BrushCommand.storeAttributes(cemodel, attributes);
			} catch (NumberFormatException nfe) {
			}
		}

		/**
		 * Get the current value of the option
		 */
		@Override
		public Float getValue() {
			return attributes.streetParametersGroup.streetWidth;
		}
	}

	public class StreetSideWalkLeftRow extends ToolOptionRow {

		public StreetSideWalkLeftRow() {
			super(I18Ncaf.t("Left sidewalk width"), STREET_SETTINGS_SIDEWALK_WIDTH_LEFT_TOOL_OPTION_ID, null);
		}

		@Override
		public Type getType() {
			return Type.VALUE;
		}

		/**
		 * Same parse-and-store rule as the street width row, for the left sidewalk; unparsable
		 * text is dropped silently.
		 */
		@Override
		protected void setStringValueImpl(String newValue) {
			try {
				float parsedSWL = Float.parseFloat(newValue);
				attributes.streetParametersGroup.sidewalkWidthLeft = parsedSWL;
				BrushCommand.storeAttributes(cemodel, attributes);
			} catch (NumberFormatException nfe) {
			}
		}

		/**
		 * Get the current value of the option
		 */
		@Override
		public Float getValue() {
			return attributes.streetParametersGroup.sidewalkWidthLeft;
		}
	}

	public class StreetSideWalkRightRow extends ToolOptionRow {

		public StreetSideWalkRightRow() {
			super(I18Ncaf.t("Right sidewalk width"), STREET_SETTINGS_SIDEWALK_WIDTH_RIGHT_TOOL_OPTION_ID, null);
		}

		@Override
		public Type getType() {
			return Type.VALUE;
		}

		/**
		 * Same parse-and-store rule for the right sidewalk width; no range check, so negative
		 * values are stored as given.
		 */
		@Override
		protected void setStringValueImpl(String newValue) {
			try {
				float parsedSWR = Float.parseFloat(newValue);
				attributes.streetParametersGroup.sidewalkWidthRight = parsedSWR;
				BrushCommand.storeAttributes(cemodel, attributes);
			} catch (NumberFormatException nfe) {
			}
		}

		/**
		 * Get the current value of the option
		 */
		@Override
		public Float getValue() {
			return attributes.streetParametersGroup.sidewalkWidthRight;
		}
	}

	/**
	 * Toggle rows box the boolean from getToggleValue as their generic value, so both getters
	 * always agree.
	 */
	public class ReuseFromNeighborsRow extends ToolOptionRow {

		public ReuseFromNeighborsRow() {
			super(I18Ncaf.t("Re-use settings from neighbors"), null, STREET_SETTINGS_REUSE_FROM_NEIGHBOR_TOOL_OPTION_ID);
		}

		@Override
		public Type getType() {
			return Type.TOGGLE;
		}

		@Override
		public String getTooltip() {
			return "Re-use settings from neighboring streets (if available)";
		}

		/**
		 * Get the current value of the option
		 */
		@Override
		public Object getValue() {
			return getToggleValue();
		}

		/**
		 * Writing persists the entire snapshot, not just this flag, so any other unsaved field
		 * changes in attributes are stored too.
		 */
		@Override
		protected void setToggleValueImpl(boolean toggleValue) {
			attributes.generalGroup.reUseSettings = toggleValue;
			BrushCommand.storeAttributes(cemodel, attributes);
		}

		@Override
		public boolean getToggleValue() {
			return attributes.generalGroup.reUseSettings;
		}
	}

	public class AlignTerrainRow extends ToolOptionRow {

		public AlignTerrainRow() {
			super(I18Ncaf.t("Align terrain"), null, STREET_SETTINGS_ALIGN_TERRAIN_TOOL_OPTION_ID);
		}

		@Override
		public Type getType() {
			return Type.TOGGLE;
		}

		@Override
		public Object getValue() {
			return getToggleValue();
		}

		/**
		 * Stores the flag at once; a later data-store change replaces attributes with a fresh
		 * load.
		 */
		@Override
		protected void setToggleValueImpl(boolean toggleValue) {
			attributes.generalGroup.alignTerrain = toggleValue;
			BrushCommand.storeAttributes(cemodel, attributes);
		}

		@Override
		public boolean getToggleValue() {
			return attributes.generalGroup.alignTerrain;
		}
	}

	public class ApplyRuleBasedGenerationRow extends ToolOptionRow {

		public ApplyRuleBasedGenerationRow() {
			super(I18Ncaf.t("Apply rule-based model generation"), null, STREET_SETTINGS_APPLY_MODEL_GENERATION);
		}

		@Override
		public Type getType() {
			return Type.TOGGLE;
		}

		@Override
		public Object getValue() {
			return getToggleValue();
		}

		/**
		 * Same write-then-store pattern as the other toggles, on the model-generation group.
		 */
		@Override
		protected void setToggleValueImpl(boolean toggleValue) {
			attributes.modelGenerationGroup.applyModelGeneration = toggleValue;
			BrushCommand.storeAttributes(cemodel, attributes);
		}

		@Override
		public boolean getToggleValue() {
			return attributes.modelGenerationGroup.applyModelGeneration;
		}
	}

	public class StreetRuleFileRow extends ToolOptionRow {

		/**
		 * Opens a workspace file picker rooted at the workspace, starting from the resource tied
		 * to the rule-file field and filtered by that field's WS_FILE flag value.
		 */
		private final SelectionListener browseListener = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The field is looked up by its group-qualified key, so the key must match the
				// name used in BrushAttributes.
				MutableFieldInfo fi_ruleFile = attributes.getFieldInfo("Rule-based Model Generation.Rule file"); 
				IResource contextResource = ObjectAdapterFactory.getResource(attributes, fi_ruleFile.getField());
				WorkspaceFileDialog dialog = new WorkspaceFileDialog(((Button) e.getSource()).getShell(), 4,
						"Rule file", ResourcesPlugin.getWorkspace().getRoot(), contextResource,
						(String[]) fi_ruleFile.get(Flags.Flag.WS_FILE));
				// Cancelling, or confirming without a selection, leaves the rule file unchanged.
				if (dialog.open() == Window.OK) {
					IResource ruleFile = (IResource) dialog.getSingleResult();
					if (ruleFile != null)
						setValue(TextUtilities.toString(ruleFile.getFullPath()));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		};

		public StreetRuleFileRow() {
			super(I18Ncaf.t("Rule file"), STREET_SETTINGS_RULE_FILE_TOOL_OPTION_ID, null);
		}

		@Override
		public Type getType() {
			return Type.VALUE;
		}

		@Override
		public Object getValue() {
			return attributes.modelGenerationGroup.ruleFile;
		}

		/**
		 * A null value is ignored; anything else is stored as its toString form.
		 */
		@Override
		protected void setValueImpl(Object newValue) {
			if (newValue != null) {
				setStringValueImpl(newValue.toString());
			}
		}

		/**
		 * Unlike the width rows, no parsing or checking is done, so any string, including an empty
		 * one, is stored.
		 */
		@Override
		protected void setStringValueImpl(String newValue) {
			attributes.modelGenerationGroup.ruleFile = newValue;
			BrushCommand.storeAttributes(cemodel, attributes);
		}

		/**
		 * The empty string stands for no rule file chosen.
		 */
		@Override
		public Object getDefaultValue() {
			return "";
		}

		/**
		 * The listener returned here is what drives the Browse button; its label and comment text
		 * are the same localized string.
		 */
		@Override
		public Object getExtraAction() {
			return browseListener;
		}

		@Override
		public String getExtraActionLabel() {
			return I18N.BROWSE_.value();
		}

		@Override
		public String getExtraActionComment() {
			return I18N.BROWSE_.value();
		}

		@Override
		public boolean isExtraActionEnabled() {
			return true;
		}
	}

	public class IntersectStreetsRow extends ToolOptionRow {

		/**
		 * Key looked up through I18Ncaf.t, whereas the re-use row returns a literal, untranslated
		 * tooltip.
		 */
		private static final String F_INTERSECT_SEGMENTS_TOOLTIP = "Intersect_Segments_Tooltip";

		public IntersectStreetsRow() {
			super(I18Ncaf.t("Intersect Segments"), null, STREET_SETTINGS_INTERSECT_SEGMENTS);
		}

		@Override
		public Type getType() {
			return Type.TOGGLE;
		}

		@Override
		public String getTooltip() {
			return I18Ncaf.t(F_INTERSECT_SEGMENTS_TOOLTIP);
		}

		@Override
		public Object getValue() {
			return getToggleValue();
		}

		/**
		 * Sets whether graph segments are intersected and stores the snapshot immediately.
		 */
		@Override
		protected void setToggleValueImpl(boolean toggleValue) {
			attributes.generalGroup.intersectGraphSegments = toggleValue;
			BrushCommand.storeAttributes(cemodel, attributes);
		}

		@Override
		public boolean getToggleValue() {
			return attributes.generalGroup.intersectGraphSegments;
		}
	}
}
