/*
 * Checks LineLayer and FileStore over a roads store that writeRoads lays out before each test:
 * three records, of which record 2 is empty, indexed by an inner node with one leaf per corner.
 * The tests cover record reads, box queries through the index, extent, rejection of bad .ct and
 * .ci bytes, up-to-date checks against SHA-256 checksums in an Extent, and reading features from a
 * .ca label file.
 */
package com.galmelor.pointer.lib.layer;

import static com.galmelor.pointer.lib.layer.LayerFiles.*;
import static org.junit.Assert.*;

import com.galmelor.pointer.lib.project.Extent;

import gis.core.data.store.file.FileStore;
import gis.core.data.store.geometry.Filter;
import gis.core.data.store.spatial.feature.line.LineFeature;
import gis.core.geometry.BoundingBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.util.List;

public class LayerStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String base;

    /**
     * Roads: record 1 near the origin, record 2 empty, record 3 at 100..110; one leaf per side.
     */
    @Before
    public void writeRoads() throws Exception {
        // The root box 0..110 covers both leaves, and record 2 is left out of the index because it
        // has no geometry.
        byte[] index = inner(new float[]{0, 0, 110, 110},
                leaf(new float[]{0, 0, 10, 10}, 1),
                leaf(new float[]{100, 100, 110, 110}, 3));
        // Record sizes are 24, 0 and 44 bytes: one part of 2 points, nothing, and two parts of 2
        // points each.
        base = writeStore(folder.getRoot(), "roads", 1, index,
                geometry(new float[]{0, 0, 10, 10}), new byte[0], geometry(new float[]{100, 100, 110, 100}, new float[]{105, 105, 110, 110}));
    }

    private LineLayer layer(Extent extent) {
        return new LineLayer(7, database(folder.getRoot()), "roads", extent);
    }

    @Test
    public void layerReadsRecordsAndBoxQueriesThroughItsStore() {
        LineLayer layer = layer(null);
        assertEquals(3, layer.getFeatureCount());
        assertEquals(Filter.GeometryType.LINEAR, layer.dataSource.getGeometryType());

        // Only the leaf at 100..110 overlaps the box, so one buffer comes back holding the single
        // id 3.
        List<IntBuffer> hits = layer.query(new BoundingBox(104, 104, 200, 200));
        assertEquals(1, hits.size());
        assertEquals(1, hits.get(0).remaining());
        int id = hits.get(0).get(0);
        assertEquals(3, id);

        Filter feature = layer.createFeature(id);
        assertEquals(2, feature.parts.length);
        assertArrayEquals(new float[]{105, 105, 110, 110}, feature.parts[1], 0f);

        BoundingBox extent = layer.getExtent();
        assertEquals(110f, extent.maxX, 0f);
        // Record 1 is a part count, a point count and 4 floats: 4 + 4 + 16 = 24 bytes.
        assertEquals(4 + 4 + 4 * 4, layer.readRecord(1).buffer.remaining());
        layer.close();
    }

    @Test
    public void recordsOutsideTheStoreOrEmptyAreAbsent() {
        LineLayer layer = layer(null);
        // Ids 0 and 4 fall outside 1 to 3, and record 2 has zero bytes; all three read as null.
        assertNull(layer.readRecord(0));
        assertNull(layer.readRecord(2));
        assertNull(layer.readRecord(4));
        // The empty record still gives a feature, one with no parts, instead of null.
        assertEquals(0, layer.createFeature(2).parts.length);
        assertNull(new PolygonLayer(8, database(folder.getRoot()), "roads", null).createFeature(4));
    }

    @Test
    public void boxThatMissesGivesNoRecords() {
        // The box lies between the two leaves and overlaps neither.
        assertTrue(layer(null).query(new BoundingBox(20, 20, 90, 90)).isEmpty());
        // Touching an edge counts as a hit.
        assertEquals(1, layer(null).query(new BoundingBox(10, 10, 20, 20)).size());
    }

    @Test
    public void badTableHeaderOrIndexIsRefused() throws Exception {
        // A 4-byte .ci cannot hold a node, so the query throws.
        write(base + ".ci", new byte[]{1, 0, 0, 0});
        FileStore store = new FileStore(base);
        try {
            store.query(new BoundingBox(0, 0, 1, 1));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        store.close();

        // The layer refuses a table whose geometry type code is 3.
        write(base + ".ct", buffer(12).putInt(3).putInt(0).putInt(0).array());
        try {
            layer(null);
            fail("geometry type 3");
        } catch (IllegalArgumentException expected) {
        }
        // The count of 5 needs 20 bytes of offsets that the 12-byte table does not have.
        write(base + ".ct", buffer(12).putInt(1).putInt(5).putInt(0).array());
        try {
            new FileStore(base);
            fail("table shorter than its count");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void layerIsUpToDateOnlyWhileItsFilesMatchTheChecksums() throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[][] sums = new byte[3][];
        String[] extensions = {".cd", ".ci", ".ct"};
        for (int i = 0; i < 3; i++) {
            // The digests are taken in .cd, .ci, .ct order, the order the Extent's first three
            // checksums use.
            sums[i] = sha.digest(java.nio.file.Files.readAllBytes(new File(base + extensions[i]).toPath()));
        }
        // With no checksums recorded, the layer counts as up to date.
        assertTrue(layer(new Extent(null, null, null, null)).isUpToDate());
        assertTrue(layer(new Extent(sums[0], sums[1], sums[2], null)).isUpToDate());
        // Swapping the .ci and .ct digests must fail, so each checksum is matched to its own file.
        assertFalse(layer(new Extent(sums[0], sums[2], sums[1], null)).isUpToDate());
        // A fourth, label checksum set while no .ca file exists must make the layer out of date.
        assertFalse("label checksum without a label file", layer(new Extent(sums[0], sums[1], sums[2], sums[0])).isUpToDate());
    }

    @Test
    public void featuresComeFromTheLayersLabelFile() throws Exception {
        // Without a .ca file there is no label feature.
        assertNull(layer(null).getLabelFeature(1));
        byte[] record = geometry(new float[]{0, 0, 10, 10});
        // The .ca bytes follow the label file layout: type 3, count 1, a zero, offset 16 (12 + 4),
        // then the record's length and the record.
        write(base + ".ca", concat(buffer(20).putInt(3).putInt(1).putInt(0).putInt(16).putInt(record.length).array(), record));
        assertTrue(layer(null).getLabelFeature(1) instanceof LineFeature);
    }
}
