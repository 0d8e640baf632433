/*
 * Exercises Polygon.getArea on rings built from raw x, y pairs through the builder. It covers both
 * windings, a scale factor, open rings and rings with too few vertices, plus get on an empty
 * polygon.
 */
package geo.core.geometry.shape;

import base.core.geometry.Point;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PolygonTest {
    /**
     * Adds one anonymous Point per x, y pair after build. An odd number of values would overrun
     * xy[i + 1].
     */
    private static Polygon polygon(float scale, boolean closed, float... xy) {
        Polygon polygon = new Polygon.Builder(scale).setClosed(closed).build();
        for (int i = 0; i < xy.length; i += 2) {
            final float x = xy[i], y = xy[i + 1];
            polygon.add(new Point() {
                public float getX() { return x; }
                public float getY() { return y; }
            });
        }
        return polygon;
    }

    @Test
    public void areaOfClosedRingInSquareMetresEitherWinding() {
        assertEquals(12.0, polygon(1f, true, 0, 0, 4, 0, 4, 3, 0, 3).getArea(), 1e-9);
        // The same 4 × 3 rectangle wound the other way also gives 12, so the area is unsigned.
        assertEquals(12.0, polygon(1f, true, 0, 3, 4, 3, 4, 0, 0, 0).getArea(), 1e-9);
        // Scale 2 gives 12 × 2² = 48, so scale acts on each coordinate, not on the area.
        assertEquals(48.0, polygon(2f, true, 0, 0, 4, 0, 4, 3, 0, 3).getArea(), 1e-9);
        assertEquals(6.0, polygon(1f, true, 0, 0, 4, 0, 4, 3).getArea(), 1e-9);
    }

    @Test
    public void openRingOrTooFewVerticesHaveNoArea() {
        // An open ring has area 0 even with the rectangle's four vertices.
        assertEquals(0.0, polygon(1f, false, 0, 0, 4, 0, 4, 3, 0, 3).getArea(), 0);
        assertEquals(0.0, polygon(1f, true, 0, 0, 4, 3).getArea(), 0);
        // Indexing an empty polygon yields null rather than throwing.
        assertNull(polygon(1f, true).get(0));
    }
}
