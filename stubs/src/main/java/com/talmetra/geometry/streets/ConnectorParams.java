// Stands in for the host application's street geometry engine; not part of the plug-in.
package com.talmetra.geometry.streets;

import com.talmetra.geometry.streets.transitions.ITransition;

/** Input of a connector: the transitions at both ends, connection indices and texture mapping. */
public class ConnectorParams {
    public enum StreetMode { UVS_01, OFFSET_CUBIC_ONLY }

    public static class EntryParams {
        public boolean hasBeenGenerated;
        public ITransition transition;
        public int connection = -1;
    }

    /** u range (start, end) along the segment of the parts 0 street, 1 left and 2 right sidewalk. */
    public static class GeomParams {
        final float[] u0 = { 0, 0, 0 };
        final float[] u1 = { 1, 1, 1 };

        public void remapU(int part, float start, float end) {
            u0[part] = start;
            u1[part] = end;
        }
    }

    public final EntryParams entry = new EntryParams();
    public final EntryParams exit = new EntryParams();
    public final GeomParams geom = new GeomParams();
    float precision;
    int numLanes = 1;
    StreetMode mode = StreetMode.UVS_01;

    public void set(float precision, int numLanes, StreetMode mode) {
        this.precision = precision;
        this.numLanes = numLanes;
        this.mode = mode;
    }

    public EntryParams getEntry(boolean atNode0) {
        return atNode0 ? entry : exit;
    }
}
