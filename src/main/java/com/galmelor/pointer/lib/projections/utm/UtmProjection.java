/*
 * Converts between geodetic latitude/longitude in degrees and UTM easting/northing in metres on
 * the ellipsoid passed to the constructor, using truncated series expansions. The constructor
 * precomputes powers of the third flattening, which only meridianArc reads. project adds terms in
 * the longitude offset from the zone's central meridian to that arc and truncates the results to
 * ints. unproject goes from northing to rectifying latitude to footpoint latitude, then corrects
 * by powers of the easting offset. It fills lazily cached eccentricity and scale-factor powers on
 * its first call.
 */
package com.galmelor.pointer.lib.projections.utm;

import core.base.geo.Ellipsoid;

/**
 * UTM projection that uses an ellipsoid instead of a spheroid as base of calculation.
 */

public class UtmProjection {
    private final Ellipsoid ellipsoid;
    /**
     * powers[i] holds the third flattening raised to i+1, so index 0 is n and index 4 is n^5.
     */
    private final double[] powers = new double[5];
    /**
     * Filled on the first unproject call with e² raised to 1..4, then reused by later calls.
     */
    private double[] inverseCoefficients = null;
    /**
     * Filled on the first unproject call with 0.9996 raised to 1..8, so index 1 is k0² and index 3
     * is k0⁴.
     */
    private double[] scaleCoefficients = null;

    public UtmProjection(Ellipsoid ellipsoid) {
        this.ellipsoid = ellipsoid;
        powers[0] = ellipsoid.thirdFlattening();
        for (int i = 1; i < powers.length; ++i) {
            powers[i] = powers[i - 1] * powers[0];
        }
    }

    /**
     * Length of the meridian arc from the equator to the given latitude in radians.
     */
    public double meridianArc(double lat) {
        // Series a·(c0·lat − c2·sin2lat + c4·sin4lat − c6·sin6lat + c8·sin8lat), whose
        // coefficients are polynomials in n up to n^5; at lat = 0 every sine is zero, so the arc
        // is 0.
        return ellipsoid.semiMajorAxis() * ((1. - powers[0] + (powers[1] - powers[2]) * 1.25 + (powers[3] - powers[4]) * 1.265625) * lat -
                (powers[0] - powers[1] + (powers[2] - powers[3]) * .875 + powers[4] * .859375) * 1.5 * Math.sin(2. * lat) +
                (powers[1] - powers[2] + (powers[3] - powers[4]) * .75) * .9375 * Math.sin(4. * lat) -
                (powers[2] - powers[3] + powers[4] * .6875) * .7291666666666666 * Math.sin(6. * lat) +
                (powers[3] - powers[4]) * .615234375 * Math.sin(8. * lat));
    }

