package gis.core.data.store.file;

import gis.core.data.store.geometry.Filter;
import gis.core.geometry.BoundingBox;
import spatial.index.rtree.RTreeReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * A layer's records and their R-tree, at a base path "<folder>/<name>/<name>". Little-endian:
 * <pre>
 * &lt;base&gt;.ct  int32 geometry type (Filter.GeometryType ordinal: 0 POINT, 1 LINEAR, 2 POLYGON),
 *            int32 record count N, then N + 1 int32 offsets into .cd: record i (1 to N) is the
 *            bytes from offset i-1 to offset i, absent when that is empty
 * &lt;base&gt;.cd  the records one after another, each one geometry as Filter reads it
 * &lt;base&gt;.ci  the R-tree over the records, root node at offset 0, nodes as RTreeReader reads
 *            them; leaf entries are record numbers
 * </pre>
 */
public class FileStore implements Closeable {
    private final String path;
    private final RandomAccessFile[] files = new RandomAccessFile[3];
    private final Filter.GeometryType geometryType;
    private final int count;
    private final ByteBuffer table;
    private final ByteBuffer data;
    private final RTreeReader index;

    /**
     * @throws IllegalArgumentException when a file is missing or the table's header is bad
     */
    public FileStore(String basePath) {
        this.path = basePath;
        try {
            table = map(0, ".ct");
            data = map(1, ".cd");
            index = new RTreeReader(map(2, ".ci"));
            int code = table.limit() < 8 ? -1 : table.getInt(0);
            count = table.limit() < 8 ? -1 : table.getInt(4);
            if (code < 0 || code >= Filter.GeometryType.values().length || count < 0
                    || 8 + 4L * (count + 1) > table.limit()) {
                throw new StoreException("Bad header in " + basePath + ".ct");
            }
            geometryType = Filter.GeometryType.values()[code];
        } catch (IOException e) {
            try {
                close();
            } catch (IOException ignored) {
            }
            throw new IllegalArgumentException(e);
        }
    }

    private ByteBuffer map(int slot, String extension) throws IOException {
        files[slot] = new RandomAccessFile(path + extension, "r");
        FileChannel channel = files[slot].getChannel();
        return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).order(ByteOrder.LITTLE_ENDIAN);
    }

    public String getPath() {
        return path;
    }

    public int getCount() {
        return count;
    }

    public Filter.GeometryType getGeometryType() {
        return geometryType;
    }

    /**
     * @param recordNo 1 to the record count
     * @return the record's bytes, little-endian, or null when there is no such record
     */
    public ByteBuffer readBuffer(int recordNo) {
        if (recordNo < 1 || recordNo > count) {
            return null;
        }
        int start = table.getInt(4 + 4 * recordNo);
        int end = table.getInt(8 + 4 * recordNo);
        if (start >= end) {
            return null;
        }
        ByteBuffer record = data.duplicate();
        record.position(start);
        record.limit(end);
        return record.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The record numbers of the leaves whose bounds touch the box.
     *
     * @throws IllegalArgumentException when the index is malformed
     */
    public List<IntBuffer> query(BoundingBox box) {
        List<IntBuffer> features = index.getFeatures(box);
        if (features == null) {
            throw new IllegalArgumentException("Malformed index " + path + ".ci");
        }
        return features;
    }

    public BoundingBox getExtent() {
        return index.getBoundingBox();
    }

    @Override
    public void close() throws IOException {
        for (RandomAccessFile file : files) {
            if (file != null) {
                file.close();
            }
        }
    }
}
