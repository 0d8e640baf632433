/*
 * Layer of point features. Data records decode as PointFilter. Label records decode according to
 * the label file's type: TEXTLABEL, which LabelFile.convertToLabels produces, POINT, or SYMBOL.
 */
package com.galmelor.pointer.lib.layer;

import database.Database;
import gis.core.data.store.file.FileTypeKind;
import gis.core.data.store.file.StoreException;
import gis.core.data.store.geometry.Filter;
import gis.core.data.store.geometry.PointFilter;
import gis.core.data.store.spatial.feature.Feature;
import gis.core.data.store.spatial.feature.point.PointFeature;
import gis.core.data.store.spatial.feature.symbol.SymbolFeature;

import com.galmelor.pointer.lib.map.layer.label.text.TextLabelFeature;
import com.galmelor.pointer.lib.project.Extent;

public class PointLayer extends BaseLayer {

    public PointLayer(int id, Database database, String name, Extent project) {
        super(id, database, name, project);
    }

    /**
     * Types without a case, such as UNKNOWN, fall through the switch and return null.
     */
    @Override
    public Feature getLabelFeature(int featureIndex) {
        FileTypeKind labels = this.labelFile;
        if (labels != null) {
            try {
                switch (labels.getType()) {
                    case TEXTLABEL:
                        return new TextLabelFeature(labelFile.readBuffer(featureIndex));
                    case POINT:
                        return new PointFeature(labelFile.readBuffer(featureIndex));
                    case SYMBOL:
                        return new SymbolFeature(labelFile.readBuffer(featureIndex));
                }
            } catch (StoreException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public Filter createFeature(int featureIndex) {
        return new PointFilter(dataSource.readBuffer(featureIndex), featureIndex);
    }

    @Override
    public Filter.GeometryType getGeometryType() {
        return Filter.GeometryType.POINT;
    }
}
