// Stands in for the host application's coordinate systems; not part of the plug-in.
package com.talmetra.coords;

import java.util.Arrays;

/** A list of WGS84 longitude/latitude pairs in degrees. */
public class LonLatList {
    private double[] data = new double[16];
    private int size;

    public void addLonLat(double lon, double lat) {
        if (2 * size + 2 > data.length) data = Arrays.copyOf(data, 2 * data.length);
        data[2 * size] = lon;
        data[2 * size + 1] = lat;
        size++;
    }

    public int size() {
        return size;
    }

    public double getLon(int i) {
        return data[2 * i];
    }

    public double getLat(int i) {
        return data[2 * i + 1];
    }
}
