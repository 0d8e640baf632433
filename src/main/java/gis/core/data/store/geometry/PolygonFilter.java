/*
 * Reads a polygon record, whose parts are closed rings, through Filter.
 */
package gis.core.data.store.geometry;

import java.nio.ByteBuffer;

public class PolygonFilter extends Filter {
    public PolygonFilter(ByteBuffer buffer, int featureIndex) {
        super(buffer, featureIndex);
    }
}
