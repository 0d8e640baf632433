/*
 * Layer of linear features. Data records decode as LinearFilter, and label records decode as
 * LineFeature only when the label file type is LINE.
 */
package com.galmelor.pointer.lib.layer;

import database.Database;
import gis.core.data.store.file.FileTypeKind;
import gis.core.data.store.geometry.Filter;
import gis.core.data.store.geometry.LinearFilter;
import gis.core.data.store.spatial.feature.Feature;
import gis.core.data.store.spatial.feature.line.LineFeature;

import com.galmelor.pointer.lib.project.Extent;

public class LineLayer extends BaseLayer {

    public LineLayer(int id, Database database, String name, Extent project) {
        super(id, database, name, project);
    }

    /**
     * Returns null when there is no label file, when its type is not LINE, or when reading or
     * decoding throws. The error is printed before returning.
     */
    @Override
    public Feature getLabelFeature(int featureIndex) {
        FileTypeKind labels = this.labelFile;
        if (labels == null || labels.getType() != FileTypeKind.Type.LINE) {
            return null;
        } else {
            try {
                return new LineFeature(labelFile.readBuffer(featureIndex));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public Filter createFeature(int featureIndex) {
        return new LinearFilter(dataSource.readBuffer(featureIndex), featureIndex);
    }

    @Override
    public Filter.GeometryType getGeometryType() {
        return Filter.GeometryType.LINEAR;
    }
}
