package gis.core.data.store.spatial.feature.polygon;

import gis.core.data.store.file.StoreException;
import gis.core.data.store.spatial.feature.line.LineFeature;

import java.nio.ByteBuffer;

/**
 * A CONTOUR record: rings as LineFeature reads parts, the first one the outline.
 */
public class PolygonFeature extends LineFeature {

    public PolygonFeature(ByteBuffer buffer) throws StoreException {
        super(buffer);
    }

    /**
     * The area centroid {x, y} of the outline.
     *
     * @throws IllegalStateException when there is no outline or it encloses no area
     */
    public float[] getCentroid() {
        if (parts.length == 0) {
            throw new IllegalStateException("No outline");
        }
        float[] ring = parts[0];
        double area = 0, cx = 0, cy = 0;
        for (int i = 0; i + 1 < ring.length; i += 2) {
            int j = (i + 2) % ring.length;
            double cross = (double) ring[i] * ring[j + 1] - (double) ring[j] * ring[i + 1];
            area += cross;
            cx += (ring[i] + ring[j]) * cross;
            cy += (ring[i + 1] + ring[j + 1]) * cross;
        }
        if (area == 0) {
            throw new IllegalStateException("Outline without area");
        }
        return new float[]{(float) (cx / (3 * area)), (float) (cy / (3 * area))};
    }
}
