package gis.core.data.store.file;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * A bitmap label file: "<base>.cq" holds a layer's labels, "<base><N>.cq" those of thematic query
 * N. SpatialWriter writes it. Little-endian:
 * <pre>
 *   int32    count   number of features N
 *   int32[N]         offset of feature 1..N's label from the file start; 0 when it has none
 *   labels           each as MappedBitmapWriter lays it out and LabelData reads it
 * </pre>
 */
public class FileHandle implements Closeable {
    public static final String EXTENSION = ".cq";

    private final RandomAccessFile file;
    private final ByteBuffer buffer;
    private final int count;

    public FileHandle(String basePath, int labelId) throws IOException {
        this(new File(basePath + labelId + EXTENSION));
    }

    private FileHandle(File path) throws IOException {
        file = new RandomAccessFile(path, "r");
        FileChannel channel = file.getChannel();
        buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).order(ByteOrder.LITTLE_ENDIAN);
        count = buffer.limit() < 4 ? -1 : buffer.getInt(0);
        if (count < 0 || 4 + 4L * count > buffer.limit()) {
            file.close();
            throw new StoreException("Bad header in " + path);
        }
    }

    public static FileHandle open(String basePath) throws IOException {
        return new FileHandle(new File(basePath + EXTENSION));
    }

    /**
     * @param id feature number, 1 to the count
     * @return the label from its start to the end of the file, little-endian
     */
    public ByteBuffer getBuffer(int id) throws StoreException {
        int offset = id < 1 || id > count ? 0 : buffer.getInt(4 * id);
        if (offset <= 0 || offset >= buffer.limit()) {
            throw new StoreException("No label " + id);
        }
        ByteBuffer label = buffer.duplicate();
        label.position(offset);
        return label.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
