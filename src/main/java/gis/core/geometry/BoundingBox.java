package gis.core.geometry;

import java.nio.ByteBuffer;

/**
 * Axis-aligned box: minX, minY, maxX, maxY.
 */
public class BoundingBox {
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;

    public BoundingBox() {
    }

    public BoundingBox(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Reads minX, minY, maxX, maxY from the buffer's position, in its byte order.
     */
    public BoundingBox(ByteBuffer buffer) {
        this(buffer.getFloat(), buffer.getFloat(), buffer.getFloat(), buffer.getFloat());
    }

    /**
     * @param strict when true, boxes that only touch at an edge do not intersect
     */
    public boolean intersects(BoundingBox other, boolean strict) {
        if (strict) {
            return minX < other.maxX && other.minX < maxX && minY < other.maxY && other.minY < maxY;
        }
        return minX <= other.maxX && other.minX <= maxX && minY <= other.maxY && other.minY <= maxY;
    }
}
