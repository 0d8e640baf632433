/*
 * Base class for the map layers stored in a layer folder under the database path. The constructor
 * runs loadData. loadData opens the feature store and the label file at database path/name/name,
 * and for polygon layers with labels shown and present it also opens the bitmap label file.
 * Subclasses give the geometry type and decode feature and label records. The base class handles
 * bitmap labels, label ids found on disk, checksum comparison against the project Extent, and
 * closing every open file.
 */
package com.galmelor.pointer.lib.layer;

import base.common.geo.data.storage.SpatialWriter;
import database.Database;
import gis.core.data.label.LabelState;
import gis.core.data.store.file.FileHandle;
import gis.core.data.store.file.FileStore;
import gis.core.data.store.file.FileTypeKind;
import gis.core.data.store.file.StoredRecord;
import gis.core.data.store.geometry.Filter;
import spatial.store.FileIndex;
import spatial.store.Query.Condition;
import gis.core.data.store.spatial.feature.Feature;
import gis.core.geometry.BoundingBox;

import com.galmelor.pointer.lib.map.label.LabelData;
import com.galmelor.pointer.lib.labelfile.LabelFile;
import com.galmelor.pointer.lib.project.Extent;
import com.galmelor.pointer.lib.util.ByteArrays;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseLayer extends FileIndex {

    protected FileStore dataSource;
    protected StoredRecord indexFile;
    protected FileHandle bitmapLabels;
    protected LabelFile labelFile;
    protected Condition role;
    /**
     * The default color has four float components. setColor stores the caller's array reference,
     * and getColor returns that same reference.
     */
    protected float[] color = {0f, 0.7f, 0f, 0.7f};
    protected int labelCount = 0;
    protected final Extent project;

    /**
     * loadData runs from this constructor, so the subclass getGeometryType runs before the
     * subclass constructor body. The subclasses return a constant.
     */
    protected BaseLayer(int id, Database database, String name, Extent project) {
        super(id, database, name);
        this.project = project;
        loadData();
    }

    private void loadData() {
        // For example, database path "/db" and name "roads" give the base path "/db/roads/roads".
        // The data store, label file and bitmap labels all derive their names from this base path.
        final String filePath = database.getPath() + File.separator + name + File.separator + name;
        dataSource = new FileStore(filePath);

        try {
            // The label file holds the layer's features, so its type must be read from it.
            labelFile = LabelFile.exists(filePath) ? LabelFile.open(filePath) : LabelFile.create(filePath);
        } catch (IOException e) {
            // If opening fails, an unopened label file with UNKNOWN type is used. The subclass
            // getLabelFeature methods then return null.
            labelFile = LabelFile.create(filePath);
        }

        try {
            // Only polygon layers load bitmap labels while they are being constructed.
            if (Filter.GeometryType.POLYGON == this.getGeometryType()) {
                if (this.hasLabels()) {
                    this.loadLabels();
                }
            }
        } catch (IllegalStateException e) {
            // The layer stays without labels.
        }
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    @Override
    public void close() {
        // An IOException from one close skips the closes that follow it and the gc call.
        try {
            if (dataSource != null) {
                dataSource.close();
            }
            if (indexFile != null) {
                indexFile.close();
            }
            if (bitmapLabels != null) {
                bitmapLabels.close();
            }
            if (labelFile != null) {
                labelFile.close();
            }
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no bitmap label file is open, or when reading or decoding entry id throws
     * any exception or runs out of memory.
     */
    public LabelData readLabel(int id) {
        FileHandle handle = this.bitmapLabels;
        if (handle == null) {
            return null;
        }
        try {
            return new LabelData(handle.getBuffer(id));
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * labelId must be positive. Any open bitmap label file is closed before it is replaced.
     */
    public FileHandle openBitmapLabels(int labelId) {
        if (labelId <= 0) {
            throw new IllegalArgumentException();
        }
        try {
            if (bitmapLabels != null) {
                bitmapLabels.close();
            }
            // Uses the same base path as the data store together with labelId. If construction
            // throws, the method returns null and the field keeps the already closed previous
            // handle.
            bitmapLabels = new FileHandle(database.getPath() + File.separator + name + File.separator + name, labelId);
            return bitmapLabels;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public FileTypeKind.Type getFileType() {
        FileTypeKind labels = this.labelFile;
        if (labels == null) {
            return FileTypeKind.Type.UNKNOWN;
        } else {
            return labels.getType();
        }
    }

    public float[] getColor() {
        return this.color;
    }

    /**
     * True only when the database both shows labels for this layer id and reports the label state
     * PRESENT. Any database exception gives false.
     */
    public boolean hasLabels() {
        try {
            return database.isShowLabels(id) && LabelState.PRESENT == database.getLabelState(id);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public int getFeatureCount() {
        if (dataSource == null) {
            return -1;
        }
        return dataSource.getCount();
    }

    /**
     * Collects the numbers that end the names of matching ".cq" files in the layer folder. For
     * example, "roads12.cq" gives 12. Names whose number does not fit an int are skipped. Returns
     * null when the folder cannot be listed or no id is found.
     */
    public int[] getLabelIds() {
        File layerFolder = new File(this.getDirectory());
        final File[] files = layerFolder.listFiles(new LayerFileFilter(this));

        if (files == null || files.length < 1) {
            return null;
        }

        List<Integer> ids = new ArrayList<>(files.length);

        Pattern pattern = Pattern.compile(".*?(\\d+)\\.cq$", Pattern.MULTILINE);
        for (File file : files) {
            Matcher matcher = pattern.matcher(file.getName());
            if (matcher.find() && matcher.groupCount() == 1) {
                try {
                    ids.add(Integer.parseInt(matcher.group(1)));
                } catch (NumberFormatException ignore) {
                }
            }
        }
        if (ids.size() < 1) {
            return null;
        }

        final int[] result = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    public Condition getCondition() {
        return role;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /**
     * Returns true when there is no project or no data checksum to compare. Otherwise the ".cd",
     * ".ci" and ".ct" files beside the data store must exist and match the project's data, index
     * and type checksums, checked in that order. The first missing or differing file returns
     * false.
     */
    public boolean isUpToDate() {
        if (project == null || project.getDataChecksum() == null) {
            return true;
        }

        byte[] cd = ByteArrays.readFile(new File(dataSource.getPath() + ".cd"));
        if (cd == null || !ByteArrays.matches(cd, project.getDataChecksum())) {
            return false;
        }
        byte[] ci = ByteArrays.readFile(new File(dataSource.getPath() + ".ci"));
        if (ci == null || !ByteArrays.matches(ci, project.getIndexChecksum())) {
            return false;
        }
        byte[] ct = ByteArrays.readFile(new File(dataSource.getPath() + ".ct"));
        if (ct == null || !ByteArrays.matches(ct, project.getTypeChecksum())) {
            return false;
        }
        if (project.getLabelChecksum() != null && labelFile != null) {
            // The label checksum is compared only when the project has one. The ".ca" path is
            // rebuilt from the database path, which gives the same base path that loadData used.
            byte[] ca = ByteArrays.readFile(new File(database.getPath() + File.separator + name + File.separator + name + LabelFile.EXTENSION));
            if (ca == null || !ByteArrays.matches(ca, project.getLabelChecksum())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires the label state PRESENT. If opening fails, bitmapLabels is left null.
     */
    public void loadLabels() {
        if (LabelState.PRESENT != database.getLabelState(id)) {
            throw new IllegalStateException();
        }
        try {
            // Opens the same path that createLabelWriter writes, without the extension. The state
            // is checked first, so a layer whose labels are not PRESENT throws instead of leaving
            // bitmapLabels null.
            bitmapLabels = FileHandle.open(this.getDirectory() + name);
        } catch (Exception e) {
            e.printStackTrace();
            bitmapLabels = null;
        }
    }

    /**
     * Writes the layer's bitmap labels, "<name>.cq" in its folder, that loadLabels opens.
     */
    public SpatialWriter createLabelWriter(int featureCount) throws IOException {
        return new SpatialWriter(this.getDirectory() + name + FileHandle.EXTENSION, featureCount);
    }

    @Override
    public List<IntBuffer> query(BoundingBox box) {
        return dataSource.query(box);
    }

    @Override
    public BoundingBox getExtent() {
        return dataSource.getExtent();
    }

    public void setCondition(Condition role) {
        this.role = role;
    }

    /**
     * Decodes record featureIndex of the label file. The subclasses here return null when the
     * label file's type does not fit their feature kind.
     */
    public abstract Feature getLabelFeature(int featureIndex);

    /**
     * Decodes record featureIndex of the data store as a filter of the subclass's geometry.
     */
    public abstract Filter createFeature(int featureIndex);
}
