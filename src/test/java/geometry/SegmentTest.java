/*
 * Tests Segment in two forms. One form indexes into a shared coordinate buffer and round-trips
 * through a packed int. The other is free-standing, and its intersects test treats touching and
 * collinear overlap as hits.
 */
package geometry;

import org.junit.Test;

import java.nio.FloatBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SegmentTest {
    @Test
    public void packedFormRoundTrips() {
        FloatBuffer coords = FloatBuffer.allocate(32);
        for (int i = 0; i < 32; i++) {
            // Each slot holds its own index, so any coordinate read back shows which slot was
            // read.
            coords.put(i, i);
        }
        Segment segment = new Segment(coords, 10, 24);
        // 327692 is 5 × 65536 + 12, matching the indices 10 and 24 halved into the upper and lower
        // 16 bits.
        assertEquals(327692, segment.getPacked());

        Segment unpacked = new Segment(coords, segment.getPacked());
        assertEquals(10, unpacked.getStartIndex());
        assertEquals(24, unpacked.getEndIndex());
        // Y1 comes from slot start + 1 (11) and X2 from slot end (24).
        assertEquals(11f, unpacked.getY1(), 0f);
        assertEquals(24f, unpacked.getX2(), 0f);
    }

    @Test
    public void intersectsCountsCrossingTouchingAndOverlap() {
        Segment diagonal = new Segment(0f, 0f, 4f, 4f);
        assertTrue(diagonal.intersects(new Segment(0f, 4f, 4f, 0f)));
        // Touching only at the shared endpoint (4,4) counts as an intersection.
        assertTrue(diagonal.intersects(new Segment(4f, 4f, 6f, 0f)));
        // Collinear segments overlapping from (2,2) to (4,4) intersect.
        assertTrue(diagonal.intersects(new Segment(2f, 2f, 6f, 6f)));
        // Collinear with a gap, parallel and offset, or passing beside: none of these intersect.
        assertFalse(diagonal.intersects(new Segment(5f, 5f, 6f, 6f)));
        assertFalse(diagonal.intersects(new Segment(1f, 0f, 5f, 4f)));
        assertFalse(diagonal.intersects(new Segment(3f, 0f, 9f, 1f)));
    }
}
