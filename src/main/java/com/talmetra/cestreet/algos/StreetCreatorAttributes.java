/*
 * Holds the user-adjustable parameters of the street generator as five groups of annotated fields,
 * which the constructor registers with the base class under fixed group names. Each field is then
 * addressed by a path made of the group name, a dot and the field's display name. setupFlags,
 * setHeightmap, setObstaclemap and the street-integration setter all rely on those paths to look
 * up fields or enable and disable them. The two layer fields hold either the NONE string or a
 * layer object, and the getters only yield a layer when it is a CEFunctionAttributeLayer. The
 * deprecated script methods convert between layer labels and those stored objects.
 */
package com.talmetra.cestreet.algos;

import com.esri.lang.cga.CGABackendInfo;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceshape.algos.SubdivisionAttributes.SubdivisionType;
import com.talmetra.cestreet.algos.CreateStreet.EPatternType;
import com.talmetra.ceui.algos.AttributeLayerProvider;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;

/**
 * The attributes which steer the StreetCreator algorithm.
 *
 */
public class StreetCreatorAttributes extends CEAbstractAlgoAttributes {

	/**
	 * Static nested group with no access to the outer instance; it only carries plain values that
	 * the base class edits through the annotations.
	 */
	public static class BasicGroup {
		@AdaptableField(name = "Number of streets", tooltip = "Number of streets to be generated (due to intersections, more objects may emerge).", prefix = "a00")
		public int NUM_STREETS = 500;

		@AdaptableField(name = "Pattern of major streets", tooltip = "Street pattern for major streets.", prefix = "b00")
		public EPatternType MAIN_STREET_PATTERN = EPatternType.ORGANIC;

		@AdaptableField(name = "Pattern of minor streets", tooltip = "Street pattern for minor streets.", prefix = "c00")
		public EPatternType SIDE_STREET_PATTERN = EPatternType.RASTER;

		@AdaptableField(name = "Long length", tooltip = "Average length of long streets (for both types major and minor).", prefix = "d00")
		public float LENGTH_LONG = 150;

		/**
		 * Per the tooltip, the defaults 150 and 50 give long streets between 100 and 200.
		 */
		@AdaptableField(name = "Long length deviation", tooltip = "Length deviation of long streets. "
				+ "New street lengths are between the average length minus this deviation "
				+ "and the average length plus this deviation.", prefix = "e00")
		public float LENGTH_LONG_DEV = 50;

		@AdaptableField(name = "Short length", tooltip = "Average length of short streets (for both types major and minor).", prefix = "f00")
		public float LENGTH_SHORT = 80;

		/**
		 * With the defaults 80 and 20, short streets fall between 60 and 100.
		 */
		@AdaptableField(name = "Short length deviation", tooltip = "Length deviation of short streets. "
				+ "New street lengths are between the average length minus this deviation "
				+ "and the average length plus this deviation.", prefix = "g00")
		public float LENGTH_SHORT_DEV = 20;
	}

	/**
	 * Static nested group whose fields apply only to the organic or radial pattern chosen in
	 * BasicGroup.
	 */
	public static class PatternSpecificGroup {
		// organic pattern

		@AdaptableField(name = "Max. bend angle (organic)", tooltip = "Maximal bend angle of organic streets.", prefix = "a01")
		public float ORGANIC_BEND_ANGLE = 15;

		// radial street pattern

		@AdaptableField(name = "City center x (radial)", tooltip = "X-coordinate of city center of radial streets", prefix = "b00")
		public float RADIAL_CENTER_X = 0;

		@AdaptableField(name = "City center z (radial)", tooltip = "Z-coordinate of city center of radial streets", prefix = "b01")
		public float RADIAL_CENTER_Z = 0;

		@AdaptableField(name = "Max. bend angle (radial)", tooltip = "Maximale bend angle of radial streets.", prefix = "b02")
		public float RADIAL_BEND_ANGLE = 20;

