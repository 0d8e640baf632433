/*
 * Builds a label file that starts with a little-endian table: the feature count, then one 4-byte
 * offset slot per feature. Label blobs from a ChannelWriter are appended after that table. The
 * constructor truncates the file and writes the table with every slot 0. write records each blob's
 * start offset in memory only, so close must run to store the filled table; until then the file's
 * slots all read 0.
 */
package base.common.geo.data.storage;

import base.core.data.blob.DataStore;
import base.core.data.blob.writer.ChannelWriter;
import gis.core.data.store.file.StoreException;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Writes a bitmap label file (layout in FileHandle), one label per feature.
 */
public class SpatialWriter implements DataStore, Closeable {
    private final RandomAccessFile file;
    private final FileChannel channel;
    /**
     * Holds the count at byte 0 and feature n's offset at byte 4n.
     */
    private final ByteBuffer table;
    private final int count;

    public SpatialWriter(String path, int featureCount) throws IOException {
        count = featureCount;
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        channel = file.getChannel();
        // With 3 features the table is 16 bytes, so the first blob starts at byte 16.
        table = ByteBuffer.allocate(4 + 4 * featureCount).order(ByteOrder.LITTLE_ENDIAN);
        table.putInt(0, featureCount);
        // The whole table is written up front, so channel.size() points past it before the first
        // write.
        channel.write(table.duplicate(), 0);
    }

    /**
     * Appends feature featureNo's label (1 to the count) through the writer.
     */
    public void write(int featureNo, ChannelWriter writer, double offsetX, double offsetY) throws IOException {
        if (featureNo < 1 || featureNo > count) {
            throw new StoreException("No feature " + featureNo);
        }
        // Each blob goes at the file's current end, since ChannelWriter writes at the channel
        // position.
        long offset = channel.size();
        channel.position(offset);
        writer.writeBitmap(channel, offsetX, offsetY, this);
        // Writing a feature again stores the newer offset; the earlier blob stays in the file but
        // is no longer referenced.
        table.putInt(4 * featureNo, (int) offset);
    }

    /**
     * Writes the offset table and closes the file.
     */
    @Override
    public void close() throws IOException {
        // A duplicate is written, so the table's own position and limit stay untouched.
        channel.write(table.duplicate(), 0);
        file.close();
    }
}
