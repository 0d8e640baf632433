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
		rows[36] = new byte[]{0x66, (byte) 0x83, (byte) 0xA4, (byte) 0xC6, (byte) 0xF6, (byte) 0xFF, 0x6F, 0x6A, 0x7A, 0x53, (byte) 0x84, 0x7B, 0x54, 0x1C, (byte) 0xEC, (byte) 0xE3, 0x3A, 0x72, (byte) 0xD5, 0x5F, (byte) 0xAA, (byte) 0xEC, 0x65, (byte) 0xA9, (byte) 0xD5, 0x18, (byte) 0xB0, 0x07, (byte) 0x94, (byte) 0xA2, 0x78, (byte) 0xEA};
	}
}