		@AdaptableField(name = "Street Alignment (radial)", tooltip = "Alignment of the long radial streets.", prefix = "b03")
		public CreateStreet.ERadialAlignment RADIAL_ALIGNMENT = CreateStreet.ERadialAlignment.RANDOM;
	}

	/**
	 * Static nested group of thresholds for snapping, rejecting and orienting new streets.
	 */
	public static class AdvancedGroup {
		@AdaptableField(name = "Snapping distance", tooltip = "New street nodes within "
				+ "this distance to existing streets or nodes are snapped.", prefix = "a02")
		public float SNAP_DISTANCE = 40;

		@AdaptableField(name = "Minimal angle", tooltip = "If a new street intersects/snaps "
				+ "with the existing streetnetwork and the in-between angle is below this threshold, "
				+ "the new street is dismissed.", prefix = "b00")
		public float MIN_ANGLE = 22.5f;

		@AdaptableField(name = "Street to crossing ratio", tooltip = "The approximate ratio "
				+ "between the number of major street and crossings. A high ratio leads to larger quarters.", prefix = "c00")
		public float STREET_TO_CROSSING_RATIO = 5;

		@AdaptableField(name = "Development center preference", tooltip = "Development center sampling preference. "
				+ "Corresponds to the number of samples before taking the node which is the nearest to the center.", prefix = "d00")
		public int DEV_CENTER_PREFERENCE = 2;

		@AdaptableField(name = "Angle offset of major streets",
				tooltip = "Offset angle which is added to every major street before creation (e.g. to create spiral street patterns).",
				prefix = "e00")
		public float ANGLE_OFFSET_MAIN = 0;

		@AdaptableField(name = "Angle offset of minor streets",
				tooltip = "Offset angle which is added to every minor street before creation (e.g. to create spiral street patterns).",
				prefix = "f00")
		public float ANGLE_OFFSET_SIDE = 0;
	}

	/**
	 * Inner (non-static) class, so setupFlags can reach the outer getFieldInfo. The layer fields
	 * are typed Object because they hold either the NONE string or a layer object.
	 */
	public class EnvironmentGroup {
		@AdaptableField(name = "Adapt to elevation", tooltip = "If true streets adapt to terrain elevation", prefix = "a03")
		public boolean ADAPT_TO_ELEVATION = true;

		@AdaptableField(name = "Critical slope", tooltip = "Streets with slopes higher than this critical slope (in degrees) adapt to elevation.",
				prefix = "c00")
		public float CRITICAL_SLOPE = 1;

		@AdaptableField(name = "Maximal slope", tooltip = "The maximal legal street slope (in degrees), new streets above this threshold are dismissed.",
				prefix = "d00")
		public float MAX_SLOPE = 30;

		@AdaptableField(name = "Adaption angle", tooltip = "The maximal angle a street is adapted towards the left or right side.",
				prefix = "e00")
		public float MAX_STREET_ADAPTION = 30;

		/**
		 * Starts as NONE, and its FIXED_LIST choices are supplied later by setupFlags, not by this
		 * annotation.
		 */
		@AdaptableField(name = HEIGHTMAP_LAYER, flags = Flags.Flag.FIXED_LIST, tooltip = TOOLTIP_HEIGHTMAP, prefix = "x")
		public Object heightmapLayer = NONE;

		@AdaptableField(name = OBSTACLEMAP_LAYER, flags = Flags.Flag.FIXED_LIST, tooltip = TOOLTIP_OBSTACLEMAP, prefix = "y")
		public Object obstaclemapLayer = NONE;

		/**
		 * Both paths must match the group name passed to add and the annotation names, or the
		 * lookup targets the wrong field. The obstacle provider is also given "obstacle" and a
		 * BOOL type, while the heightmap provider gets only NONE.
		 */
		public void setupFlags() {
			getFieldInfo(F_ELEVATION_GROUP + '.' + HEIGHTMAP_LAYER).set(Flags.Flag.FIXED_LIST, new AttributeLayerProvider(NONE));
			getFieldInfo(F_ELEVATION_GROUP + '.' + OBSTACLEMAP_LAYER).set(Flags.Flag.FIXED_LIST,
					new AttributeLayerProvider(NONE, "obstacle", CGABackendInfo.Type.BOOL));
		}

