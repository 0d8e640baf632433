package gis.core.data.store.spatial.feature;

import gis.core.data.store.file.StoreException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One record of a layer's label file, read by its subclass's read.
 */
public abstract class Feature {

    /**
     * @throws StoreException when there is no record or it is shorter than its layout
     */
    protected Feature(ByteBuffer buffer) throws StoreException {
        if (buffer == null) {
            throw new StoreException("No record");
        }
        try {
            read(buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN));
        } catch (BufferUnderflowException | NegativeArraySizeException e) {
            throw new StoreException("Short record");
        }
    }

    /**
     * Runs from the constructor: subclass fields set here must have no initializers.
     */
    protected abstract void read(ByteBuffer in);
}
