/*
 * Appends one label bitmap record to a file channel by memory-mapping a region at the channel's
 * position. The record has a little-endian header of three ints (length, width, height), then the
 * raw pixels, then six floats: the origin, the x offset for alignment, the y offset from the
 * baseline, the height and a zero. The channel position is then moved past the record.
 */
package com.galmelor.pointer.lib.services;

import android.graphics.Bitmap;

import com.galmelor.pointer.lib.labeltemplate.LabelTemplate;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import base.core.data.blob.DataStore;
import base.core.data.blob.writer.ChannelWriter;

class MappedBitmapWriter implements ChannelWriter {
    final GenerateLabelsService service;
    final Bitmap bitmap;
    final float[] origin;
    final LabelTemplate template;

    MappedBitmapWriter(GenerateLabelsService generateLabelsService, Bitmap bitmap, float[] origin, LabelTemplate template) {
        this.service = generateLabelsService;
        this.bitmap = bitmap;
        this.origin = origin;
        this.template = template;
    }

    @Override
    public void writeBitmap(FileChannel channel, double minX, double minY, DataStore database) throws IOException {
        // 6 floats of 4 bytes plus 3 ints of 4 bytes make a 36-byte fixed part.
        int headerSize = 6 * Float.SIZE / 8 + 3 * Integer.SIZE / 8;

        // getRowBytes includes any row padding; for example, a 100x20 ARGB_8888 bitmap gives 400 *
        // 20 = 8000 bytes.
        int bitmapSize = bitmap.getHeight() * bitmap.getRowBytes();

        // This end offset is based on the channel size, so it equals the end of the new record
        // when the channel's position is at its end, as when appending.
        long to = channel.size() + headerSize + bitmapSize;

        MappedByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_WRITE, channel.position(), headerSize + bitmapSize);
        try {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN).position(0);
            // The stored length leaves out the 24 float bytes: for 8000 pixel bytes it is 36 +
            // 8000 - 24 = 8012, the three ints plus the pixels.
            byteBuffer.putInt(headerSize + bitmapSize - 6 * Float.SIZE / 8);
            byteBuffer.putInt(bitmap.getWidth());
            byteBuffer.putInt(bitmap.getHeight());
            // copyPixelsToBuffer writes at the buffer's current position and advances it, so the
            // pixels follow the 12-byte int header and the floats follow the pixels.
            bitmap.copyPixelsToBuffer(byteBuffer);
            byteBuffer.putFloat(origin[0]);
            byteBuffer.putFloat(origin[1]);
            // The x offset shifts the label against its origin. For a 100-pixel-wide bitmap, RIGHT
            // gives -100, CENTER gives -50 and any other alignment gives 0.
            switch (template.getAlignment()) {
                case RIGHT:
                    byteBuffer.putFloat(-bitmap.getWidth());
                    break;
                case CENTER:
                    byteBuffer.putFloat(-bitmap.getWidth() / 2.0f);
                    break;
                default:
                    byteBuffer.putFloat(0);
            }
            // For example, a baseline of 15 with a height of 20 gives -5.
            byteBuffer.putFloat(template.getBaseline() - bitmap.getHeight());
            byteBuffer.putFloat(bitmap.getHeight());
            byteBuffer.putFloat(0);
        } finally {
            // Runs in finally, so the channel position moves past the record even if a write into
            // the mapped buffer throws.
            channel.position(to);
        }
    }
}