		/**
		 * Returns null for NONE or any value that is not a CEFunctionAttributeLayer, so callers
		 * must treat null as "no heightmap".
		 */
		public CEFunctionAttributeLayer getHeightmap() {
			return heightmapLayer instanceof CEFunctionAttributeLayer ? (CEFunctionAttributeLayer) heightmapLayer : null;
		}

		public CEFunctionAttributeLayer getObstaclemap() {
			return obstaclemapLayer instanceof CEFunctionAttributeLayer ? (CEFunctionAttributeLayer) obstaclemapLayer : null;
		}
	}

	/**
	 * The group fields declared below are initialised before this body runs, so none is null here.
	 * Only the basic group is added with PSHELF_OPEN. setupFlags is called right after the
	 * environment group is added, so the paths it looks up are already registered.
	 */
	public StreetCreatorAttributes() {
		add(basicGroup, this, F_BASIC_GROUP, Flags.Style.PSHELF_OPEN);
		add(patternSpecificGroup, this, F_PATTERN_SPECIFIC_GROUP, Flags.Style.PSHELF);
		add(advancedGroup, this, F_ADVANCED_GROUP, Flags.Style.PSHELF);
		add(environmentGroup, this, F_ELEVATION_GROUP, Flags.Style.PSHELF);
		environmentGroup.setupFlags();
		add(streetGroup, this, F_STREET_GROUP, Flags.Style.PSHELF);
	}

	public BasicGroup basicGroup = new BasicGroup();

	public PatternSpecificGroup patternSpecificGroup = new PatternSpecificGroup();

	public AdvancedGroup advancedGroup = new AdvancedGroup();

	public EnvironmentGroup environmentGroup = new EnvironmentGroup();

	public StreetGroup streetGroup = new StreetGroup();

	/**
	 * Inner class so the setter can call the outer setEnabled. The name constants are shared
	 * between the annotations and the enable paths, so each display name has a single definition.
	 */
	public class StreetGroup {
		private final static String SIDE_STREET_WIDTH_MIN_NAME = "Minimum number of minor street lanes";

		private final static String SIDE_STREET_WIDTH_MAX_NAME = "Maximum number of minor street lanes";

		private final static String SIDE_STREET_SIDEWALK_AVG_NAME = "Sidewalk width of minor streets";

		private final static String SIDE_STREET_SIDEWALK_DEV_NAME = "Sidewalk width deviation of minor streets";

		private final static String MAIN_STREET_WIDTH_MIN_NAME = "Minimum number of major street lanes";

		private final static String MAIN_STREET_WIDTH_MAX_NAME = "Maximum number of major street lanes";

		private final static String MAIN_STREET_SIDEWALK_AVG_NAME = "Sidewalk width of major streets";

		private final static String MAIN_STREET_SIDEWALK_DEV_NAME = "Sidewalk width deviation of major streets";

		private final static String USE_STREET_INTEGRATION_NAME = "Calculate width using street integration";

		private final static String INTEGRATION_MIN_LANES_NAME = "Minimum number of street lanes";

		private final static String INTEGRATION_MAX_LANES_NAME = "Maximum number of street lanes";

		private final static String INTEGRATION_MIN_SIDEWALK_NAME = "Minimum sidewalk width";

		private final static String INTEGRATION_MAX_SIDEWALK_NAME = "Maximum sidewalk width";

		private static final String BLOCK_SUBDIVISION_NAME = "Block Subdivision";

		/**
		 * Not annotated itself; it is exposed through the annotated getter and setter pair below
		 * under the same display name. The default is true.
		 */
		public boolean USE_STREET_INTEGRATION = true;

		@AdaptableField(name = StreetGroup.INTEGRATION_MIN_LANES_NAME, tooltip = "The maximum number of lanes on the streets", prefix = "001")
		public int INTEGRATION_MIN_LANES = 1;

