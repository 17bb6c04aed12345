/*
 * Holds the user-adjustable settings for a street-height algorithm as mutable fields with
 * defaults, each exposed through a getter and setter pair tagged with AdaptableField. Each pair
 * shares one name constant, so the setter's annotation matches its getter. Only the getters carry
 * tooltip, range and prefix metadata, with prefixes running "01" to "09" in declaration order.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;

public class StreetHeightFixerAttributes extends CEAbstractAlgoAttributes {

    /**
     * These constants are the names passed to AdaptableField, so a getter and its setter stay
     * paired only while both use the same constant; changing a label here changes it for both at
     * once.
     */
    private static final String F_LAYER_FACTOR = "Level height";
    private static final String S_LAYER_OBJECT_ATTR =  "Object attribute for level";
    private static final String S_ABS_STREET_HEIGHT_ATTR = "Object attribute for absolute height";
    private static final String F_STREET_GRADIENT = "Ramp maximum slope";
    private static final String F_BRIDGE = "Bridge join preference";
    private static final String B_LOCK_NON_ZERO = "Lock non-zero heights";
    private static final String B_TUNNELS = "Allow tunnels";
    private static final String B_SOFT_LAYER_ATTR = "Only apply level when streets cross";
    private static final String B_ABOVE_TERRAIN = "Use visible terrain";

    /**
     * Default 5 lies inside the 0 to 40 range declared on the getter; the setter itself does not
     * check that range.
     */
    private float layerHeight = 5;
    /**
     * Per its tooltip, the attribute value multiplies the level height, so an attribute of 2 with
     * the default 5 gives a total of 10.
     */
    private String layerObjectAttr = "layer";
    /**
     * Defaults to true, which per its tooltip limits the level attribute to places where streets
     * cross.
     */
    private boolean soft = true;
    /**
     * Per its tooltip, when this attribute exists its value gives the total height and the level
     * height is not used.
     */
    private String absStreetHeightAttr = "height";
    /**
     * Slope as vertical climb per horizontal unit: the default 0.1 allows a rise of 1 over 10
     * units, within the declared 0 to 2 range shown to three digits.
     */
    private float gradient = 0.1f;
    /**
     * Tooltip scale runs from 0, disconnect, to 10, link, but the annotation declares no min or
     * max, so any float is stored as given.
     */
    private float bridge = 1f;
    private boolean tunnels = true;
    /**
     * Off by default; when set, its tooltip says nodes with a non-zero position keep their height.
     */
    private boolean lockNonZero = false;
    private boolean aboveTerrain = true;

    public StreetHeightFixerAttributes() {
    }

    @AdaptableField(name=F_LAYER_FACTOR, tooltip="Vertical distance between two crossing streets.", min=0, max=40, prefix="01")
    public float getLayerHeight() {
        return layerHeight;
    }
    @AdaptableField(name=F_LAYER_FACTOR)
    public void setLayerHeight(float layerHeight) {
        this.layerHeight = layerHeight;
    }
    

    @AdaptableField(name=S_LAYER_OBJECT_ATTR, tooltip="(optional) If the object attribute exists, it is used to set the level i.e. total height equals Level Height multiplied with this attribute.", prefix="02")
    public String getLayerObjectAttr() {
        return layerObjectAttr;
    }
    @AdaptableField(name=S_LAYER_OBJECT_ATTR)
    public void setLayerObjectAttr(String layerObjectAttr) {
        this.layerObjectAttr = layerObjectAttr;
    }
    
    @AdaptableField(name=B_SOFT_LAYER_ATTR, tooltip="Only use the Level object attribute when streets cross.", prefix="03")
    public boolean getSoft() {
        return soft;
    }
    @AdaptableField(name=B_SOFT_LAYER_ATTR)
    public void setSoft(boolean soft) {
        this.soft = soft;
    }
    @AdaptableField(name=S_ABS_STREET_HEIGHT_ATTR, tooltip="(optional) If the object attribute exists, it is used to set the total height and Level Height is discarded.", prefix="04")
    public String getAbsStreetHeightAttr() {
        return absStreetHeightAttr;
    }
    @AdaptableField(name=S_ABS_STREET_HEIGHT_ATTR)
    public void setAbsStreetHeightAttr(String absStreetHeightAttr) {
        this.absStreetHeightAttr = absStreetHeightAttr;
    }
    
    @AdaptableField(name=F_STREET_GRADIENT, tooltip="Maximum slope of (vertical climb per horizontal unit).", min=0, max=2, digits=3, prefix="05")
    public float getGradient() {
        return gradient;
    }
    @AdaptableField(name=F_STREET_GRADIENT)
    public void setGradient(float gradient) {
        this.gradient = gradient;
    }
    @AdaptableField(name=F_BRIDGE, tooltip="0 to 10; where 0 = disconnect bridges, and 10 = link bridges together.", prefix="06")
    public float getBridge() {
        return bridge;
    }
    @AdaptableField(name=F_BRIDGE)
    public void setBridge(float bridge) {
        this.bridge = bridge;
    }
    @AdaptableField(name=B_TUNNELS, tooltip="Allow tunnels (streets below zero height).", prefix="07")
    public boolean getTunnels() {
        return tunnels;
    }
    @AdaptableField(name=B_TUNNELS)
    public void setTunnels(boolean tunnels) {
        this.tunnels = tunnels;
    }
    @AdaptableField(name=B_LOCK_NON_ZERO, tooltip="Do not change height of nodes with non-zero position.", prefix="08")
    public boolean getLockNonZero() {
        return lockNonZero;
    }
    @AdaptableField(name=B_LOCK_NON_ZERO)
    public void setLockNonZero(boolean lockNonZero) {
        this.lockNonZero = lockNonZero;
    }
    @AdaptableField(name=B_ABOVE_TERRAIN, tooltip="Treat all heights as relative above terrain (if any).", prefix="09")
    public boolean getAboveTerrain() {
        return aboveTerrain;
    }
    @AdaptableField(name=B_ABOVE_TERRAIN)
    public void setAboveTerrain(boolean aboveTerrain) {
        this.aboveTerrain = aboveTerrain;
    }

    
}
