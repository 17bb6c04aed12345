/*
 * Collects the settings for creating streets by brushing, in four groups: general options, street
 * dimensions, block subdivision and rule-based model generation. Each group is a plain object
 * whose annotated public fields carry a name, a tooltip, a prefix and, where numeric, a range. The
 * constructor registers each group under its group name with the shelf open. Once the groups are
 * registered, the rule file field receives its file filter, which is looked up by the combined
 * group and field name.
 */
package com.talmetra.cestreet.command;

import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.ceshape.algos.SubdivisionAttributes;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;

public class BrushAttributes extends CEAbstractAlgoAttributes
{
	// group names
	private static final String F_GENERAL = " General";
	private static final String F_STREET_PARAMETERS = " Street Parameters";
	private static final String F_BLOCK_GENERATION = "Block Generation";
	
	public static final String F_MODEL_GENERATION = "Rule-based Model Generation";

	// fields
	public static final String F_RE_USE_SETTINGS = "Re-use settings from neighbors";
	public static final String F_RE_USE_SETTINGS_TT = "Re-use settings from neighboring streets (if available)";
	public static final String F_INTERSECT_SEGMENTS = "Intersect Segments";
	public static final String F_ALIGN_TERRAIN = "Align terrain";

	public static final String F_STREET_WIDTH = "Street width";
	
	private static final String F_STREET_OFFSET = "Street center offset";
	public static final String F_SIDEWALK_WIDTH_LEFT = "Left sidewalk width";
	public static final String F_SIDEWALK_WIDTH_RIGHT = "Right sidewalk width";
	
	private static final String F_PRECISION = "Precision";
	private static final String F_LANE_WIDTH = "Lane width";
	private static final String F_SUBDIVISION_TYPE = "Subdivision type";
	
	public static final String F_RULE_FILE = "Rule file";
	public static final String F_APPLY_MODEL_GENERATION = "Apply rule-based model generation";

	/**
	 * The group instances are created along with this object, so their field defaults are already
	 * set when the constructor registers them.
	 */
	public General generalGroup = new General();
	public StreetParameters streetParametersGroup = new StreetParameters();
	public BlockGeneration blockGenerationGroup = new BlockGeneration();
	public RuleBasedModelGeneration modelGenerationGroup = new RuleBasedModelGeneration();

	public static class General
	{
		@AdaptableField(name = F_RE_USE_SETTINGS, prefix = "10", tooltip = F_RE_USE_SETTINGS_TT)
		public boolean reUseSettings = true;
		
		@AdaptableField(name = F_INTERSECT_SEGMENTS, prefix = "11", tooltip = F_INTERSECT_SEGMENTS)
		public boolean intersectGraphSegments = true;
		
		@AdaptableField(name = F_ALIGN_TERRAIN, prefix = "12", tooltip = "Align terrain to new streets")
		public boolean alignTerrain = true;
	}

	public static class StreetParameters
	{
		@AdaptableField(name = F_STREET_WIDTH, prefix = "20", tooltip = F_STREET_WIDTH, min = 0, max = 100)
		public float streetWidth = 7;
		
		@AdaptableField(name = F_STREET_OFFSET, prefix = "21", tooltip = F_STREET_OFFSET, min = -100, max = 100)
		public float streetOffset = 0;

		@AdaptableField(name = F_SIDEWALK_WIDTH_LEFT, prefix = "22", tooltip = F_SIDEWALK_WIDTH_LEFT, min = 0, max = 100)
		public float sidewalkWidthLeft = 3;

		@AdaptableField(name = F_SIDEWALK_WIDTH_RIGHT, prefix = "23", tooltip = F_SIDEWALK_WIDTH_RIGHT, min = 0, max = 100)
		public float sidewalkWidthRight = 3;
		
		/**
		 * Precision is limited to the range 0 to 1, and lane width must be at least 0.1, while the
		 * other widths may be 0. Only the offset may be negative, down to -100.
		 */
		@AdaptableField(name = F_PRECISION, prefix = "24", tooltip = F_PRECISION, min = 0, max = 1)
		public float precision = 0.5f;
	
		@AdaptableField(name = F_LANE_WIDTH, prefix = "25", tooltip = F_LANE_WIDTH, min = 0.1, max = 100)
		public float laneWidth = 3.5f;
	}

	public static class BlockGeneration
	{
		@AdaptableField(name = F_SUBDIVISION_TYPE, prefix = "40", tooltip = F_SUBDIVISION_TYPE)
		public SubdivisionAttributes.SubdivisionType subdivisionType = SubdivisionAttributes.SubdivisionType.SKELETON;
	}

	/**
	 * Unlike the other groups, this class is not static, because setupFlags reaches the enclosing
	 * BrushAttributes through BrushAttributes.this to look up field info.
	 */
	public class RuleBasedModelGeneration
	{
		@AdaptableField(name = F_RULE_FILE, prefix = "30", tooltip = "Rule file which is assigned to the street shapes", flags = Flags.Flag.WS_FILE)
		public String ruleFile = new String("");

		@AdaptableField(name = F_APPLY_MODEL_GENERATION, prefix = "31", tooltip = "Apply rule-based Model generation (if rule assigned)")
		public boolean applyModelGeneration = true;

		public void setupFlags()
		{
			// The key is the group name given to add, then a dot, then the field name, which here
			// gives "Rule-based Model Generation.Rule file". Renaming either constant, or
			// registering the group under another name, changes the key that this lookup uses.
			BrushAttributes.this.getFieldInfo(F_MODEL_GENERATION + "." + F_RULE_FILE).set(Flags.Flag.WS_FILE, RuleFile.CGA_VCGA_CGB_RPK_EXT);
		}
	}

	public BrushAttributes()
	{
		add(generalGroup, this, F_GENERAL, Flags.Style.PSHELF_OPEN);
		add(streetParametersGroup, this, F_STREET_PARAMETERS, Flags.Style.PSHELF_OPEN);
		add(blockGenerationGroup, this, F_BLOCK_GENERATION, Flags.Style.PSHELF_OPEN);
		add(modelGenerationGroup, this, F_MODEL_GENERATION, Flags.Style.PSHELF_OPEN);

		// This call must come after the add calls, because the rule file's field info is found
		// through the name under which its group was registered.
		modelGenerationGroup.setupFlags();
	}
}
