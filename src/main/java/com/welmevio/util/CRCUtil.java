/*
 * Computes and checks CRC-32 checksums with java.util.zip.CRC32, over a string's bytes or over
 * what is left in a stream. The string forms wrap the bytes in a stream and reuse the stream path.
 */
package com.welmevio.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class CRCUtil {

    public static long calulateCRC(String s) throws IOException {
        // Bytes come from the platform default charset, so non-ASCII text may give different
        // checksums on different platforms.
        ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
        return calulateCRC(bais);
    }

    public static boolean verifyCRC(String s, long crc) throws IOException {
        long c = calulateCRC(s);
        return c == crc;
    }

    /**
     * Reads in 128-byte chunks until read returns -1, which leaves the stream exhausted; the
     * stream is not closed here.
     */
    public static long calulateCRC(InputStream is) throws IOException {
        CRC32 crc = new CRC32();
        byte[] bb = new byte[128];
        int c = 0;
        do {
            c = is.read(bb);

            if(c != -1) {
                crc.update(bb, 0, c);
            }
        } while (c != -1);

        return crc.getValue();
    }

    public static boolean verifyCRC(InputStream is, long crc) throws IOException {
        long c = calulateCRC(is);
        return c == crc;
    }

}
