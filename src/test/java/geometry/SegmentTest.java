package geometry;

import org.junit.Test;

import java.nio.FloatBuffer;

import static org.junit.Assert.assertEquals;

public class SegmentTest {
    @Test
    public void packedFormRoundTrips() {
        FloatBuffer coords = FloatBuffer.allocate(32);
        for (int i = 0; i < 32; i++) {
            coords.put(i, i);
        }
        Segment segment = new Segment(coords, 10, 24);
        assertEquals(327692, segment.getPacked());

        Segment unpacked = new Segment(coords, segment.getPacked());
        assertEquals(10, unpacked.getStartIndex());
        assertEquals(24, unpacked.getEndIndex());
        assertEquals(11f, unpacked.getY1(), 0f);
        assertEquals(24f, unpacked.getX2(), 0f);
    }
}