		@AdaptableField(name = StreetGroup.INTEGRATION_MAX_LANES_NAME, tooltip = "The minimum number of lanes on the streets", prefix = "002")
		public int INTEGRATION_MAX_LANES = 6;

		@AdaptableField(name = StreetGroup.INTEGRATION_MIN_SIDEWALK_NAME, tooltip = "The minimum width of the sidewalks", prefix = "003")
		public float INTEGRATION_MIN_SIDEWALK = 2;

		@AdaptableField(name = StreetGroup.INTEGRATION_MAX_SIDEWALK_NAME, tooltip = "The maximum width of the sidewalks", prefix = "004")
		public float INTEGRATION_MAX_SIDEWALK = 5;

		@AdaptableField(name = StreetGroup.MAIN_STREET_WIDTH_MIN_NAME, tooltip = "The number of lanes on the narrowest major street",
				prefix = "a04")
		public int MAIN_STREET_MIN_LANES = 3;

		@AdaptableField(name = StreetGroup.MAIN_STREET_WIDTH_MAX_NAME, tooltip = "The number of lanes on the widest major street", prefix = "b00")
		public int MAIN_STREET_MAX_LANES = 5;

		@AdaptableField(name = StreetGroup.MAIN_STREET_SIDEWALK_AVG_NAME, tooltip = "Average width of major street sidewalks.", prefix = "c00")
		public float MAIN_STREET_SIDEWALK_AVG = 3;

		@AdaptableField(name = StreetGroup.MAIN_STREET_SIDEWALK_DEV_NAME, tooltip = "Width deviation of major street sidewalks.", prefix = "d00")
		public float MAIN_STREET_SIDEWALK_DEV = 1;

		@AdaptableField(name = StreetGroup.SIDE_STREET_WIDTH_MIN_NAME, tooltip = "The number of lanes on the narrowest minor street", prefix = "e00")
		public int SIDE_STREET_MIN_LANES = 1;

		@AdaptableField(name = StreetGroup.SIDE_STREET_WIDTH_MAX_NAME, tooltip = "The number of lanes on the widest minor street", prefix = "f00")
		public int SIDE_STREET_MAX_LANES = 4;

		@AdaptableField(name = StreetGroup.SIDE_STREET_SIDEWALK_AVG_NAME, tooltip = "Average width of minor street sidewalks.", prefix = "g00")
		public float SIDE_STREET_SIDEWALK_AVG = 2;

		@AdaptableField(name = StreetGroup.SIDE_STREET_SIDEWALK_DEV_NAME, tooltip = "Width deviation of minor street sidewalks", prefix = "h00")
		public float SIDE_STREET_SIDEWALK_DEV = (float) 0.5;

		/**
		 * Defaults to RECURSIVE, which subdivides and keeps block shape creation on.
		 */
		@AdaptableField(name = StreetGroup.BLOCK_SUBDIVISION_NAME, tooltip = "Block subdivision type or disable block shape creation.", prefix = "i00")
		public BlockSubdivision BLOCK_SUBDIVISION = BlockSubdivision.RECURSIVE;

		@AdaptableField(name = StreetGroup.USE_STREET_INTEGRATION_NAME, tooltip = "Calculate the street integration of the complete graph and"
				+ " use the result to set the street widths. The widths will be calculated to vary between the minimum and"
				+ " maximum major street lanes parameters.", prefix = "0001")
		public boolean getUseStreetIntegration() {
			// Reads the plain field, so the value stays valid even before any setter has run.
			return USE_STREET_INTEGRATION;
		}

