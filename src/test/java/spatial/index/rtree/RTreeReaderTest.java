/*
 * Builds a small serialized R-tree by hand and queries it through RTreeReader. getFeatures returns
 * one IntBuffer of ids per touched leaf, or null when a node's type, length or id count does not
 * fit the data.
 */
package spatial.index.rtree;

import gis.core.geometry.BoundingBox;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RTreeReaderTest {
    /**
     * A root (type 1) holding two leaves (type 0): ids 1, 2 within (0,0)-(10,10) and id 3 within (20,20)-(30,30).
     */
    private static ByteBuffer tree() {
        // Each node header is 25 bytes (length, four floats, type byte, count). The leaves add 4
        // bytes per id: 25 + 8 = 33 and 25 + 4 = 29.
        ByteBuffer buffer = ByteBuffer.allocate(25 + 33 + 29).order(ByteOrder.LITTLE_ENDIAN);
        // The root's length 87 spans itself and both leaves, and its count 2 is the number of
        // children.
        node(buffer, 87, 0, 0, 30, 30, 1, 2);
        node(buffer, 33, 0, 0, 10, 10, 0, 2);
        buffer.putInt(1).putInt(2);
        node(buffer, 29, 20, 20, 30, 30, 0, 1);
        buffer.putInt(3);
        buffer.flip();
        return buffer;
    }

    /**
     * Header layout: byte length of the node, its box, a type byte at offset 20, and the child or
     * id count at offset 21.
     */
    private static void node(ByteBuffer buffer, int length, float minX, float minY, float maxX, float maxY, int type, int count) {
        buffer.putInt(length).putFloat(minX).putFloat(minY).putFloat(maxX).putFloat(maxY).put((byte) type).putInt(count);
    }

    private static int[] ids(IntBuffer buffer) {
        int[] ids = new int[buffer.remaining()];
        buffer.get(ids);
        return ids;
    }

    @Test
    public void boxQueryGivesTheLeavesItTouches() {
        RTreeReader reader = new RTreeReader(tree());

        // The box 5..25 overlaps both leaves, and the results come back in stored order.
        List<IntBuffer> both = reader.getFeatures(new BoundingBox(5, 5, 25, 25));
        assertEquals(2, both.size());
        assertArrayEquals(new int[]{1, 2}, ids(both.get(0)));
        assertArrayEquals(new int[]{3}, ids(both.get(1)));

        // This box lies inside the second leaf only.
        List<IntBuffer> second = reader.getFeatures(new BoundingBox(21, 21, 22, 22));
        assertEquals(1, second.size());
        assertArrayEquals(new int[]{3}, ids(second.get(0)));

        // The overall extent is the root's box.
        BoundingBox extent = reader.getBoundingBox();
        assertEquals(30f, extent.maxX, 0f);
    }

    @Test
    public void boxOutsideGivesNone() {
        assertEquals(0, new RTreeReader(tree()).getFeatures(new BoundingBox(40, 40, 50, 50)).size());
        // 12..18 falls inside the root's box but between the leaves, so no leaf is returned.
        assertEquals(0, new RTreeReader(tree()).getFeatures(new BoundingBox(12, 12, 18, 18)).size());
    }

    @Test
    public void malformedDataGivesNull() {
        ByteBuffer wrongType = tree();
        // Byte 20 is the root's type, and 7 is neither leaf nor inner node.
        wrongType.put(20, (byte) 7);
        assertNull(new RTreeReader(wrongType).getFeatures(new BoundingBox(0, 0, 1, 1)));

        ByteBuffer tooLong = tree();
        // A root length of 1000 runs past the 87-byte buffer.
        tooLong.putInt(0, 1000);
        assertNull(new RTreeReader(tooLong).getFeatures(new BoundingBox(0, 0, 1, 1)));

        ByteBuffer tooManyIds = tree();
        // 25 + 21 is the first leaf's count, and 100 ids would need far more bytes than the leaf
        // holds.
        tooManyIds.putInt(25 + 21, 100);
        assertNull(new RTreeReader(tooManyIds).getFeatures(new BoundingBox(0, 0, 1, 1)));
    }
}
