package com.galmelor.pointer.lib.projections.utm;

/**
 * A UTM position in whole metres.
 */
public class UtmPointInt {
    public UtmZone zone;
    public int easting;
    public int northing;

    @Override
    public String toString() {
        return zone + " " + easting + " " + northing;
    }
}