		@AdaptableField(name = StreetGroup.USE_STREET_INTEGRATION_NAME)
		public void setUseSteetIntegration(boolean state) {
			// true enables the four integration fields and disables the eight major and minor lane
			// and sidewalk fields, and false reverses this. Only the enabled state changes; the
			// stored values are kept.
			USE_STREET_INTEGRATION = state;

			setEnabled(F_STREET_GROUP + '.' + StreetGroup.INTEGRATION_MIN_LANES_NAME, state);
			setEnabled(F_STREET_GROUP + '.' + StreetGroup.INTEGRATION_MAX_LANES_NAME, state);
			setEnabled(F_STREET_GROUP + '.' + StreetGroup.INTEGRATION_MIN_SIDEWALK_NAME, state);
			setEnabled(F_STREET_GROUP + '.' + StreetGroup.INTEGRATION_MAX_SIDEWALK_NAME, state);

			setEnabled(F_STREET_GROUP + '.' + StreetGroup.SIDE_STREET_WIDTH_MIN_NAME, !state);
			setEnabled(F_STREET_GROUP + '.' + StreetGroup.SIDE_STREET_WIDTH_MAX_NAME, !state);
			setEnabled(F_STREET_GROUP + '.' + StreetGroup.SIDE_STREET_SIDEWALK_AVG_NAME, !state);
			setEnabled(F_STREET_GROUP + '.' + StreetGroup.SIDE_STREET_SIDEWALK_DEV_NAME, !state);

			setEnabled(F_STREET_GROUP + '.' + StreetGroup.MAIN_STREET_WIDTH_MIN_NAME, !state);
			setEnabled(F_STREET_GROUP + '.' + StreetGroup.MAIN_STREET_WIDTH_MAX_NAME, !state);
			setEnabled(F_STREET_GROUP + '.' + StreetGroup.MAIN_STREET_SIDEWALK_AVG_NAME, !state);
			setEnabled(F_STREET_GROUP + '.' + StreetGroup.MAIN_STREET_SIDEWALK_DEV_NAME, !state);
		}

		/**
		 * Pairs a subdivision type with a flag for whether block shapes are created at all, plus a
		 * display label.
		 */
		public enum BlockSubdivision {
			NONE(SubdivisionType.NONE, true),
			SKELETON(SubdivisionType.SKELETON, true),
			OFFSET(SubdivisionType.OFFSET, true),
			RECURSIVE(SubdivisionType.RECURSIVE, true),
			/**
			 * Keeps the RECURSIVE type but sets the flag to false, so consumers must check
			 * blockShapeCreationEnabled before relying on subdivisionType.
			 */
			SHAPE_CREATION_DISABLED(SubdivisionType.RECURSIVE, false, "Block Shape Creation Disabled");

			private final SubdivisionType subdivisionType;
			private final boolean blockShapeCreationEnabled;
			private final String label;

			private BlockSubdivision(final SubdivisionType type, final boolean blockShapeCreationEnabled) {
				// The label falls back to the subdivision type's toString.
				this(type, blockShapeCreationEnabled, type.toString());
			}

			private BlockSubdivision(final SubdivisionType subdivisionType, final boolean blockShapeCreationEnabled, final String label) {
				this.subdivisionType = subdivisionType;
				this.blockShapeCreationEnabled = blockShapeCreationEnabled;
				this.label = label;
			}

			public SubdivisionType subdivisionType() {
				return subdivisionType;
			}

			public boolean blockShapeCreationEnabled() {
				return blockShapeCreationEnabled;
			}

			@Override
			public String toString() {
				// Returns the label, not the constant name: SHAPE_CREATION_DISABLED shows as
				// "Block Shape Creation Disabled".
				return label;
			}
		}
	}

	public void setHeightmap(final String heightmap) {
		// Hands the raw name to the heightmap field's trySet through the same path used in
		// setupFlags.
		getFieldInfo(F_ELEVATION_GROUP + '.' + HEIGHTMAP_LAYER).trySet(heightmap);
	}

	public void setObstaclemap(final String obstaclemap) {
		getFieldInfo(F_ELEVATION_GROUP + '.' + OBSTACLEMAP_LAYER).trySet(obstaclemap);
	}

	/// <DEPRECATION \\\

