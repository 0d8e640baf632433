package core.base.geo;

/**
 * Reference ellipsoid given by its semi-major axis and flattening.
 */
public class Ellipsoid {
    public static final Ellipsoid WGS84 = new Ellipsoid(6378137.0, 1.0 / 298.257223563);

    private final double semiMajorAxis;
    private final double flattening;

    public Ellipsoid(double semiMajorAxis, double flattening) {
        this.semiMajorAxis = semiMajorAxis;
        this.flattening = flattening;
    }

    public double semiMajorAxis() {
        return semiMajorAxis;
    }

    /**
     * n = f / (2 − f)
     */
    public double thirdFlattening() {
        return flattening / (2.0 - flattening);
    }

    /**
     * e² = f (2 − f)
     */
    public double eccentricitySquared() {
        return flattening * (2.0 - flattening);
    }

    /**
     * e'² = e² / (1 − e²)
     */
    public double secondEccentricitySquared() {
        double e2 = eccentricitySquared();
        return e2 / (1.0 - e2);
    }

    /**
     * Radius of curvature in the prime vertical at a latitude in radians.
     */
    public double primeVerticalRadius(double latRad) {
        double sin = Math.sin(latRad);
        return semiMajorAxis / Math.sqrt(1.0 - eccentricitySquared() * sin * sin);
    }
}
