package com.galmelor.pointer.demo.data;

public class DemoExtents {
	
	/**
	 * y must be 0 to 36, else ArrayIndexOutOfBoundsException; the shared row is returned, so
	 * writes reach all callers.
	 */
	public static byte[] get(int y){
		return rows[y];
	}
	
	// Placeholder key material: 37 entries of 32 bytes each.
	private static final byte[][] rows = new byte[37][32];

	static {
		// SHA-256 of assets/demo.xmcz, which InstallDemoProject checks before unpacking it.
		rows[36] = new byte[]{(byte) 0xEC, (byte) 0xD5, (byte) 0xB9, 0x65, 0x35, 0x2B, (byte) 0xCB, 0x0C, (byte) 0xB9, 0x7E, (byte) 0xB9, (byte) 0xF9, (byte) 0xD0, 0x25, (byte) 0xFE, 0x40, 0x0E, (byte) 0xD2, 0x09, 0x36, (byte) 0xD7, 0x61, 0x5E, (byte) 0xBE, 0x5A, (byte) 0xCB, 0x54, 0x23, 0x31, (byte) 0x9D, (byte) 0xC1, (byte) 0xC0};
	}
}
