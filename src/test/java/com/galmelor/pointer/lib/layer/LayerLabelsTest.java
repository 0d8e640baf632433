/*
 * Checks the bitmap labels of a polygon layer. Before each test, writeParcels writes a store of
 * three identical squares. label produces a label record's bytes through a ChannelWriter, and the
 * layer's label writer stores such records. The tests then check that a freshly built layer reads
 * them back as LabelData, that unwritten and out-of-range features give null, and that the label
 * ids come from the names of query files.
 */
package com.galmelor.pointer.lib.layer;

import static com.galmelor.pointer.lib.layer.LayerFiles.*;
import static org.junit.Assert.*;

import base.common.geo.data.storage.SpatialWriter;
import base.core.data.blob.writer.ChannelWriter;
import com.galmelor.pointer.lib.map.label.LabelData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class LayerLabelsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PolygonLayer layer() {
        // Each call builds a new layer over the same folder, so reading after close sees only what
        // reached the files.
        return new PolygonLayer(6, database(folder.getRoot()), "parcels", null);
    }

    @Before
    public void writeParcels() throws IOException {
        float[] square = {0, 0, 4, 0, 4, 4, 0, 4};
        // One leaf holding ids 1 to 3, with the squares' box around them.
        writeStore(folder.getRoot(), "parcels", 2, leaf(new float[]{0, 0, 4, 4}, 1, 2, 3),
                geometry(square), geometry(square), geometry(square));
    }

    /**
     * A 2 x 1 bitmap label at (x, y), laid out as MappedBitmapWriter does.
     */
    private static ChannelWriter label(final float x, final float y) {
        // The record is a 12-byte header (its 20-byte header-and-pixels size, width 2, height 1),
        // 8 bytes of two ARGB pixels, then six floats: x, y, offset -1, -3, and 1, 0. That is 44
        // bytes in all.
        return (channel, minX, minY, store) -> {
            ByteBuffer b = buffer(12 + 8 + 24).putInt(12 + 8).putInt(2).putInt(1)
                    .putInt(0xFF0000FF).putInt(0xFF00FF00)
                    .putFloat(x).putFloat(y).putFloat(-1).putFloat(-3).putFloat(1).putFloat(0);
            // flip sets the limit to the 44 bytes written and the position back to 0, so
            // channel.write sends the record instead of nothing.
            b.flip();
            channel.write(b);
        };
    }

    @Test
    public void labelWriterRecordsAreReadBackAsLabelData() throws IOException {
        // The writer is made for 3 features; features are written out of order, 3 before 1, to
        // show that records land by feature id.
        SpatialWriter writer = layer().createLabelWriter(3);
        writer.write(3, label(5, 6), 0, 0);
        writer.write(1, label(7, 8), 0, 0);
        writer.close();

        PolygonLayer layer = layer();
        LabelData data = layer.readLabel(3);
        assertEquals(2, data.width);
        assertEquals(1, data.height);
        // Two 4-byte pixels leave 8 bytes remaining in the pixel buffer.
        assertEquals(8, data.pixels.remaining());
        assertEquals(5f, data.x, 0f);
        assertEquals(6f, data.y, 0f);
        assertEquals(-1f, data.offsetX, 0f);
        assertEquals(-3f, data.offsetY, 0f);
        assertEquals(7f, layer.readLabel(1).x, 0f);
    }

    @Test
    public void featuresWithoutLabelOrOutsideTheFileHaveNone() throws IOException {
        SpatialWriter writer = layer().createLabelWriter(2);
        writer.write(1, label(5, 6), 0, 0);
        try {
            // Feature 3 is past the writer's count of 2, so writing it throws.
            writer.write(3, label(5, 6), 0, 0);
            fail();
        } catch (IOException expected) {
        }
        writer.close();

        PolygonLayer layer = layer();
        // Feature 2 is in range but was never written, which gives null, the same as ids 0 and 3
        // outside the range.
        assertNull(layer.readLabel(2));
        assertNull(layer.readLabel(0));
        assertNull(layer.readLabel(3));
        assertNull("query 4 has no file", layer.openBitmapLabels(4));
    }

    @Test
    public void labelIdsAreTheNumbersOfTheLayersQueryFiles() throws IOException {
        assertNull(layer().getLabelIds());
        File dir = new File(folder.getRoot(), "parcels");
        // Only names made of the layer name, digits and ".cq" count. A missing number, a letter
        // before the digits, another layer's name or the ".cqx" extension are all skipped, which
        // leaves 12 and 3.
        for (String name : new String[]{"parcels12.cq", "parcels3.cq", "parcels.cq", "parcelsA5.cq", "roads4.cq", "parcels7.cqx"}) {
            write(new File(dir, name).getPath(), new byte[4]);
        }
        int[] ids = layer().getLabelIds();
        // No order is promised, so the ids are sorted before comparing.
        Arrays.sort(ids);
        assertArrayEquals(new int[]{3, 12}, ids);
    }
}
