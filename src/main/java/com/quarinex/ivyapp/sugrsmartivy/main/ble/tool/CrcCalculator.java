package com.quarinex.ivyapp.sugrsmartivy.main.ble.tool;

import java.util.zip.CRC32;

/**
 * Checksum of the AMOTA packets.
 */
public class CrcCalculator {

    /**
     * Standard CRC-32 (IEEE 802.3, as used by zip) of the first len bytes of data. The 32-bit
     * value is returned as an int, so values of 2^31 and above come back negative; the caller only
     * takes its four bytes.
     */
    public static int calcCrc32(int len, byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data, 0, len);
        return (int) crc32.getValue();
    }
}
