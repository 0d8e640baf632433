/*
 * Holds a UTM zone, either worked out from a latitude and longitude or parsed from text such as
 * "35T".
 */
package com.galmelor.pointer.lib.projections.utm;

/**
 * A UTM zone: its number (1-60) and latitude band letter, written as "35T".
 */
public class UtmZone {
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

    private final int number;
    private final char latitudeBand;

    public UtmZone(double lat, double lng) {
        // For example, lng 23.3 gives floor(203.3/6)+1 = 34. Lng 180 gives 61, which is clamped to
        // 60.
        number = Math.min(60, (int) Math.floor((lng + 180.0) / 6.0) + 1);
        int band = (int) Math.floor((lat + 80.0) / 8.0);
        // Latitudes outside the bands are clamped: lat 84 gives band 20, which becomes X, and lat
        // -85 becomes C.
        latitudeBand = BANDS.charAt(Math.max(0, Math.min(BANDS.length() - 1, band)));
    }

    /**
     * @throws IllegalArgumentException when the text is not a zone number and band letter
     */
    public UtmZone(String zone) {
        // Text is trimmed and upper-cased, so " 35t" is accepted.
        String text = zone == null ? "" : zone.trim().toUpperCase();
        if (text.length() < 2 || BANDS.indexOf(text.charAt(text.length() - 1)) < 0) {
            throw new IllegalArgumentException("Invalid UTM zone: " + zone);
        }
        try {
            number = Integer.parseInt(text.substring(0, text.length() - 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid UTM zone: " + zone);
        }
        if (number < 1 || number > 60) {
            throw new IllegalArgumentException("Invalid UTM zone: " + zone);
        }
        latitudeBand = text.charAt(text.length() - 1);
    }

    public int getNumber() {
        return number;
    }

    public char getLatitudeBand() {
        return latitudeBand;
    }

    /**
     * Central meridian in degrees.
     */
    public int getCentralMeridian() {
        // For example, zone 35 gives 210-183 = 27 degrees east.
        return 6 * number - 183;
    }

    @Override
    public String toString() {
        return String.valueOf(number) + latitudeBand;
    }
}
