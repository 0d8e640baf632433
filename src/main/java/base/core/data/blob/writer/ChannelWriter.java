package base.core.data.blob.writer;

import base.core.data.blob.DataStore;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Writes one blob at the channel's position, which is its end, and leaves the position after it.
 */
public interface ChannelWriter {
    void writeBitmap(FileChannel channel, double offsetX, double offsetY, DataStore store) throws IOException;
}
