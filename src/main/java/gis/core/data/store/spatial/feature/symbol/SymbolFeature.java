package gis.core.data.store.spatial.feature.symbol;

import gis.core.data.store.file.StoreException;
import gis.core.data.store.spatial.feature.point.PointFeature;

import java.nio.ByteBuffer;

/**
 * A SYMBOL record: a point's float32 x, y, then int32 symbol id.
 */
public class SymbolFeature extends PointFeature {
    public int symbol;

    public SymbolFeature(ByteBuffer buffer) throws StoreException {
        super(buffer);
    }

    @Override
    protected void read(ByteBuffer in) {
        super.read(in);
        symbol = in.getInt();
    }
}
