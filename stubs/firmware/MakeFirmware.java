/*
 * Maker of the small packed firmware files beside it, which the S3 stand-in serves and whose
 * SHA-256 the firmware server stand-in gives as "Hash" (catalogue.properties names them). Not a
 * real firmware, only its layout as AmOtaManager.parseFW and sendFwHeader read it. The table's
 * numbers are big-endian: identifier (4), protocol version (4), main version (32, zero padded),
 * partition count (4), then per partition its version (32), offset (4) and length (4). Each
 * partition is a header length (4, big-endian, 48), a 48-byte AMOTA header (little-endian words:
 * encrypted, start address, data length, CRC-32 of the data, four zeros, version, data type, two
 * zeros) and its data (a fixed pattern: 700 bytes, two data packets, then 300, one packet).
 * Run from the project's root: java stubs/firmware/MakeFirmware.java
 */

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

public class MakeFirmware {
    private static final int[] SIZES = {700, 300};

    public static void main(String[] args) throws Exception {
        write("update_IY01_SSQ11-11.108.0.4.999_1_20190620.zip", "SSQ11-11.108.0.4.999", 4);
        write("update_IY01_SSQ11-11.108.0.6.999_1_20190701.zip", "SSQ11-11.108.0.6.999", 6);
    }

    /** Partition 0 "IY01-A-11.108.0.n", partition 1 "IY01-X-sap-2.0.n". */
    private static void write(String name, String mainVersion, int n) throws Exception {
        String[] versions = {"IY01-A-11.108.0." + n, "IY01-X-sap-2.0." + n};
        ByteBuffer table = ByteBuffer.allocate(44 + 40 * versions.length);
        table.put("AMOT".getBytes(StandardCharsets.US_ASCII)).putInt(1).put(padded(mainVersion)).putInt(versions.length);
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        for (int i = 0; i < versions.length; i++) {
            byte[] data = new byte[SIZES[i]];
            for (int j = 0; j < data.length; j++) {
                data[j] = (byte) (j * 7 + i + n);
            }
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteBuffer part = ByteBuffer.allocate(4 + 48 + data.length);
            part.putInt(48).order(ByteOrder.LITTLE_ENDIAN);
            part.putInt(0).putInt(0x10000 * (i + 1)).putInt(data.length).putInt((int) crc.getValue());
            part.putInt(0).putInt(0).putInt(0).putInt(0).putInt(n).putInt(i).putInt(0).putInt(0).put(data);
            table.put(padded(versions[i])).putInt(table.capacity() + parts.size()).putInt(part.capacity());
            parts.write(part.array(), 0, part.capacity());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(table.array(), 0, table.capacity());
        out.write(parts.toByteArray(), 0, parts.size());
        Files.write(Paths.get("stubs/firmware", name), out.toByteArray());
    }

    private static byte[] padded(String text) {
        byte[] field = new byte[32];
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, field, 0, b.length);
        return field;
    }
}
