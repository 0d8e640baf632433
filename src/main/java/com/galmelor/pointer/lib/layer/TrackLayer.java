/*
 * Reads one track's features from a feature store in the project's "_track" folder. The geometry
 * type comes from the store itself, and getFeature decodes each record as a polygon, line or point
 * filter to match it. Every read, query and close synchronizes on the store, so calls from
 * different threads take turns and close cannot run during a read.
 */
package com.galmelor.pointer.lib.layer;

import android.util.Log;

import gis.core.data.store.file.FileStore;
import gis.core.data.store.geometry.Filter;
import gis.core.data.store.geometry.LinearFilter;
import gis.core.data.store.geometry.PointFilter;
import gis.core.data.store.geometry.PolygonFilter;
import gis.core.geometry.BoundingBox;

import com.galmelor.pointer.lib.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

public class TrackLayer {
    private final int trackId;
    private final FileStore dataSource;

    public TrackLayer(Project project, String featureName, int trackId) throws Exception {
        // For example, project path "/p" and feature name "t1" give the store path "/p/_track/t1".
        File dataFolder = new File(project.getPath(), "_track");
        // Only the folder's existence is checked. The store file itself is opened by FileStore.
        if (!dataFolder.exists()) {
            throw new Exception("Creating track layer without data.");
        }
        File file = new File(dataFolder, featureName);
        Log.d(featureName, file.getAbsolutePath());
        dataSource = new FileStore(file.getAbsolutePath());
        this.trackId = trackId;
    }

    /**
     * Returns null for a record with no buffer or for any geometry type other than polygon, linear
     * or point.
     */
    public Filter getFeature(int featureIndex) {
        synchronized (dataSource) {
            ByteBuffer buffer = dataSource.readBuffer(featureIndex);
            if (buffer == null) {
                return null;
            }
            if (Filter.GeometryType.POLYGON.equals(getGeometryType())) {
                return new PolygonFilter(buffer, featureIndex);
            } else if (Filter.GeometryType.LINEAR.equals(getGeometryType())) {
                return new LinearFilter(buffer, featureIndex);
            } else if (Filter.GeometryType.POINT.equals(getGeometryType())) {
                return new PointFilter(buffer, featureIndex);
            } else {
                return null;
            }
        }
    }

    public int getTrackId() {
        return trackId;
    }

    /**
     * An IllegalArgumentException from the store's query is reported as null instead of an empty
     * list.
     */
    public List<IntBuffer> query(BoundingBox bounds) {
        synchronized (dataSource) {
            try {
                return dataSource.query(bounds);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    public Filter.GeometryType getGeometryType() {
        return dataSource.getGeometryType();
    }

    public void close() {
        try {
            synchronized (dataSource) {
                dataSource.close();
            }
        } catch (IOException e) {
            // Ignored when closing.
        }
    }
}
