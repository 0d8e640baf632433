/*
 * Checks UtmProjection on the WGS84 ellipsoid by projecting known latitude and longitude pairs in
 * both hemispheres, unprojecting the results and comparing within stated tolerances. It also
 * checks that a zone's central meridian maps to the 500000 false easting, and that UtmZone rejects
 * malformed zone text.
 */
package com.galmelor.pointer.lib.projections.utm;

import core.base.geo.Ellipsoid;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class UtmProjectionTest {
    private final UtmProjection projection = new UtmProjection(Ellipsoid.WGS84);

    @Test
    public void projectsAndUnprojectsInTheNorth() {
        // A null zone lets project pick the zone from the position, here 34T. Easting and northing
        // are checked to within 1000 m.
        UtmPointInt point = projection.project(42.6977, 23.3219, null);
        assertEquals("34T", point.zone.toString());
        assertEquals(691_000, point.easting, 1_000);
        assertEquals(4_729_000, point.northing, 1_000);

        double[] latLng = projection.unproject(point, null);
        assertEquals(42.6977, latLng[0], 1e-4);
        assertEquals(23.3219, latLng[1], 1e-4);

        // A longitude a whole turn further round is the same place.
        assertEquals(point.easting, projection.project(42.6977, 23.3219 - 360, null).easting);
        // 23.3219 + 180 = 203.3219, which wraps to −156.6781. Then (−156.6781 + 180) / 6 = 3.89,
        // floor 3, gives zone 4. The band stays T because the latitude does not change.
        assertEquals("4T", projection.project(42.6977, 23.3219 + 180, null).zone.toString());
    }

    @Test
    public void unprojectedLatitudeMatchesTheStandardInverseSeries() {
        // The demo's reference point; 42.7172448041 N by Krueger's inverse series to the fourth
        // power of the third flattening.
        UtmPointInt point = new UtmPointInt();
        point.zone = new UtmZone("35T");
        point.easting = 352_000;
        point.northing = 4_731_000;
        // A tolerance of 1e-8 degrees is about a millimetre of latitude.
        assertEquals(42.71724480413276, projection.unproject(point, null)[0], 1e-8);
    }

    @Test
    public void southernPointsKeepTheFalseNorthing() {
        UtmPointInt point = projection.project(-33.8688, 151.2093, null);
        assertEquals("56H", point.zone.toString());
        // A northing above 6.2 million for a southern latitude shows the 10000000 m false northing
        // added south of the equator. The tolerance is 5 m.
        assertEquals(6_250_948, point.northing, 5);
        assertEquals(334_369, point.easting, 5);

        // A preallocated array can be passed instead of null; the test reads the returned array.
        double[] latLng = projection.unproject(point, new double[2]);
        assertEquals(-33.8688, latLng[0], 1e-4);
        assertEquals(151.2093, latLng[1], 1e-4);
    }

    @Test
    public void centralMeridianHasFalseEasting() {
        UtmZone zone = new UtmZone("35T");
        // Passing the zone fixes it rather than deriving it. Zone 35's central meridian is 35 × 6
        // − 183 = 27 degrees, which maps to easting 500000.
        UtmPointInt point = projection.project(43.0, zone.getCentralMeridian(), zone);
        assertEquals(500_000, point.easting);
        assertEquals(27, zone.getCentralMeridian());
    }

    @Test
    public void zoneTextMustBeNumberAndBand() {
        // Rejected in turn: a band letter before the number, zone number 61 beyond the 1 to 60
        // range, and a missing band letter.
        assertThrows(IllegalArgumentException.class, () -> new UtmZone("T35"));
        assertThrows(IllegalArgumentException.class, () -> new UtmZone("61T"));
        assertThrows(IllegalArgumentException.class, () -> new UtmZone("35"));
    }
}
