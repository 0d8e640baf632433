package gis.core.data.store.file;

import java.io.IOException;

/**
 * A store file holds no such record, or its data is malformed.
 */
public class StoreException extends IOException {
    public StoreException(String message) {
        super(message);
    }
}
