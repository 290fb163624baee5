/*
 * Computes a 16-byte MD5 digest incrementally. engineUpdate gathers bytes in a 64-byte buffer and
 * runs transform on each full block, mixing it into the four-word state. engineDigest then pads
 * the message, appends the bit count, writes the state out as bytes and calls init, so the
 * instance can start a new message. State, buffer and count are shared by these methods, so a
 * digest covers every byte fed since the last init or engineDigest.
 */
package net.dramerio.util;

public final class MD5 {
    private byte digestBits[]; // contains the resulting message digest
    private String algorithm;
    private int state[]; // 128-bit state (4 int's)
    private long count; // number of bits, modulo 2^64(lsb first)
    private byte buffer[]; // 64-byte input buffer
    private int transformBuffer[]; // to store block transforms
    /**
     * Left-rotation amounts for the steps, four per round, passed as s to roundF through roundI.
     */
    private static final int S11 = 7;
    private static final int S12 = 12;
    private static final int S13 = 17;
    private static final int S14 = 22;
    private static final int S21 = 5;
    private static final int S22 = 9;
    private static final int S23 = 14;
    private static final int S24 = 20;
    private static final int S31 = 4;
    private static final int S32 = 11;
    private static final int S33 = 16;
    private static final int S34 = 23;
    private static final int S41 = 6;
    private static final int S42 = 10;
    private static final int S43 = 15;
    private static final int S44 = 21;

    /**
     * No args C'tor
     */
    public MD5() {
        super();
        init();
    }

    /**
     * The four round functions each combine three 32-bit words bit by bit.
     */
    private int funcF(int x, int y, int z) {
        return (x & y) | ((~x) & z);
    }

    private int funcG(int x, int y, int z) {
        return (x & z) | (y & (~z));
    }

    private int funcH(int x, int y, int z) {
        return (x ^ y ^ z);
    }

    private int funcI(int x, int y, int z) {
        return y ^ (x | (~z));
    }

    /**
     * The unsigned shift brings the bits pushed out at the top back in at the bottom; rotating
     * 0x80000001 by 1 gives 0x00000003.
     */
    private int rotateLeft(int x, int n) {
        return (x << n) | (x >>> (32 - n));
    }

    /**
     * One step adds the round function, message word and step constant to a, with int overflow
     * wrapping mod 2^32, then rotates by s and adds b. The caller stores the result back into the
     * same variable.
     */
    private int roundF(int a, int b, int c, int d, int x, int s, int ac) {
        a += funcF(b, c, d) + x + ac;
        a = rotateLeft(a, s);
        a += b;
        return a;
    }

    private int roundG(int a, int b, int c, int d, int x, int s, int ac) {
        a += funcG(b, c, d) + x + ac;
        a = rotateLeft(a, s);
        a += b;
        return a;
    }

    private int roundH(int a, int b, int c, int d, int x, int s, int ac) {
        a += funcH(b, c, d) + x + ac;
        a = rotateLeft(a, s);
        a += b;
        return a;
    }

    private int roundI(int a, int b, int c, int d, int x, int s, int ac) {
        a += funcI(b, c, d) + x + ac;
        a = rotateLeft(a, s);
        a += b;
        return a;
    }

