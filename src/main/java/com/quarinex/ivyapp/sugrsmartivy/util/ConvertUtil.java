package com.quarinex.ivyapp.sugrsmartivy.util;

import java.nio.charset.StandardCharsets;

/**
 * Hex text helpers. Hex text here is upper case, two digits per byte, with no separators.
 */
public class ConvertUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Bytes to hex text, for example {0x0A, 0x1B} gives "0A1B". Null gives "".
     */
    public static String formatHex2String(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Hex text read as one big-endian number, for example "0000002C" gives 44. Eight digits
     * above 7FFFFFFF wrap to a negative int.
     */
    public static int strHex2Int(String hex) {
        return (int) Long.parseLong(hex, 16);
    }

    /**
     * Hex text to ASCII text, keeping only the printable characters (0x20 to 0x7E). Length bytes,
     * zero padding and other control bytes are dropped, so text fields that sit between them come
     * out back to back. For example "14" + "53535131" + "00" gives "SSQ1".
     */
    public static String convertHexToAscii(String hex) {
        if (hex == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(hex.length() / 2);
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int c = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (c >= 0x20 && c < 0x7F) {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * Text to the hex text of its UTF-8 bytes, for example "SSQ" gives "535351".
     */
    public static String str2HexStr(String str) {
        return formatHex2String(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Hex text to bytes, two digits per byte; a trailing odd digit is ignored.
     */
    public static byte[] hexStr2Bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
