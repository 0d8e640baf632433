/*
 * Serializes a text label into a little-endian buffer: position, id, the source's text size and
 * measured width, byte count, then UTF-8 text.
 */
package com.galmelor.pointer.lib.map.layer.label.text;

import com.galmelor.pointer.lib.map.source.LabelSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A text label to write as a TEXTLABEL record (layout in TextLabelFeature), sized by its source.
 */
public class LabelRecord {
    public float[] position;
    public String text;
    public int id;
    private final LabelSource source;

    public LabelRecord(LabelSource source) {
        this.source = source;
    }

    public ByteBuffer toBuffer() {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The six fixed fields take 24 bytes, so the text "Ab" gives 26.
        ByteBuffer out = ByteBuffer.allocate(24 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putFloat(position[0]).putFloat(position[1]).putInt(id)
                .putFloat(source.getTextSize()).putFloat(source.measureText(text))
                .putInt(bytes.length).put(bytes);
        // flip leaves the buffer ready to be read from its start.
        out.flip();
        return out;
    }
}