    /**
     * Mixes the 64-byte block that starts at input[i] into state; input must hold at least i + 64
     * bytes.
     */
    void transform(byte input[], int i) {
        int a, b, c, d, x[];
        x = transformBuffer;
        a = state[0];
        b = state[1];
        c = state[2];
        d = state[3];
        for (int j = 0; j < 16; ++j) {
            // Packs four bytes into each word, least significant first, so bytes 01 02 03 04 give
            // 0x04030201; the & 0xff stops negative bytes from sign-extending.
            x[j] = (int) (((input[j * 4 + i] & 0xff)));
            for (int k = 1; k < 4; ++k) {
                x[j] += (((input[j * 4 + k + i] & 0xff)) << (k * 8));
            }
        }
        // The steps rotate the roles of a, b, c and d. Each of the four rounds uses every one of
        // the sixteen words once: round one takes them in order, and later rounds take them in the
        // orders shown.
        a = roundF(a, b, c, d, x[0], S11, 0xd76aa478);
        d = roundF(d, a, b, c, x[1], S12, 0xe8c7b756);
        c = roundF(c, d, a, b, x[2], S13, 0x242070db);
        b = roundF(b, c, d, a, x[3], S14, 0xc1bdceee);
        a = roundF(a, b, c, d, x[4], S11, 0xf57c0faf);
        d = roundF(d, a, b, c, x[5], S12, 0x4787c62a);
        c = roundF(c, d, a, b, x[6], S13, 0xa8304613);
        b = roundF(b, c, d, a, x[7], S14, 0xfd469501);
        a = roundF(a, b, c, d, x[8], S11, 0x698098d8);
        d = roundF(d, a, b, c, x[9], S12, 0x8b44f7af);
        c = roundF(c, d, a, b, x[10], S13, 0xffff5bb1);
        b = roundF(b, c, d, a, x[11], S14, 0x895cd7be);
        a = roundF(a, b, c, d, x[12], S11, 0x6b901122);
        d = roundF(d, a, b, c, x[13], S12, 0xfd987193);
        c = roundF(c, d, a, b, x[14], S13, 0xa679438e);
        b = roundF(b, c, d, a, x[15], S14, 0x49b40821);
        a = roundG(a, b, c, d, x[1], S21, 0xf61e2562);
        d = roundG(d, a, b, c, x[6], S22, 0xc040b340);
        c = roundG(c, d, a, b, x[11], S23, 0x265e5a51);
        b = roundG(b, c, d, a, x[0], S24, 0xe9b6c7aa);
        a = roundG(a, b, c, d, x[5], S21, 0xd62f105d);
        d = roundG(d, a, b, c, x[10], S22, 0x2441453);
        c = roundG(c, d, a, b, x[15], S23, 0xd8a1e681);
        b = roundG(b, c, d, a, x[4], S24, 0xe7d3fbc8);
        a = roundG(a, b, c, d, x[9], S21, 0x21e1cde6);
        d = roundG(d, a, b, c, x[14], S22, 0xc33707d6);
        c = roundG(c, d, a, b, x[3], S23, 0xf4d50d87);
        b = roundG(b, c, d, a, x[8], S24, 0x455a14ed);
        a = roundG(a, b, c, d, x[13], S21, 0xa9e3e905);
        d = roundG(d, a, b, c, x[2], S22, 0xfcefa3f8);
        c = roundG(c, d, a, b, x[7], S23, 0x676f02d9);
        b = roundG(b, c, d, a, x[12], S24, 0x8d2a4c8a);
        a = roundH(a, b, c, d, x[5], S31, 0xfffa3942);
        d = roundH(d, a, b, c, x[8], S32, 0x8771f681);
        c = roundH(c, d, a, b, x[11], S33, 0x6d9d6122);
        b = roundH(b, c, d, a, x[14], S34, 0xfde5380c);
        a = roundH(a, b, c, d, x[1], S31, 0xa4beea44);
        d = roundH(d, a, b, c, x[4], S32, 0x4bdecfa9);
        c = roundH(c, d, a, b, x[7], S33, 0xf6bb4b60);
        b = roundH(b, c, d, a, x[10], S34, 0xbebfbc70);
        a = roundH(a, b, c, d, x[13], S31, 0x289b7ec6);
        d = roundH(d, a, b, c, x[0], S32, 0xeaa127fa);
        c = roundH(c, d, a, b, x[3], S33, 0xd4ef3085);
        b = roundH(b, c, d, a, x[6], S34, 0x4881d05);
        a = roundH(a, b, c, d, x[9], S31, 0xd9d4d039);
        d = roundH(d, a, b, c, x[12], S32, 0xe6db99e5);
        c = roundH(c, d, a, b, x[15], S33, 0x1fa27cf8);
        b = roundH(b, c, d, a, x[2], S34, 0xc4ac5665);
        a = roundI(a, b, c, d, x[0], S41, 0xf4292244);
        d = roundI(d, a, b, c, x[7], S42, 0x432aff97);
        c = roundI(c, d, a, b, x[14], S43, 0xab9423a7);
        b = roundI(b, c, d, a, x[5], S44, 0xfc93a039);
        a = roundI(a, b, c, d, x[12], S41, 0x655b59c3);
        d = roundI(d, a, b, c, x[3], S42, 0x8f0ccc92);
        c = roundI(c, d, a, b, x[10], S43, 0xffeff47d);
        b = roundI(b, c, d, a, x[1], S44, 0x85845dd1);
        a = roundI(a, b, c, d, x[8], S41, 0x6fa87e4f);
        d = roundI(d, a, b, c, x[15], S42, 0xfe2ce6e0);
        c = roundI(c, d, a, b, x[6], S43, 0xa3014314);
        b = roundI(b, c, d, a, x[13], S44, 0x4e0811a1);
        a = roundI(a, b, c, d, x[4], S41, 0xf7537e82);
        d = roundI(d, a, b, c, x[11], S42, 0xbd3af235);
        c = roundI(c, d, a, b, x[2], S43, 0x2ad7d2bb);
        b = roundI(b, c, d, a, x[9], S44, 0xeb86d391);
        // Adds the block result to the running state instead of replacing it, so each block builds
        // on all earlier ones.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Resets the digest to its initial state.
     */
    public void init() {
        // Allocates new buffers and zeroes the bit count, discarding any partly filled block.
        state = new int[4];
        transformBuffer = new int[16];
        buffer = new byte[64];
        digestBits = new byte[16];

        // These are magic numbers that have been part of
        // MD5 since the beginning... don't change them!
        count = 0;
        // The standard MD5 starting values of the four state words.
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;

        for (int i = 0; i < digestBits.length; i++) {
            digestBits[i] = 0;
        }
    }

    protected void engineReset() {
        init();
    }

    /**
     * The byte's slot is the number of bytes seen so far mod 64, taken from the bit count as
     * (count >>> 3) & 0x3f. Filling slot 63 completes a block, which is transformed at once.
     */
    protected synchronized void engineUpdate(byte b) {
        int index;
        index = (int) ((count >>> 3) & 0x3f);
        count += 8;
        buffer[index] = b;
        if (index >= 63) {
            transform(buffer, 0);
        }
    }

    /**
     * When the buffer is empty and more than 64 bytes remain, a whole block is transformed
     * straight from input and count grows by 512 bits. Otherwise bytes are copied one at a time,
     * so exactly 64 bytes still pass through buffer. For example, 130 bytes into an empty digest
     * give two direct blocks and then 2 buffered bytes.
     */
    public synchronized void engineUpdate(byte[] input, int offset, int length) {
        int index;
        int pos = offset;

        while (length > 0) {
            index = (int) ((count >>> 3) & 0x3f);
            if ((index == 0) && (length > 64)) {
                count += 512;
                transform(input, pos);
                length -= 64;
                pos += 64;
            } else {
                count += 8;
                buffer[index] = input[pos];
                if (index >= 63) {
                    transform(buffer, 0);
                }
                pos++;
                length--;
            }
        }
    }

    /**
     * Pads to 56 bytes mod 64 with 0x80 then zeros, appends the 64-bit bit count least significant
     * byte first, and writes the state into digestBits little-endian.
     */
    private void finish() {
        byte bits[] = new byte[8];
        for (int i = 0; i < 8; i++) {
            // The length is captured before padding because the padding updates count.
            bits[i] = (byte) ((count >>> (i * 8)) & 0xff);
        }
        // add padding followed by length of the message
        int index = (int) (count >> 3) & 0x3f;
        // With 10 bytes buffered, 46 padding bytes reach 56 and the 8 length bytes fill the block
        // to 64. With 60 buffered, 60 padding bytes spill into a second block, which ends at 128.
        int padLength = (index < 56) ? (56 - index) : (120 - index);
        byte padding[] = new byte[padLength];
        padding[0] = (byte) 0x80;
        // pad
        engineUpdate(padding, 0, padding.length);
        // append length in bits
        engineUpdate(bits, 0, bits.length);
        // update states
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                digestBits[i * 4 + j] = (byte) ((state[i] >>> (j * 8)) & 0xff);
            }
        }
    }

    /**
     * Completes the computation and resets the digest.
     * @return the 16-byte MD5 digest
     */
    public byte[] engineDigest() {

        // The result is copied before init replaces digestBits, and the reset means the next
        // update starts a new message.
        finish();
        byte digest[] = new byte[16];
        System.arraycopy(digestBits, 0, digest, 0, 16);
        // perform cleanup
        init();
        return digest;
    }
}
