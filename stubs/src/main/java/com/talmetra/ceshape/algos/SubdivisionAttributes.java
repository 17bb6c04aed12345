// Stands in for the host application's shape library; not part of the plug-in.
package com.talmetra.ceshape.algos;

/** Parameters of a block subdivision (lengths in metres, areas in square metres, angles in degrees). */
public class SubdivisionAttributes {
    public enum SubdivisionType { RECURSIVE, OFFSET, SKELETON, NONE }

    /** Which street decides the first edge of a lot: the widest or the longest one. */
    public enum CornerAlignment { STREET_WIDTH, STREET_LENGTH }

    private SubdivisionType method = SubdivisionType.RECURSIVE;
    public boolean SUBDIVISION_RECURSIVE = true;
    public float LOT_AREA_MAX = 1500;
    public float LOT_AREA_MIN = 500;
    public float FORCE_STREET_ACCESS = 0;
    public float IRREGULARITY = 0.3f;
    public float LOT_MIN_WIDTH = 10;
    public Subdivision.ELotElevation LOT_ELEVATION = Subdivision.ELotElevation.UNEVEN;
    public float CORNER_ANGLE_MAX = 120;
    public float CORNER_WIDTH = 0;
    public float OFFSET_WIDTH = 25;
    public int SEED = 0;
    public float SIMPLIFY = 0.25f;
    public CornerAlignment CORNER_ALIGNMENT = CornerAlignment.STREET_WIDTH;
    public float SHALLOW_LOT_FRAC = 1.5f;

    public SubdivisionType getSubdivisionMethod() {
        return method;
    }

    public void setSubdivisionMethodNoUpdate(SubdivisionType method) {
        this.method = method;
    }
}