    /**
     * Latitude and longitude are in degrees; a null zone makes the method derive the zone from the
     * point itself.
     */
    public UtmPointInt project(double geoLat, double geoLng,
                               UtmZone utmZone) {
        UtmPointInt utmPoint = new UtmPointInt();

        // Brings longitude into [-180, 180]: 190 becomes -170, and 540 stops at 180 because the
        // test is strict.
        while (geoLng > 180.) {
            geoLng -= 360.;
        }
        while (geoLng < -180.) {
            geoLng += 360.;
        }

        utmPoint.zone = utmZone == null ? new UtmZone(geoLat, geoLng) : utmZone;
        // Degrees to radians (57.29577951308232 degrees per radian).
        double radLat = geoLat / 57.29577951308232;
        double radLng = geoLng / 57.29577951308232;
        double sinRadLat = Math.sin(radLat);
        // cosPowers[k] = cos^(k+1) φ, so index 2 is cos³ φ.
        double[] cosPowers = new double[3];
        cosPowers[0] = Math.cos(radLat);
        for (int i = 1; i < cosPowers.length; ++i) {
            cosPowers[i] = cosPowers[i - 1] * cosPowers[0];
        }
        double tanPower2 = Math.pow(sinRadLat / cosPowers[0], 2.);
        double[] lngPowers = new double[4];
        // Δλ in radians from the zone's central meridian; lngPowers[k] = Δλ^(k+1), up to Δλ⁴.
        lngPowers[0] = radLng - (double) utmPoint.zone.getCentralMeridian() / 57.29577951308232;

        for (int i = 1; i < lngPowers.length; ++i) {
            lngPowers[i] = lngPowers[i - 1] * lngPowers[0];
        }
        double[] eccentrityPowers = new double[2];
        // η² = e'²·cos² φ at index 0 and η⁴ at index 1.
        eccentrityPowers[0] = ellipsoid.secondEccentricitySquared() * cosPowers[1];
        for (int i = 1; i < eccentrityPowers.length; ++i) {
            eccentrityPowers[i] = eccentrityPowers[i - 1] * eccentrityPowers[0];
        }

        // South of the equator the 10,000,000 m false northing is added; latitude 0 counts as
        // north.
        utmPoint.northing = (geoLat < 0) ? 10000000 : 0;

        // k0·N·sin φ, with N the prime-vertical radius and k0 = 0.9996.
        double ufactorN = ellipsoid.primeVerticalRadius(radLat) * sinRadLat * 0.9996;
        double ufactorE = cosPowers[0] * ufactorN;

        // Northing = k0·M + k0·N·sinφ·cosφ·Δλ²/2 + k0·N·sinφ·cos³φ·Δλ⁴/24·(5 − t² + 9η² + 4η⁴);
        // the int cast truncates toward zero, and on the central meridian only k0·M plus the false
        // northing remains.
        utmPoint.northing = (int) (utmPoint.northing + (meridianArc(radLat) * 0.9996 + ufactorE / 2. * lngPowers[1] +
                ufactorN * cosPowers[2] / 24. * (5. - tanPower2 + eccentrityPowers[0] * 9. + 4. * eccentrityPowers[1]) * lngPowers[3]));
        // Scaled radius of curvature in the prime vertical
        ufactorE = ellipsoid.primeVerticalRadius(radLat) * 0.9996;

        // Easting = 500000 + k0·N·(cosφ·Δλ + cos³φ·Δλ³/6·(1 − t² + η²)); Δλ = 0 gives exactly
        // 500000.
        utmPoint.easting = (int) (500000. + ufactorE * (cosPowers[0] * lngPowers[0] +
                cosPowers[2] / 6. * (1. - tanPower2 + eccentrityPowers[0]) * lngPowers[2]));
        return utmPoint;
    }

