package gis.core.data.store.file;

import com.galmelor.pointer.lib.map.layer.label.text.LabelRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * A typed record file: a layer's label file "<base>.ca". Little-endian:
 * <pre>
 *   int32    type    Type ordinal: 0 UNKNOWN, 1 TEXTDATA, 2 TEXTLABEL, 3 LINE, 4 CONTOUR, 5 POINT, 6 SYMBOL
 *   int32    count   number of records N
 *   int32    flags
 *   int32[N]         offset of record 1..N from the file start; 0 for a record not written
 *   records          each an int32 length L and L bytes, laid out as its type's reader says
 *                    (LabelReader, TextLabelFeature, LineFeature, PolygonFeature, PointFeature,
 *                    SymbolFeature)
 * </pre>
 */
public class FileTypeKind {

    public enum Type {
        UNKNOWN, TEXTDATA, TEXTLABEL, LINE, CONTOUR, POINT, SYMBOL
    }

    public static final String EXTENSION = ".ca";
    private static final int HEADER_SIZE = 12;

    protected Type type;
    protected String path;
    protected int count;
    protected int flags;
    protected RandomAccessFile randomAccessFile;
    protected FileChannel channel;
    private ByteBuffer buffer;

    /**
     * Names the file at path without touching it. A type other than UNKNOWN describes a new file
     * of count records, made by the first writeRecord (or by close when none is written).
     */
    public FileTypeKind(String path, int recordCount, Type type, int flags) {
        this.path = path;
        this.count = recordCount;
        this.type = type;
        this.flags = flags;
    }

    public static boolean exists(String basePath) {
        return new File(basePath + EXTENSION).isFile();
    }

    public static FileTypeKind open(String basePath) throws IOException {
        FileTypeKind file = new FileTypeKind(basePath + EXTENSION, 0, Type.UNKNOWN, 0);
        file.openFile();
        return file;
    }

    /**
     * Opens the file at path for reading: maps it and reads its header.
     */
    protected void openFile() throws IOException {
        randomAccessFile = new RandomAccessFile(path, "r");
        channel = randomAccessFile.getChannel();
        try {
            mapFile();
            readHeader();
        } catch (IOException e) {
            randomAccessFile.close();
            throw e;
        }
    }

    protected void mapFile() throws IOException {
        buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).order(ByteOrder.LITTLE_ENDIAN);
    }

    protected void readHeader() throws StoreException {
        if (buffer.limit() < HEADER_SIZE) {
            throw new StoreException("No header in " + path);
        }
        int code = buffer.getInt(0);
        int records = buffer.getInt(4);
        if (code < 0 || code >= Type.values().length || records < 0
                || HEADER_SIZE + 4L * records > buffer.limit()) {
            throw new StoreException("Bad header in " + path);
        }
        type = Type.values()[code];
        count = records;
        flags = buffer.getInt(8);
    }

    public Type getType() {
        return type;
    }

    /**
     * @param recordNo 1 to the record count
     * @return the record's bytes, little-endian
     */
    public ByteBuffer readBuffer(int recordNo) throws StoreException {
        if (buffer == null || recordNo < 1 || recordNo > count) {
            throw new StoreException("No record " + recordNo + " in " + path);
        }
        int offset = buffer.getInt(HEADER_SIZE + 4 * (recordNo - 1));
        if (offset < HEADER_SIZE || offset > buffer.limit() - 4) {
            throw new StoreException("No record " + recordNo + " in " + path);
        }
        int length = buffer.getInt(offset);
        if (length < 0 || length > buffer.limit() - offset - 4) {
            throw new StoreException("Bad record " + recordNo + " in " + path);
        }
        ByteBuffer record = buffer.duplicate();
        record.position(offset + 4);
        record.limit(offset + 4 + length);
        return record.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Appends the record and points its table entry at it.
     */
    public void writeRecord(int recordNo, LabelRecord record) throws IOException {
        if (recordNo < 1 || recordNo > count) {
            throw new StoreException("No record " + recordNo + " in " + path);
        }
        if (randomAccessFile == null) {
            create();
        }
        ByteBuffer data = record.toBuffer();
        long offset = channel.size();
        channel.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, data.remaining()), offset);
        channel.write(data, offset + 4);
        channel.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, (int) offset), HEADER_SIZE + 4L * (recordNo - 1));
    }

    private void create() throws IOException {
        randomAccessFile = new RandomAccessFile(path, "rw");
        randomAccessFile.setLength(0);
        channel = randomAccessFile.getChannel();
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE + 4 * count).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0, type.ordinal()).putInt(4, count).putInt(8, flags);
        channel.write(header, 0);
    }

    public void close() throws IOException {
        if (randomAccessFile == null && type != Type.UNKNOWN) {
            create();
        }
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }
    }
}