	@Deprecated
	@ScriptMethod(name = "getEnvironmentSettingsHeightmap",
			description = "Gets EnvironmentSettingsHeightmap field. The heightmap used for the adaption to elevation.",
			returnDescription = "Value of EnvironmentSettingsHeightmap field.",
			deprecated = "Only for legacy scripts, use getEnvironmentSettingsHeightmapLayer instead.")
	public String getHeightmapName() {
		// Returns the layer's label, or NONE when the field holds the sentinel or any non-function
		// layer.
		return environmentGroup.heightmapLayer instanceof CEFunctionAttributeLayer //
				? ((CEFunctionAttributeLayer) environmentGroup.heightmapLayer).getLabel() //
						: NONE;
	}

	@Deprecated
	@ScriptMethod(name = "setEnvironmentSettingsHeightmap",
			description = "Sets EnvironmentSettingsHeightmap field. The heightmap used for the adaption to elevation.",
			deprecated = "Only for legacy scripts, use setEnvironmentSettingsHeightmapLayer instead.")
	public void setHeightmapName(
			@ScriptArgument(name = "stringValue", description = "the new value.") final String stringValue) {
		// The exact NONE string maps back to the sentinel, and anything else, including null, goes
		// to findLayer. Whatever findLayer returns is stored as is, and getHeightmap yields null
		// unless it is a CEFunctionAttributeLayer.
		environmentGroup.heightmapLayer = NONE.equals(stringValue) //
				? NONE //
						: CEModelProvider.getDefault().getCurrentModel().findLayer(stringValue);
	}

	@Deprecated
	@ScriptMethod(name = "getEnvironmentSettingsObstaclemap",
			description = "Gets EnvironmentSettingsObstaclemap field. The obstaclemap which defines the environment obstacles.",
			returnDescription = "Value of EnvironmentSettingsObstaclemap field.",
			deprecated = "Only for legacy scripts, use getEnvironmentSettingsObstaclemapLayer instead.")
	public String getObstaclemapName() {
		return environmentGroup.obstaclemapLayer instanceof CEFunctionAttributeLayer //
				? ((CEFunctionAttributeLayer) environmentGroup.obstaclemapLayer).getLabel() //
						: NONE;
	}

	@Deprecated
	@ScriptMethod(name = "setEnvironmentSettingsObstaclemap",
			description = "Sets EnvironmentSettingsObstaclemap field. The obstaclemap which defines the environment obstacles.",
			deprecated = "Only for legacy scripts, use getEnvironmentSettingsObstaclemapLayer instead.")
	public void setObstaclemapName(
			@ScriptArgument(name = "stringValue", description = "the new value.") final String stringValue) {
		// Same mapping as setHeightmapName, applied to the obstacle map field.
		environmentGroup.obstaclemapLayer = NONE.equals(stringValue) //
				? NONE //
						: CEModelProvider.getDefault().getCurrentModel().findLayer(stringValue);
	}

	/// </DEPRECATION \\\

	// field groups

	private final static String F_BASIC_GROUP = "Basic Settings";

	private final static String F_PATTERN_SPECIFIC_GROUP = "Pattern Specific Settings";

	private final static String F_ADVANCED_GROUP = "Advanced Settings";

	/**
	 * First segment of every environment field path used by setupFlags and
	 * setHeightmap/setObstaclemap; changing it changes all those lookups.
	 */
	private final static String F_ELEVATION_GROUP = "Environment Settings";

	private final static String F_STREET_GROUP = "Street Width Settings";

	// layers

	private final static String HEIGHTMAP_LAYER = "HeightmapLayer";

	private final static String TOOLTIP_HEIGHTMAP = "The heightmap used for the adaption to elevation.";

	/**
	 * Used both as the value stored in the layer fields and as the entry passed to the layer
	 * providers, so string equality with it means "no layer".
	 */
	private final static String NONE = "<None>";

	private final static String OBSTACLEMAP_LAYER = "ObstaclemapLayer";

	private final static String TOOLTIP_OBSTACLEMAP = "The obstaclemap which defines the environment obstacles.";

}
