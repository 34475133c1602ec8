/*
 * Builds random hexadecimal ID strings from UUID.randomUUID: the 16-character form uses only the
 * UUID's low 64 bits, and the 32-character form joins the high and low halves.
 */
package com.briraria.passsyn.common.utils;

import java.util.UUID;

public class UUIDGenerator {
    public static String generate16bitUUID() {
        UUID uuid = UUID.randomUUID();
        // The low half keeps the UUID's fixed variant bits, so only 62 of these 64 bits are
        // random.
        long lUuidLow = uuid.getLeastSignificantBits();
        // 补足16位十六进制
        return String.format("%016x", lUuidLow);
    }

    public static String generate32bitUUID(){
		UUID uuid = UUID.randomUUID();		
		long lUuidHigh = uuid.getMostSignificantBits();
		long lUuidLow = uuid.getLeastSignificantBits();
		// 两半各补足16位，共32位
		String sUuidHigh = String.format("%016x", lUuidHigh);
		String sUuidLow = String.format("%016x", lUuidLow);
		return sUuidHigh + sUuidLow;
	}
}
