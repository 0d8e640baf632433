package com.galmelor.pointer.lib.map.layer.label.text;

import gis.core.data.store.file.StoreException;
import gis.core.data.store.spatial.feature.point.PointFeature;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A TEXTLABEL record, a point with its text. Little-endian:
 * <pre>
 *   float32 x, float32 y, int32 id (the text's style), float32 text size (px),
 *   float32 text width (px), int32 byte count L, L bytes UTF-8 text
 * </pre>
 */
public class TextLabelFeature extends PointFeature {
    public int id;
    public float size;
    public float width;
    public String text;

    public TextLabelFeature(ByteBuffer buffer) throws StoreException {
        super(buffer);
    }

    @Override
    protected void read(ByteBuffer in) {
        super.read(in);
        id = in.getInt();
        size = in.getFloat();
        width = in.getFloat();
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        text = new String(bytes, StandardCharsets.UTF_8);
    }
}
