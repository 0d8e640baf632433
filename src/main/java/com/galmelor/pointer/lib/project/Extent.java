package com.galmelor.pointer.lib.project;

/**
 * The SHA-256 checksums of a layer's files: data (.cd), index (.ci), type table (.ct) and label
 * file (.ca). Null where not known.
 */
public class Extent {
    private final byte[] dataChecksum;
    private final byte[] indexChecksum;
    private final byte[] typeChecksum;
    private final byte[] labelChecksum;

    public Extent(byte[] dataChecksum, byte[] indexChecksum, byte[] typeChecksum, byte[] labelChecksum) {
        this.dataChecksum = dataChecksum;
        this.indexChecksum = indexChecksum;
        this.typeChecksum = typeChecksum;
        this.labelChecksum = labelChecksum;
    }

    public byte[] getDataChecksum() {
        return dataChecksum;
    }

    public byte[] getIndexChecksum() {
        return indexChecksum;
    }

    public byte[] getTypeChecksum() {
        return typeChecksum;
    }

    public byte[] getLabelChecksum() {
        return labelChecksum;
    }
}
