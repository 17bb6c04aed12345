// Stands in for the host application's coordinate systems; not part of the plug-in.
package com.talmetra.coords;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * A coordinate system, handed on to proj4j; given by proj4 parameters ("+proj=...") or by name
 * ("EPSG:4326" and the WGS84 UTM zones EPSG:326zz/327zz are built from their definition, other names
 * need proj4j's EPSG table on the classpath).
 */
public class CoordSys {
    static final CRSFactory FACTORY = new CRSFactory();
    final CoordinateReferenceSystem crs;

    public CoordSys(String spec) throws ProjectionException {
        try {
            String params = spec.trim().startsWith("+") ? spec.trim() : wgs84Definition(spec.trim());
            crs = params != null ? FACTORY.createFromParameters(spec.trim(), params) : FACTORY.createFromName(spec.trim());
        } catch (RuntimeException e) {
            throw new ProjectionException("Unknown coordinate system: " + spec, e);
        }
    }

    private static String wgs84Definition(String name) {
        String n = name.toUpperCase();
        if (!n.startsWith("EPSG:")) return null;
        int code;
        try {
            code = Integer.parseInt(n.substring(5));
        } catch (NumberFormatException e) {
            return null;
        }
        if (code == 4326) return "+proj=longlat +datum=WGS84 +no_defs";
        if (code > 32600 && code <= 32660) return "+proj=utm +zone=" + (code - 32600) + " +datum=WGS84 +units=m +no_defs";
        if (code > 32700 && code <= 32760) return "+proj=utm +zone=" + (code - 32700) + " +south +datum=WGS84 +units=m +no_defs";
        return null;
    }

    /** True for a projected system, false for a geographic (lon/lat) one. */
    public boolean isPCS() {
        return !Boolean.TRUE.equals(crs.isGeographic());
    }

    /** Metres per unit of this system (1 for geographic systems, whose heights are in metres). */
    public double getToMeter() {
        if (!isPCS()) return 1;
        double f = crs.getProjection().getFromMetres();
        return f > 0 ? 1 / f : 1;
    }

    @Override
    public String toString() {
        return crs.getName();
    }
}
