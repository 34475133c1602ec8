/*
 * Loads the native reparent library and packs word pairs.
 */
package com.weltenia;

public class ReparentUtil {
	static {
		System.loadLibrary("reparent");
	}
	
	public static synchronized native int startAndReparent(
			int parentHandle, String appPath, String windowName);
	
	/**
	 * Keeps LoWord's low 16 bits and shifts HiWord above them; for example, (10, 20) gives
	 * 20*65536+10 = 1310730.
	 */
	public static int MakeLParam(int LoWord, int HiWord) {
		return ( (HiWord << 16) | (LoWord  & 0xffff));
	}
}
