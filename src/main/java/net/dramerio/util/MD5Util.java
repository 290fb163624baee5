/*
 * Helpers that run MD5 over a string or over a file's bytes, each with a new MD5 instance, feeding
 * all input through engineUpdate before taking engineDigest.
 */
package net.dramerio.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;

public class MD5Util {

    private MD5Util() {
    }

    public static String getMD5FromString(String str) {
        int size = str.length();
        byte[] b = new byte[size];
        MD5 md5 = new MD5();
        // This form of String.getBytes keeps only the low byte of each char, so characters above
        // 0xFF lose their high byte; 'A' gives 0x41.
        str.getBytes(0, size, b, 0);
        md5.init();
        md5.engineUpdate(b, 0, size);
        byte[] digest = md5.engineDigest();
        return HexStringX.printHex(digest);
    }


    /**
     * @return the MD5 digest of the file content
     * @throws java.io.IOException
     */
    public static byte[] hashFile(Path filePath) throws IOException {
        MD5 md5 = new MD5();

        md5.init();

        final byte[] buffer = new byte[8192];
        
        FileInputStream dis = new FileInputStream(filePath.toFile());
        try {
            int n;
            // Reads in 8 KB chunks and hashes only the n bytes each read returned; the finally
            // block closes the stream even if a read fails.
            while ((n = dis.read(buffer)) != -1) {
                md5.engineUpdate(buffer, 0, n);
            }
        } finally {
            if (dis != null) {
                dis.close();
            }
        }

        return md5.engineDigest();
    }
}
