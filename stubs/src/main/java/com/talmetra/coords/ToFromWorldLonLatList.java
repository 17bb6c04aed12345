// Stands in for the host application's coordinate systems; not part of the plug-in.
package com.talmetra.coords;

/** Maps WGS84 lon/lat lists into world coordinates of the scene's projected system (see ToFromWorldPCSDouble2D). */
public class ToFromWorldLonLatList {
    private final ToFromWorldPCSDouble2D toWorld;

    public ToFromWorldLonLatList(CoordSys pcs) throws ProjectionException {
        toWorld = new ToFromWorldPCSDouble2D(new CoordSys("EPSG:4326"), pcs);
    }

    public double[] toWC(LonLatList lonLats) throws ProjectionException {
        double[] xy = new double[2 * lonLats.size()];
        for (int i = 0; i < lonLats.size(); i++) {
            xy[2 * i] = lonLats.getLon(i);
            xy[2 * i + 1] = lonLats.getLat(i);
        }
        return toWorld.toWC(xy);
    }
}
