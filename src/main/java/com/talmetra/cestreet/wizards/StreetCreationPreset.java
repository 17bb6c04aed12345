/*
 * Defines eight fixed street-growing presets, each with an icon, a label and a
 * StreetCreatorAttributes instance tuned in the constructor. The constructor's index argument
 * picks which attribute fields are overridden, and the key picks the icon file. addCommands writes
 * the requested street count into the preset's attributes and queues a GrowStreetsCommand built
 * from that same attributes object.
 */
package com.talmetra.cestreet.wizards;

import com.talmetra.cestreet.Activator;
import com.talmetra.cestreet.I18N;
import com.talmetra.cestreet.algos.CreateStreet;
import com.talmetra.cestreet.algos.StreetCreatorAttributes;
import com.talmetra.cestreet.command.GrowStreetsCommand;
import com.talmetra.ceui.commands.CEAlgoCommand;

import java.util.List;

import org.corebounce.swt.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public class StreetCreationPreset {

	/**
	 * Each preset's index matches its constructor case. Index 0 matches no numbered case, so the
	 * default preset keeps every value from a fresh StreetCreatorAttributes and never calls
	 * setKey.
	 */
	public static final StreetCreationPreset[] PRESETS = {
			new StreetCreationPreset("default", I18N.DEFAULT.value(), 0),
			new StreetCreationPreset("berlin", I18N.BERLIN_LIKE.value(), 1),
			new StreetCreationPreset("radial", I18N.RADIAL.value(), 2),
			new StreetCreationPreset("barcelona", I18N.BARCELONA_LIKE.value(), 3),
			new StreetCreationPreset("spiral", I18N.SPIRAL.value(), 4),
			new StreetCreationPreset("siena", I18N.SIENA_LIKE.value(), 5),
			new StreetCreationPreset("hexagon", I18N.HEXAGON.value(), 6),
			new StreetCreationPreset("sf", I18N.SF_LIKE.value(), 7)};
	
	private Image icon;
	private String label;
	/**
	 * Public and shared: addCommands writes NUM_STREETS here, and because PRESETS is static, every
	 * caller sees that change.
	 */
	public StreetCreatorAttributes streetAttr;

	public StreetCreationPreset(String key, String label, int index) {
		// The icon path is built from the key; for example, "sf" loads /icons/street_sf_128x96.png
		// from this plugin.
		this.icon = ImageRegistry.getPluginImage(Activator.ID, "/icons/street_" + key + "_128x96.png");
		this.label = label;
		this.streetAttr = new StreetCreatorAttributes();
		// set defaults!
		switch (index) {
        // Keeps the default pattern types and elevation setting, and sets lengths, slope limits,
        // bend angles, radial alignment and the integration lane and sidewalk ranges.
        case 1:
            this.streetAttr.setKey("Berlin-like");

            this.streetAttr.advancedGroup.SNAP_DISTANCE = 50.0f;
            this.streetAttr.advancedGroup.MIN_ANGLE = 10.0f;
            this.streetAttr.advancedGroup.STREET_TO_CROSSING_RATIO = 8.0f;
            this.streetAttr.advancedGroup.DEV_CENTER_PREFERENCE = 5;

            
            this.streetAttr.basicGroup.LENGTH_LONG = 230.0f;
            this.streetAttr.basicGroup.LENGTH_LONG_DEV = 30.0f;
            this.streetAttr.basicGroup.LENGTH_SHORT = 120.0f;

            this.streetAttr.environmentGroup.CRITICAL_SLOPE = 10.0f;
            this.streetAttr.environmentGroup.MAX_SLOPE = 50.0f;

            this.streetAttr.patternSpecificGroup.ORGANIC_BEND_ANGLE = 20.0f;
            this.streetAttr.patternSpecificGroup.RADIAL_BEND_ANGLE = 15.0f;
            this.streetAttr.patternSpecificGroup.RADIAL_ALIGNMENT = CreateStreet.ERadialAlignment.RADIAL;

            this.streetAttr.streetGroup.INTEGRATION_MIN_LANES = 1;
            this.streetAttr.streetGroup.INTEGRATION_MAX_LANES = 4;
            this.streetAttr.streetGroup.INTEGRATION_MAX_SIDEWALK = 6.0f;
            this.streetAttr.streetGroup.INTEGRATION_MIN_SIDEWALK = 2.0f;
            this.streetAttr.streetGroup.USE_STREET_INTEGRATION = true;
            break;
        // The only preset that changes no length values. It sets the main pattern to radial, turns
        // elevation adaptation off and sets main-street sidewalk average and deviation.
        case 2:
            this.streetAttr.setKey("Radial");

            this.streetAttr.advancedGroup.STREET_TO_CROSSING_RATIO = 3.0f;
            this.streetAttr.advancedGroup.DEV_CENTER_PREFERENCE = 4;

            this.streetAttr.basicGroup.MAIN_STREET_PATTERN = CreateStreet.EPatternType.RADIAL;

            this.streetAttr.environmentGroup.ADAPT_TO_ELEVATION = false;

            this.streetAttr.streetGroup.MAIN_STREET_SIDEWALK_AVG = 6;
            this.streetAttr.streetGroup.MAIN_STREET_SIDEWALK_DEV = 2;
            this.streetAttr.streetGroup.USE_STREET_INTEGRATION = true;
            break;
        // Long and short lengths are both 130 with a deviation of 10, and the integration ranges
        // match the Berlin-like case: 1 to 4 lanes and sidewalks from 2 to 6.
        case 3:
            this.streetAttr.setKey("Barcelona-like");

            this.streetAttr.advancedGroup.SNAP_DISTANCE = 20.0f;
            this.streetAttr.advancedGroup.MIN_ANGLE = 5.0f;
            this.streetAttr.advancedGroup.STREET_TO_CROSSING_RATIO = 6.0f;
            this.streetAttr.advancedGroup.DEV_CENTER_PREFERENCE = 4;
            
            
            this.streetAttr.basicGroup.LENGTH_LONG = 130.0f;
            this.streetAttr.basicGroup.LENGTH_LONG_DEV = 10.0f;
            this.streetAttr.basicGroup.LENGTH_SHORT = 130.0f;
            this.streetAttr.basicGroup.LENGTH_SHORT_DEV = 10.0f;

            this.streetAttr.environmentGroup.ADAPT_TO_ELEVATION = false;

            this.streetAttr.patternSpecificGroup.ORGANIC_BEND_ANGLE = 6.0f;
            this.streetAttr.patternSpecificGroup.RADIAL_BEND_ANGLE = 45.0f;

            this.streetAttr.streetGroup.INTEGRATION_MIN_LANES = 1;
            this.streetAttr.streetGroup.INTEGRATION_MAX_LANES = 4;
            this.streetAttr.streetGroup.INTEGRATION_MAX_SIDEWALK = 6.0f;
            this.streetAttr.streetGroup.INTEGRATION_MIN_SIDEWALK = 2.0f;
            this.streetAttr.streetGroup.USE_STREET_INTEGRATION = true;
            break;
        // Both main and side patterns are radial, and both angle offsets are -20. Elevation
        // adaptation is off, yet MAX_STREET_ADAPTION is still set to 39.
        case 4:
            this.streetAttr.setKey("Spiral");

            this.streetAttr.advancedGroup.SNAP_DISTANCE = 40.0f;
            this.streetAttr.advancedGroup.MIN_ANGLE = 5.0f;
            this.streetAttr.advancedGroup.STREET_TO_CROSSING_RATIO = 4.0f;
            this.streetAttr.advancedGroup.DEV_CENTER_PREFERENCE = 4;
            this.streetAttr.advancedGroup.ANGLE_OFFSET_MAIN = -20;
            this.streetAttr.advancedGroup.ANGLE_OFFSET_SIDE = -20;
            
            this.streetAttr.basicGroup.MAIN_STREET_PATTERN = CreateStreet.EPatternType.RADIAL;
            this.streetAttr.basicGroup.SIDE_STREET_PATTERN = CreateStreet.EPatternType.RADIAL;

            this.streetAttr.environmentGroup.ADAPT_TO_ELEVATION = false;
            this.streetAttr.environmentGroup.MAX_STREET_ADAPTION = 39.0f;

            this.streetAttr.patternSpecificGroup.RADIAL_BEND_ANGLE = 38.0f;
            this.streetAttr.patternSpecificGroup.RADIAL_ALIGNMENT = CreateStreet.ERadialAlignment.RADIAL;

            this.streetAttr.streetGroup.INTEGRATION_MAX_SIDEWALK = 6.0f;
            this.streetAttr.streetGroup.INTEGRATION_MIN_SIDEWALK = 2.0f;
            this.streetAttr.streetGroup.USE_STREET_INTEGRATION = true;
            break; 
        // Only this preset sets the side pattern to organic. Its lengths are the smallest set
        // here: long 80 with deviation 20, short 60 with deviation 10.
        case 5:
            this.streetAttr.setKey("Siena-like");

            this.streetAttr.advancedGroup.SNAP_DISTANCE = 50.0f;
            this.streetAttr.advancedGroup.MIN_ANGLE = 30.0f;
            this.streetAttr.advancedGroup.STREET_TO_CROSSING_RATIO = 10.0f;
            this.streetAttr.advancedGroup.DEV_CENTER_PREFERENCE = 3;

            
            this.streetAttr.basicGroup.SIDE_STREET_PATTERN = CreateStreet.EPatternType.ORGANIC;
            this.streetAttr.basicGroup.LENGTH_LONG = 80.0f;
            this.streetAttr.basicGroup.LENGTH_LONG_DEV = 20.0f;
            this.streetAttr.basicGroup.LENGTH_SHORT = 60.0f;
            this.streetAttr.basicGroup.LENGTH_SHORT_DEV = 10.0f;

            this.streetAttr.environmentGroup.ADAPT_TO_ELEVATION = false;

            this.streetAttr.patternSpecificGroup.ORGANIC_BEND_ANGLE = 30.0f;
            this.streetAttr.patternSpecificGroup.RADIAL_BEND_ANGLE = 30.0f;

            this.streetAttr.streetGroup.USE_STREET_INTEGRATION = true;
            break;
        // Sets both angle offsets to 60 and the snap distance to 80, the largest used by any
        // preset.
        case 6:
            this.streetAttr.setKey("Hexagon");

            this.streetAttr.advancedGroup.SNAP_DISTANCE = 80.0f;
            this.streetAttr.advancedGroup.ANGLE_OFFSET_MAIN = 60;
            this.streetAttr.advancedGroup.ANGLE_OFFSET_SIDE = 60;

            
            this.streetAttr.basicGroup.LENGTH_LONG = 220.0f;
            this.streetAttr.basicGroup.LENGTH_SHORT = 120.0f;

            this.streetAttr.environmentGroup.ADAPT_TO_ELEVATION = false;

            this.streetAttr.streetGroup.USE_STREET_INTEGRATION = true;
            break;
			
		// The only preset using centripetal radial alignment. Its CRITICAL_SLOPE of 0.1 is far
		// below the Berlin-like 10, with MAX_SLOPE 40 and MAX_STREET_ADAPTION 20.
		case 7:
            this.streetAttr.setKey("San Francisco-like");

            this.streetAttr.advancedGroup.MIN_ANGLE = 18f;
            this.streetAttr.advancedGroup.STREET_TO_CROSSING_RATIO = 6f;
            this.streetAttr.advancedGroup.DEV_CENTER_PREFERENCE = 4;

            
            this.streetAttr.basicGroup.LENGTH_LONG = 220f;
            this.streetAttr.basicGroup.LENGTH_SHORT = 100.0f;
            this.streetAttr.basicGroup.LENGTH_SHORT_DEV = 30.0f;

            this.streetAttr.environmentGroup.CRITICAL_SLOPE = 0.1f;
            this.streetAttr.environmentGroup.MAX_SLOPE = 40.0f;
            this.streetAttr.environmentGroup.MAX_STREET_ADAPTION = 20.0f;

            this.streetAttr.patternSpecificGroup.ORGANIC_BEND_ANGLE = 8.0f;
            this.streetAttr.patternSpecificGroup.RADIAL_BEND_ANGLE = 15.0f;
            this.streetAttr.patternSpecificGroup.RADIAL_ALIGNMENT = CreateStreet.ERadialAlignment.CENTRIPETAL;

            this.streetAttr.streetGroup.USE_STREET_INTEGRATION = true;
            break;
		// Any other index, including 0, leaves the attributes at their defaults.
		default: break;
		}
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * @return the icon
	 */
	public Image getIcon() {
		return this.icon;
	}

	public void addCommands(List<CEAlgoCommand<?, ?>> cmds, int numStreets) {
			// The count stays stored on this preset after the call, and the command is given this
			// preset's attributes object itself.
			this.streetAttr.basicGroup.NUM_STREETS = numStreets; //copy param!
			cmds.add(new GrowStreetsCommand(this.streetAttr));
	}

}
