package com.galmelor.pointer.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class ByteArrays {
    private ByteArrays() {
    }

    /**
     * The whole file, or null when it can not be read.
     */
    public static byte[] readFile(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] bytes = new byte[(int) file.length()];
                int read = 0;
                int n;
                while (read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) != -1) {
                    read += n;
                }
                return read == bytes.length ? bytes : null;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Whether the data's SHA-256 is the checksum.
     */
    public static boolean matches(byte[] data, byte[] checksum) {
        try {
            return checksum != null && Arrays.equals(MessageDigest.getInstance("SHA-256").digest(data), checksum);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A double kept in the preferences as the long of its bits (Double.doubleToLongBits).
     */
    public static double getDouble(android.content.SharedPreferences prefs, String key, double defaultValue) {
        return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0)) : defaultValue;
    }
}
