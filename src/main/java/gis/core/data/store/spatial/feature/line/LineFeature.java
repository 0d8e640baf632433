/*
 * Reads a LINE record into parts, using the same part layout Filter reads for layer geometry.
 */
package gis.core.data.store.spatial.feature.line;

import gis.core.data.store.file.StoreException;
import gis.core.data.store.geometry.Filter;
import gis.core.data.store.spatial.feature.Feature;

import java.nio.ByteBuffer;

/**
 * A LINE record: parts as Filter reads them.
 */
public class LineFeature extends Feature {
    /**
     * Only read sets this, and read runs from Feature's constructor, so the field must keep no
     * initializer.
     */
    public float[][] parts;

    public LineFeature(ByteBuffer buffer) throws StoreException {
        super(buffer);
    }

    @Override
    protected void read(ByteBuffer in) {
        parts = Filter.readParts(in);
    }
}
