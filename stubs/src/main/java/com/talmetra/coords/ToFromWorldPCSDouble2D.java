// Stands in for the host application's coordinate systems; not part of the plug-in.
package com.talmetra.coords;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Maps x/y pairs of one coordinate system into world coordinates of the scene's projected system:
 * x = easting, y = height (0), z = -northing, in metres.
 */
public class ToFromWorldPCSDouble2D {
    private final BasicCoordinateTransform transform;
    private final double toMeter;

    public ToFromWorldPCSDouble2D(CoordSys from, CoordSys pcs) {
        transform = new BasicCoordinateTransform(from.crs, pcs.crs);
        toMeter = pcs.getToMeter();
    }

    /** xy pairs in, xyz triples out. */
    public double[] toWC(double[] xy) throws ProjectionException {
        int n = xy.length / 2;
        double[] out = new double[3 * n];
        ProjCoordinate src = new ProjCoordinate(), dst = new ProjCoordinate();
        for (int i = 0; i < n; i++) {
            src.x = xy[2 * i];
            src.y = xy[2 * i + 1];
            try {
                transform.transform(src, dst);
            } catch (RuntimeException e) {
                throw new ProjectionException("Cannot project (" + src.x + ", " + src.y + ")", e);
            }
            if (Double.isNaN(dst.x) || Double.isNaN(dst.y) || Double.isInfinite(dst.x) || Double.isInfinite(dst.y))
                throw new ProjectionException("Cannot project (" + src.x + ", " + src.y + ")");
            out[3 * i] = dst.x * toMeter;
            out[3 * i + 1] = 0;
            out[3 * i + 2] = -dst.y * toMeter;
        }
        return out;
    }
}
