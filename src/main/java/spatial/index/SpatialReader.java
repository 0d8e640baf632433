package spatial.index;

import gis.core.geometry.BoundingBox;

import java.nio.IntBuffer;
import java.util.List;

/**
 * Reads a spatial index: the feature id buffers whose bounds touch a box.
 */
public interface SpatialReader extends SpatialIndex {
    List<IntBuffer> getFeatures(BoundingBox searchBox);

    BoundingBox getBoundingBox();
}
