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
}
