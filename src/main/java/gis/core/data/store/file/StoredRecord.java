package gis.core.data.store.file;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One record of a layer's FileStore; the store stays open until close.
 */
public class StoredRecord implements Closeable {
    private final FileStore store;
    public final ByteBuffer buffer;

    private StoredRecord(FileStore store, ByteBuffer buffer) {
        this.store = store;
        this.buffer = buffer;
    }

    /**
     * @throws IllegalArgumentException when the store can not be opened or has no such record
     */
    public static StoredRecord read(String basePath, int recordNo) throws IOException {
        FileStore store = new FileStore(basePath);
        ByteBuffer buffer = store.readBuffer(recordNo);
        if (buffer == null) {
            store.close();
            throw new IllegalArgumentException("No record " + recordNo + " in " + basePath);
        }
        return new StoredRecord(store, buffer);
    }

    @Override
    public void close() throws IOException {
        store.close();
    }
}
