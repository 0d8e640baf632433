/*
 * Pins engine rules across unrelated pieces. It covers PolygonFeature centroids, rejection of
 * missing or truncated SymbolFeature records, sign handling in TagFactory's two-int tags, and
 * Condition parsing.
 */
package gis.core;

import static org.junit.Assert.*;

import gis.core.data.store.file.StoreException;
import gis.core.data.store.spatial.feature.polygon.PolygonFeature;
import gis.core.data.store.spatial.feature.symbol.SymbolFeature;
import gis.core.util.tag.TagFactory;
import spatial.store.Query.Condition;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EngineRulesTest {

    /**
     * Writes a little-endian record: an int 1, the vertex count, then the x, y floats. It is
     * flipped so readers start at position 0.
     */
    private static ByteBuffer ring(float... xy) {
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * xy.length).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(xy.length / 2);
        for (float v : xy) {
            b.putFloat(v);
        }
        b.flip();
        return b;
    }

    @Test
    public void centroidIsTheOutlinesAreaCentre() throws StoreException {
        // An L of a 4 x 2 bar and a 2 x 2 square on its left end, clockwise.
        float[] c = new PolygonFeature(ring(0, 0, 0, 4, 2, 4, 2, 2, 4, 2, 4, 0)).getCentroid();
        // The bar (area 8, centre 1,2) and the square (area 4, centre 3,1) weight to 20/12 = 5/3
        // on each axis, while averaging the vertices would give 2, 2.
        assertEquals(5 / 3f, c[0], 1e-5f);
        assertEquals(5 / 3f, c[1], 1e-5f);
        // A collinear ring (zero area) and a ring with no vertices must both fail with
        // IllegalStateException.
        for (ByteBuffer flat : new ByteBuffer[]{ring(0, 0, 1, 1, 2, 2), ring()}) {
            try {
                new PolygonFeature(flat).getCentroid();
                fail();
            } catch (IllegalStateException expected) {
            }
        }
    }

    @Test
    public void missingOrShortRecordIsAStoreException() {
        ByteBuffer pointOnly = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(1).putFloat(2);
        pointOnly.flip();
        // null, a bare two-float point, and a ring record cut to 6 bytes (mid vertex count) must
        // all be StoreException.
        for (ByteBuffer record : new ByteBuffer[]{null, pointOnly, ring(0, 0).limit(6)}) {
            try {
                new SymbolFeature(record);
                fail();
            } catch (StoreException expected) {
            }
        }
    }

    @Test
    public void tagKeepsBothHalvesWhateverTheirSign() {
        // The project id sits in the high half and the low 32 bits still read back as -2.
        long tag = TagFactory.create(-3, -2);
        assertEquals(-3, TagFactory.toProjectId(tag));
        assertEquals(-2, (int) tag);
        // A low half of -1 must not sign-extend over the high half, or the project id would read
        // as -1.
        assertEquals(7, TagFactory.toProjectId(TagFactory.create(7, -1)));
    }

    @Test
    public void conditionParsesNamesAnyCaseElseUnknown() {
        // Leading blanks are ignored and the name matches in any case.
        assertEquals(Condition.LESO, Condition.parse(" leso"));
        // Null and unrecognised names both map to UNKNOWN instead of throwing.
        assertEquals(Condition.UNKNOWN, Condition.parse(null));
        assertEquals(Condition.UNKNOWN, Condition.parse("forest"));
    }
}