    /**
     * Перевод координат в широту / долготу.
     *
     * @param point  точка с координатами в UTM
     * @param result массим из двух элементов, куда сохранить широту / долготу, или {@code null}, и тогда массив создастся автоматически
     * @return заранее подготовленный массив или новый массив с широтой на позиции [0] и долготой на позиции [1]
     * @see #project
     */
    public double[] unproject(UtmPointInt point, double[] result) {
        double footprint;

        {
            // Bands after 'M' lie north of the equator; for others the false northing is removed,
            // e.g. band 'L' with northing 9,000,000 gives y = −1,000,000.
            final double y = point.northing - (point.zone.getLatitudeBand() > 'M' ? 0.0 : 1E07);
            if (inverseCoefficients == null) {
                inverseCoefficients = new double[4];
                inverseCoefficients[0] = ellipsoid.eccentricitySquared();
                for (int i = 1; i < inverseCoefficients.length; ++i) {
                    inverseCoefficients[i] = inverseCoefficients[i - 1] * inverseCoefficients[0];
                }
            }

            // Rectifying latitude μ = y / (k0·a·(1 − e²/4 − 3e⁴/64 − 5e⁶/256)).
            footprint = (y / 0.9996 / ellipsoid.semiMajorAxis()) /
                    (1.0 - inverseCoefficients[0] / 4.0 - 3.0 * inverseCoefficients[1] / 64.0 -
                            5.0 * inverseCoefficients[2] / 256.0);
        }

        final double footprint0;
        {
            double esp = Math.sqrt(1 - ellipsoid.eccentricitySquared());
            // This n is built from e² as (1 − √(1−e²))/(1 + √(1−e²)), not read from the
            // constructor's powers.
            final double n = (1 - esp) / (1 + esp);
            double[] npow = new double[4];
            npow[0] = n;
            for (int i = 1; i < npow.length; ++i) {
                npow[i] = npow[i - 1] * npow[0];
            }
            // Footpoint latitude from μ through a sine series in n^1..n^4.
            footprint0 = footprint +
                    Math.sin(2. * footprint) * (npow[0] * 3. / 2. - npow[2] * 27. / 32.) +
                    Math.sin(4. * footprint) * (npow[1] * 21. / 16. - npow[3] * 55. / 32.) +
                    Math.sin(6. * footprint) * 151. * npow[2] / 96. +
                    Math.sin(8. * footprint) * 1097. * npow[3] / 512.;
        }

        final double sinfp = Math.sin(footprint0);
        final double cosfp = Math.cos(footprint0);

        double[] tanpow = new double[3];
        final double tanfp = sinfp / cosfp;
        // tanpow[k] = tan^(2(k+1)) of the footpoint latitude.
        tanpow[0] = tanfp * tanfp;
        for (int i = 1; i < tanpow.length; ++i) {
            tanpow[i] = tanpow[i - 1] * tanpow[0];
        }
        // Meridian radius of curvature a(1−e²)/(1 − e²·sin²φ1)^1.5 at the footpoint.
        final double de = ellipsoid.semiMajorAxis() * (1 - ellipsoid.eccentricitySquared()) / Math.pow((1.0 - (ellipsoid.eccentricitySquared() * sinfp * sinfp)), 3.0 / 2.0);
        double[] coseta2powers = new double[4];
        {
            final double coseta2 = ellipsoid.secondEccentricitySquared() * cosfp * cosfp;
            coseta2powers[0] = coseta2;
        }
        for (int i = 1; i < coseta2powers.length; ++i) {
            coseta2powers[i] = coseta2powers[i - 1] * coseta2powers[0];
        }

        double[] xde = new double[8];
        // x is the easting offset from the 500000 false easting; xde[k] = x^(k+1).
        xde[0] = (point.easting - 500000.0);
        for (int i = 1; i < xde.length; ++i) {
            xde[i] = xde[i - 1] * xde[0];
        }

        if (scaleCoefficients == null) {
            scaleCoefficients = new double[8];
            scaleCoefficients[0] = 0.9996;
            for (int i = 1; i < scaleCoefficients.length; ++i) {
                scaleCoefficients[i] = scaleCoefficients[i - 1] * scaleCoefficients[0];
            }
        }

        double[] dn4 = new double[4];
        // Prime-vertical radius N at the footpoint; dn4[k] = N^(2(k+1)).
        final double dn = ellipsoid.semiMajorAxis() / Math.sqrt(1.0 - ellipsoid.eccentricitySquared() * sinfp * sinfp);
        dn4[0] = dn * dn;
        for (int i = 1; i < dn4.length; ++i) {
            dn4[i] = dn4[i - 1] * dn4[0];
        }

        // A caller can pass one array for many points to avoid allocating per call.
        if (result == null) {
            result = new double[2];
        }

        // Latitude = φ1 − tanφ1/(ρN)·(x²/(2k0²) − x⁴/(24k0⁴N²)·(5 + 3t² + η² − 4η⁴ − 9t²η²)), in
        // degrees; x = 0 yields the footpoint latitude.
        result[0] = (footprint0 + (tanfp / de / dn) *
                (-xde[1] / 2.0 / scaleCoefficients[1] + (xde[3] / 24.0 / scaleCoefficients[3] / dn4[0]) *
                        (5. + (3. * tanpow[0]) + coseta2powers[0] - coseta2powers[1] * 4. - ((tanpow[0] * 9) * coseta2powers[0]))
                )) * 57.29577951308232;
        // 6·zone − 183 is the central meridian in degrees (zone 31 gives 3); the correction is
        // (x/k0 − x³/(6k0³N²)·(1 + 2t² + η²)) / (N·cosφ1) converted to degrees.
        result[1] = 6 * point.zone.getNumber() - 183 + 57.29577951308232 / cosfp / dn *
                ((xde[0] / scaleCoefficients[0]) - xde[2] / 6.0 / dn4[0] / scaleCoefficients[2] *
                        (1. + 2. * tanpow[0] + coseta2powers[0]));
        return result;
    }
}
