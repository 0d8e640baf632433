/*
 * Layer of polygon features. It is the only geometry type whose bitmap labels BaseLayer loads
 * during construction. Label records decode as PolygonFeature only when the label file type is
 * CONTOUR.
 */
package com.galmelor.pointer.lib.layer;

import database.Database;
import gis.core.data.store.file.FileTypeKind;
import gis.core.data.store.geometry.Filter;
import gis.core.data.store.geometry.PolygonFilter;
import gis.core.data.store.spatial.feature.Feature;
import gis.core.data.store.spatial.feature.polygon.PolygonFeature;

import com.galmelor.pointer.lib.project.Extent;

import java.nio.ByteBuffer;

public class PolygonLayer extends BaseLayer {

    public PolygonLayer(int id, Database database, String name, Extent project) {
        super(id, database, name, project);
    }

    @Override
    public Feature getLabelFeature(int featureIndex) {
        FileTypeKind labels = this.labelFile;
        // Returns null when there is no label file or its type is not CONTOUR. Read or decode
        // errors are printed and also give null.
        if (labels == null || labels.getType() != FileTypeKind.Type.CONTOUR) {
            return null;
        } else {
            try {
                return new PolygonFeature(this.labelFile.readBuffer(featureIndex));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public Filter createFeature(int featureIndex) {
        ByteBuffer buffer = dataSource.readBuffer(featureIndex);
        // A record with no buffer gives null instead of a filter.
        if (buffer == null) {
            return null;
        }
        return new PolygonFilter(buffer, featureIndex);
    }

    @Override
    public Filter.GeometryType getGeometryType() {
        return Filter.GeometryType.POLYGON;
    }
}
