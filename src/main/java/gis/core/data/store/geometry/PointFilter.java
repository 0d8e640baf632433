/*
 * Reads a point record, one part of one point, through Filter.
 */
package gis.core.data.store.geometry;

import java.nio.ByteBuffer;

public class PointFilter extends Filter {
    public PointFilter(ByteBuffer buffer, int featureIndex) {
        super(buffer, featureIndex);
    }
}
