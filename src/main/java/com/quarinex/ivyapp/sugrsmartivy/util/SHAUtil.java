/*
 * Hashes a file with SHA-256 by streaming it through a MessageDigest in 8 KB chunks, then returns
 * the digest as hex text.
 */
package com.quarinex.ivyapp.sugrsmartivy.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHAUtil {

    /**
     * The SHA-256 digest of the file as 64 lower-case hex digits, the form the firmware server
     * gives as "Hash".
     */
    public static String getSHA256Checksum(String path) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            // Closing in finally releases the file even when a read throws.
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // b & 0xFF gives 0 to 255 and %02x pads values below 16, so 10 gives 0a and each of
            // the 32 bytes adds two digits.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
