/*
 * Opens and converts label files through the FileTypeKind base, which holds the path, record
 * count, type and open file handles. open builds the name from a base path plus EXTENSION and
 * reads the header. convertToLabels takes a TEXTDATA file, reads records 1 through count, and
 * writes each one as a TEXTLABEL record to a temporary file in the same folder. It then deletes
 * the original, renames the temporary file into its place, and reopens, maps and rereads it, so
 * this same object afterwards describes the converted file.
 */
package com.galmelor.pointer.lib.labelfile;

import com.galmelor.pointer.lib.map.layer.label.text.LabelRecord;
import com.galmelor.pointer.lib.map.source.LabelSource;

import gis.core.data.store.file.FileTypeKind;
import gis.core.data.store.spatial.feature.label.io.LabelReader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LabelFile extends FileTypeKind implements Closeable {

    public LabelFile(String path, int recordCount, Type type, int flags) {
        super(path, recordCount, type, flags);
    }

    public static LabelFile create(String path) {
        return new LabelFile(path, 0, Type.UNKNOWN, 0);
    }

    /**
     * Opens the label file "<basePath>.ca" and reads its header.
     */
    public static LabelFile open(String basePath) throws IOException {
        LabelFile file = new LabelFile(basePath + EXTENSION, 0, Type.UNKNOWN, 0);
        file.openFile();
        return file;
    }

    public void convertToLabels(LabelSource source) throws IOException {
        // Only TEXTDATA files can be converted. Any other type, including UNKNOWN from create,
        // throws before anything is written.
        if (Type.TEXTDATA != this.type) {
            throw new IllegalStateException();
        }

        File labelFile = new File(this.path);
        File parentFolder = labelFile.getParentFile();
        String fileName = labelFile.getName();

        // The temporary file is created in the original's parent folder, so the rename at the end
        // stays inside one directory.
        File tempLabelFile = File.createTempFile(fileName.endsWith(EXTENSION) ? fileName.substring(fileName.length() - 3) : fileName, EXTENSION, parentFolder);
        // The new file gets this file's record count and the TEXTLABEL type.
        FileTypeKind tempLabels = new LabelFile(tempLabelFile.getAbsolutePath(), this.count, Type.TEXTLABEL, 0);
        try {
            // One LabelRecord is reused for every record. Its position, text and id are
            // overwritten on each pass before it is written.
            LabelRecord labelRecord = new LabelRecord(source);
            // Records are numbered from 1 to count inclusive, so a count of 0 writes no records.
            for (int i = 1; i <= this.count; ++i) {
                LabelReader labelReader = new LabelReader(this.readBuffer(i));
                labelRecord.position = labelReader.getPosition();
                labelRecord.text = labelReader.getText();
                labelRecord.id = labelReader.getId();
                tempLabels.writeRecord(i, labelRecord);
            }
        } finally {
            // The temporary writer is closed even if a read or write throws. In that case the
            // exception propagates before the original is deleted, so the original file stays in
            // place.
            tempLabels.close();
        }

        // This file's own handle must be closed before the file can be deleted and replaced.
        this.close();

        boolean deleted = labelFile.delete();
        if (!deleted) {
            throw new IOException("Can not delete TextData file.");
        } else {
            if (!tempLabelFile.renameTo(labelFile)) {
                throw new IOException("Can not rename TextLabels temp file.");
            }

            // The renamed file is reopened read-write, mapped and its header reread, so the type
            // and records this object reports come from the converted file.
            this.randomAccessFile = new RandomAccessFile(labelFile, "rw");
            this.channel = this.randomAccessFile.getChannel();
            this.mapFile();
            this.readHeader();
        }
    }
}
