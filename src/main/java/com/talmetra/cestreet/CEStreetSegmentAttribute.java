/*
 * Holds the legacy per-segment street values (street width, both sidewalk widths, road type and
 * creation step) as journaled members of a deprecated attribute container built against the
 * journal's layer. copyTo moves them into the model's attribute map for one segment, replacing
 * whatever that segment had there. RoadType carries display labels, and its fromOld converts
 * single-letter names of the nested OldRoadType into current constants.
 */
package com.talmetra.cestreet;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;

import org.corebounce.caf.AdaptableField;
import org.corebounce.util.TextUtilities;

@CEContainer
@Deprecated
public class CEStreetSegmentAttribute extends CEAttribute {

    /**
     * Labels are not unique: NDEF, UNKNOWN and ROAD all read "Road", and MAJOR and HIGHWAY both
     * read "Major Edge", so the constant, not the label, identifies a type.
     */
    public enum RoadType {
        MINOR("Minor Edge"), // "R"
        MAJOR("Major Edge"), // "H"
        NDEF("Road"),
        UNKNOWN("Road"),
        ROAD("Road"),
        HIGHWAY("Major Edge");

        RoadType(String label) {
            this.label = TextUtilities.intern(label);
        }

        /**
         * Maps an old road type name to the current type, or NDEF if it is unknown.
         */
        public static RoadType fromOld(String s) {
            // Lookup is by OldRoadType constant name, so "R" gives MINOR and "S" gives UNKNOWN. A
            // current name like "MAJOR", an unknown string or null makes valueOf throw, and the
            // result is NDEF.
            try {
                return OldRoadType.valueOf(s).newType;
            } catch (Exception e) {
                return NDEF;
            }
        }

        public String getLabel() {
            return label;
        }

        private String label;
    }

    @CEMember
    @Deprecated
    @AdaptableField(name = "street width")
    private float streetWidth;

    @CEMember
    @Deprecated
    @AdaptableField(name = "left sidewalk width")
    private float sidewalkWidthL;

    @CEMember
    @Deprecated
    @AdaptableField(name = "right sidewalk width")
    private float sidewalkWidthR;

    @CEMember
    @Deprecated
    @AdaptableField(name = "Roadtype")
    private RoadType roadType = RoadType.NDEF;



    @CEMember
    @Deprecated
    private int creationStep = 0;



    public CEStreetSegmentAttribute(CEJournal jrn) {
        super(jrn.getObject(CELayer.class));
    }

    void copyTo(CEStreetSegment seg) {
        CEModel model = seg.getModel();
        // The segment's attributes are reset first, so the puts below are all it keeps; other
        // objects' attributes stay.
        model.getAttributeMap().removeNoUpdate(seg); // reset the segment's attributes
        model.getAttributeMap().put(seg, "/ce/street/streetWidth", streetWidth);
        model.getAttributeMap().put(seg, "/ce/street/sidewalkWidthLeft", sidewalkWidthL);
        model.getAttributeMap().put(seg, "/ce/street/sidewalkWidthRight", sidewalkWidthR);
        // Stores the constant name, e.g. "MAJOR", not its label "Major Edge".
        model.getAttributeMap().put(seg, "type", roadType.name());
        model.getAttributeMap().put(seg, "creationStep", creationStep);
    }

    public void copyReferences() {

    }

    public void dispose() {

    }

    @Override
    public boolean equals(Object o) {
        // Only the class and the superclass state count, so the widths, road type and step are not
        // compared; this keeps equals consistent with hashCode.
        if (o instanceof CEStreetSegmentAttribute && super.equals(o)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    enum OldRoadType {
        S(RoadType.UNKNOWN),
        C(RoadType.UNKNOWN),
        R(RoadType.MINOR),
        H(RoadType.MAJOR),
        NDEF(RoadType.NDEF);

        OldRoadType(RoadType newType) {
            this.newType = newType;
        }

        public RoadType newType;
    }

}
