package com.galmelor.pointer.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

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
     * An area in square metres as shown to the user, with its hectares.
     */
    public static String formatArea(double squareMetres) {
        return String.format(Locale.getDefault(), "%.0f m² (%.4f ha)", squareMetres, squareMetres / 10000);
    }

    /**
     * Degrees as degrees, minutes and seconds to a hundredth, e.g. -23.5 gives -23°30'00.00".
     */
    public static String formatDegrees(double degrees) {
        final long hundredths = Math.round(Math.abs(degrees) * 360000);
        return String.format(Locale.US, "%s%d°%02d'%05.2f\"", degrees < 0 ? "-" : "", hundredths / 360000,
                hundredths / 6000 % 60, hundredths % 6000 / 100.0);
    }

    /**
     * A double kept in the preferences as the long of its bits (Double.doubleToLongBits).
     */
    public static double getDouble(android.content.SharedPreferences prefs, String key, double defaultValue) {
        return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0)) : defaultValue;
    }

    /**
     * The file's SHA-256, or null when it can not be read.
     */
    public static byte[] computeChecksum(File file) {
        byte[] data = readFile(file);
        if (data == null) {
            return null;
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two lower-case hex digits a byte.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    /**
     * Whether the checksum is the one written in hex.
     */
    public static boolean matches(byte[] checksum, String hexChecksum) {
        return checksum != null && hexChecksum != null && hexChecksum.equalsIgnoreCase(toHexString(checksum));
    }
}
