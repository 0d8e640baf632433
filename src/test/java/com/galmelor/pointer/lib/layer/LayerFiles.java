/*
 * Builds, byte for byte, the little-endian files that the layer tests read: record geometry,
 * spatial index nodes, and the .ct offset table with the .cd data and .ci index, plus a proxy
 * Database. The node helpers nest: leaf and inner both start with the 25-byte header from node,
 * and inner embeds its children's full bytes, so a tree is built bottom-up and passed whole to
 * writeStore as the index.
 */
package com.galmelor.pointer.lib.layer;

import database.Database;
import gis.core.data.label.LabelState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a layer's files in the formats their readers state, for the tests.
 */
final class LayerFiles {
    private LayerFiles() {
    }

    /**
     * A database at the folder whose layers' labels are PRESENT.
     */
    static Database database(final File folder) {
        // Only three Database methods are answered, and any other call throws, so a test fails if
        // a layer asks for more than these.
        return (Database) Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[]{Database.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPath":
                            return folder.getAbsolutePath();
                        case "getLabelState":
                            return LabelState.PRESENT;
                        case "isShowLabels":
                            return true;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * One record's geometry: parts of x, y pairs.
     */
    static byte[] geometry(float[]... parts) {
        // Layout is the part count, then for each part its point count and its floats. A square of
        // 4 points is 4 + 4 + 32 = 40 bytes.
        int size = 4;
        for (float[] part : parts) {
            size += 4 + 4 * part.length;
        }
        ByteBuffer b = buffer(size).putInt(parts.length);
        for (float[] part : parts) {
            // The point count is half the floats, so each part needs an even number of values.
            b.putInt(part.length / 2);
            for (float v : part) {
                b.putFloat(v);
            }
        }
        return b.array();
    }

    static byte[] leaf(float[] box, int... ids) {
        // 25 is the node header: size (4), four box floats (16), type byte (1) and entry count
        // (4). Each id adds 4, so a leaf with 3 ids is 37 bytes.
        ByteBuffer b = node(25 + 4 * ids.length, box, 0, ids.length);
        for (int id : ids) {
            b.putInt(id);
        }
        return b.array();
    }

    static byte[] inner(float[] box, byte[]... children) {
        // An inner node's size includes its embedded children, so the size at its start covers the
        // whole subtree.
        int size = 25;
        for (byte[] child : children) {
            size += child.length;
        }
        ByteBuffer b = node(size, box, 1, children.length);
        for (byte[] child : children) {
            b.put(child);
        }
        return b.array();
    }

    private static ByteBuffer node(int size, float[] box, int type, int entries) {
        // The node's box is written in the order the caller's array gives it; type 0 marks a leaf
        // and type 1 an inner node.
        return buffer(size).putInt(size).putFloat(box[0]).putFloat(box[1]).putFloat(box[2]).putFloat(box[3])
                .put((byte) type).putInt(entries);
    }

    /**
     * Writes <folder>/<name>/<name>.ct, .cd and .ci; returns the base path.
     */
    static String writeStore(File folder, String name, int type, byte[] index, byte[]... records) throws IOException {
        File dir = new File(folder, name);
        dir.mkdirs();
        String base = new File(dir, name).getPath();
        // The .ct table is the geometry type, the record count and a zero, then one int per
        // record.
        ByteBuffer table = buffer(12 + 4 * records.length).putInt(type).putInt(records.length).putInt(0);
        int offset = 0;
        for (byte[] record : records) {
            // Each entry is the running end offset of the record in .cd, not its start. The road
            // records of 24, 0 and 44 bytes give 24, 24, 68, so an empty record repeats the
            // previous offset.
            table.putInt(offset += record.length);
        }
        write(base + ".ct", table.array());
        write(base + ".cd", concat(records));
        write(base + ".ci", index);
        return base;
    }

    static byte[] concat(byte[]... parts) {
        int size = 0;
        for (byte[] part : parts) {
            size += part.length;
        }
        ByteBuffer b = buffer(size);
        for (byte[] part : parts) {
            b.put(part);
        }
        return b.array();
    }

    static void write(String path, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
