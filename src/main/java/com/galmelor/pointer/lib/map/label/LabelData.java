package com.galmelor.pointer.lib.map.label;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A bitmap label as MappedBitmapWriter lays it out. Little-endian:
 * <pre>
 *   int32 L (12 + pixel bytes), int32 width, int32 height, L - 12 bytes of ARGB_8888 pixels,
 *   float32 x, y (anchor on the map), float32 offsetX, offsetY (of the bitmap's top left from
 *   the anchor, in pixels), float32 height again, float32 0
 * </pre>
 */
public class LabelData {
    public final int width;
    public final int height;
    public final ByteBuffer pixels;
    public final float x;
    public final float y;
    public final float offsetX;
    public final float offsetY;

    public LabelData(ByteBuffer buffer) {
        ByteBuffer in = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int length = in.getInt();
        width = in.getInt();
        height = in.getInt();
        ByteBuffer pixelBytes = in.slice();
        pixelBytes.limit(length - 12);
        pixels = pixelBytes;
        in.position(in.position() + length - 12);
        x = in.getFloat();
        y = in.getFloat();
        offsetX = in.getFloat();
        offsetY = in.getFloat();
    }
}
