package gis.core.data.store.spatial.feature.label.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * A TEXTDATA record. Little-endian:
 * <pre>
 *   float32 x, float32 y, int32 id (the text's style), int32 byte count L, L bytes UTF-8 text
 * </pre>
 */
public class LabelReader {
    private final float[] position;
    private final int id;
    private final String text;

    public LabelReader(ByteBuffer buffer) {
        ByteBuffer in = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        position = new float[]{in.getFloat(), in.getFloat()};
        id = in.getInt();
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        text = new String(bytes, Charset.forName("UTF-8"));
    }

    public float[] getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public int getId() {
        return id;
    }
}
