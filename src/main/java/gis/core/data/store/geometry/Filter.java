package gis.core.data.store.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One record's geometry from a layer's data file (FileStore .cd). Little-endian:
 * <pre>
 *   int32 part count P, then per part an int32 point count n and n float32 pairs x, y
 * </pre>
 * A point record is one part of one point; a polygon's parts are closed rings.
 */
public abstract class Filter {

    public enum GeometryType {
        POINT, LINEAR, POLYGON
    }

    public final int featureIndex;
    /**
     * Per part its coordinates x0, y0, x1, y1, ...; no part when the record is absent.
     */
    public final float[][] parts;

    protected Filter(ByteBuffer buffer, int featureIndex) {
        this.featureIndex = featureIndex;
        this.parts = buffer == null ? new float[0][] : readParts(buffer);
    }

    /**
     * Reads parts from the buffer's position on, leaving the buffer as it was.
     */
    public static float[][] readParts(ByteBuffer buffer) {
        ByteBuffer in = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        float[][] parts = new float[in.getInt()][];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new float[2 * in.getInt()];
            for (int j = 0; j < parts[i].length; j++) {
                parts[i][j] = in.getFloat();
            }
        }
        return parts;
    }
}
