/*
 * Checks IndexType.fromCode: 1 is RTREE and 2 is QTREE. Any other code, negative or past the last,
 * falls back to NONE without throwing.
 */
package spatial.index;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class IndexTypeTest {
    @Test
    public void unknownIndexCodesAreNone() {
        assertEquals(IndexType.RTREE, IndexType.fromCode(1));
        assertEquals(IndexType.QTREE, IndexType.fromCode(2));
        assertEquals(IndexType.NONE, IndexType.fromCode(-1));
        assertEquals(IndexType.NONE, IndexType.fromCode(3));
    }
}
