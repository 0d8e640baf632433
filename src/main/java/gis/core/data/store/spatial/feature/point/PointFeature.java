/*
 * Reads a POINT record's two little-endian floats into x and y.
 */
package gis.core.data.store.spatial.feature.point;

import gis.core.data.store.file.StoreException;
import gis.core.data.store.spatial.feature.Feature;

import java.nio.ByteBuffer;

/**
 * A POINT record: float32 x, y.
 */
public class PointFeature extends Feature {
    /**
     * Has no initializer because read fills it during Feature's constructor, and an initializer
     * would overwrite it afterwards.
     */
    public float x;
    public float y;

    public PointFeature(ByteBuffer buffer) throws StoreException {
        super(buffer);
    }

    @Override
    protected void read(ByteBuffer in) {
        x = in.getFloat();
        y = in.getFloat();
    }
}
