/*
 * Reads a linear record's parts through Filter and adds nothing of its own.
 */
package gis.core.data.store.geometry;

import java.nio.ByteBuffer;

public class LinearFilter extends Filter {
    public LinearFilter(ByteBuffer buffer, int featureIndex) {
        super(buffer, featureIndex);
    }
}
