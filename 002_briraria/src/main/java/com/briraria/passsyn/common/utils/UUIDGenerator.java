package com.briraria.passsyn.common.utils;

import java.util.UUID;

public class UUIDGenerator {
    public static String generate16bitUUID() {
        UUID uuid = UUID.randomUUID();
        long lUuidLow = uuid.getLeastSignificantBits();
        // toHexString treats the value as unsigned and drops leading zeros, so the result has up
        // to 16 hex digits, not always 16.
        String sUuidLow = Long.toHexString(lUuidLow);
        return sUuidLow;
    }

    public static String generate32bitUUID(){
		UUID uuid = UUID.randomUUID();		
		long lUuidHigh = uuid.getMostSignificantBits();
		long lUuidLow = uuid.getLeastSignificantBits();
		String sUuidHigh = Long.toHexString(lUuidHigh);
		String sUuidLow = Long.toHexString(lUuidLow);
		// Neither half is padded, so the result has up to 32 characters. A short high half shifts
		// where the low half starts.
		return sUuidHigh + sUuidLow;
	}
}
