/*
 * Converts between Java primitives and byte arrays, and writes numbers, booleans and ASCII byte
 * text as decimal ASCII. Big-endian getters and setters pack and unpack shorts, ints, longs and
 * floats at a given offset, and some getters have a reversed, little-endian variant. The text
 * writers come in three forms: addAsASCII into a fixed byte array, with bounds checked by
 * ensureCapacity; exportAsASCII to an OutputStream; and exportAsASCII to a ByteBuffer. Each writer
 * returns the number of bytes it wrote, so callers can advance their own offset. The numeric
 * writers share the minimum-value texts and the power-of-ten table built in the static block, and
 * the double writers call appendFraction and the integer writers in turn. The remaining helpers
 * copy, compare, search, concatenate, trim and read streams into arrays.
 */
package com.welmevio.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javolution.lang.MathLib;

/**
 * Byte utils
 * 
 * 
 */

public class ByteUtil {

    /**
     * Width in bytes of each primitive's binary form. These match what the setters and getters
     * touch: setInt and getInt cover INT_BYTES positions from the offset, and setLong and getLong
     * cover LONG_BYTES.
     */
    public static final int      BYTE_BYTES = 1,                           
                                 CHAR_BYTES = 2,                        
                                 SHORT_BYTES = 2,                           
                                 INT_BYTES = 4,                        
                                 LONG_BYTES = 8,                                 
                                 FLOAT_BYTES = 4,                             
                                 DOUBLE_BYTES = 8;

    /**
     * ASCII bytes written for boolean true. Its length of four is why addAsASCII(boolean) checks
     * for room up to offset plus 4 before copying.
     */
    static final byte[] TRUE = new byte[] { 't', 'r', 'u', 'e' };

    /**
     * ASCII bytes written for boolean false. Its length of five matches the offset plus 5 capacity
     * check in addAsASCII(boolean).
     */
    static final byte[] FALSE = new byte[] { 'f', 'a', 'l', 's', 'e' };

    /**
     * Written by the double writers when the value is NaN, which they detect because the value
     * does not equal itself.
     */
    static final byte[] NaN = new byte[] { 'N', 'a', 'N' };

    /**
     * Written for a zero double only when the private double writers get a negative digit count.
     * The public double writers always pass 4, so they write a zero as a single '0' instead.
     */
    static final byte[] ZERO_ZERO = new byte[] { '0', '.', '0' };

    /**
     * Written for positive infinity. The double writers test for it before any digit arithmetic,
     * because floorLog10 and the power-of-ten scaling have no finite result for it.
     */
    static final byte[] INFINITY = new byte[] { 'I', 'n', 'f', 'i', 'n',
            'i', 't', 'y' };

    /**
     * Written for negative infinity as one copy, rather than a sign followed by the positive text.
     */
    static final byte[] MINUS_INFINITY = new byte[] { '-', 'I', 'n', 'f', 'i',
            'n', 'i', 't', 'y' };
    
    /**
     * Decimal text of Byte.MIN_VALUE, the four bytes of "-128", filled in the static block. The
     * byte writers copy it instead of taking the sign-and-negate path when the value is the
     * minimum.
     */
    static final byte[] BYTE_MIN_VALUE;
    
    /**
     * Decimal text of Short.MIN_VALUE, filled in the static block. The short writers copy it when
     * the value equals the minimum.
     */
    static final byte[] SHORT_MIN_VALUE;
    
    /**
     * Decimal text of Integer.MIN_VALUE. Negating that minimum in int arithmetic wraps back to the
     * same negative number, so the int writers' sign-and-negate path would recurse without end on
     * it.
     */
    static final byte[] INT_MIN_VALUE;
    
    /**
     * Decimal text of Long.MIN_VALUE: twenty bytes, sign included. The long writers use it because
     * negating Long.MIN_VALUE wraps to itself, and the value has no positive long counterpart.
     */
    static final byte[] LONG_MIN_VALUE;

    /**
     * Public table where index i holds 10 to the power i, for i from 0 to 18. 10^18 is the largest
     * power of ten that fits in a long, which is why the table has 19 entries.
     */
    public static final long[] POWERS_OF_10 = { 1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L,
            100000000L, 1000000000L, 10000000000L, 100000000000L, 1000000000000L, 10000000000000L,
            100000000000000L, 1000000000000000L, 10000000000000000L, 100000000000000000L, 1000000000000000000L };

    /**
     * Private table with the same powers of ten, filled in the static block and read by the double
     * writers. Its length of 19 bounds both the digits limit and the plain-notation check on the
     * scale exponent.
     */
    private static final long[] POW10_LONG;
    
    static {
         // Each minimum-value text comes from the wrapper's toString and getBytes, then is copied
         // into an array of exactly that length. For example, Integer.MIN_VALUE becomes the eleven
         // bytes of "-2147483648".
         byte[] cc = Byte.toString(Byte.MIN_VALUE).getBytes();
         BYTE_MIN_VALUE = new byte[cc.length];
         System.arraycopy(cc, 0, BYTE_MIN_VALUE, 0, cc.length);
         cc = Short.toString(Short.MIN_VALUE).getBytes();
         SHORT_MIN_VALUE = new byte[cc.length];
         System.arraycopy(cc, 0, SHORT_MIN_VALUE, 0, cc.length);
         cc = Integer.toString(Integer.MIN_VALUE).getBytes();
         INT_MIN_VALUE = new byte[cc.length];
         System.arraycopy(cc, 0, INT_MIN_VALUE, 0, cc.length);
         cc = Long.toString(Long.MIN_VALUE).getBytes();
         LONG_MIN_VALUE = new byte[cc.length];
         System.arraycopy(cc, 0, LONG_MIN_VALUE, 0, cc.length);
         // Filled here so the double writers can look up 10^exp by index, for exp from 0 to 18.
         POW10_LONG = new long[] { 1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L,
                 1000000000L, 10000000000L, 100000000000L, 1000000000000L, 10000000000000L, 100000000000000L,
                 1000000000000000L, 10000000000000000L, 100000000000000000L, 1000000000000000000L };
    }


    /**
     * Unboxes each element into a new array of the same length. A null array throws
     * NullPointerException at bb.length; a null element throws it from byteValue.
     */
    public static byte[] toPrimitive(Byte[] bb) {
        byte[] data = new byte[bb.length];

        for (int i = 0; i < bb.length; i++) {
            data[i] = bb[i].byteValue();
        }

        return data;
    }

    /**
     * Returns a new array holding the full contents of source, or null for null input.
     */
    public static byte[] copy(byte[] source) {
        if (source == null)
            return null;

        // Passes the whole range, so the bounds check in the padded overload never fails from this
        // call.
        return copy(source, 0, source.length);
    }

    /**
     * Copies without padding, so a range that runs past the end of source throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] copy(byte[] source, int offset, int length) {
        return copy(source, offset, length, false);
    }

    /**
     * Returns a new array of exactly length bytes taken from source at offset. With pad true, a
     * range past the end of source is allowed and the missing tail stays zero. For a null source
     * or a zero length, the source reference itself comes back, not a new array, so a caller that
     * writes into the result may be writing into source. Example: a 5-byte source, offset 3,
     * length 4 and pad true give the bytes at 3 and 4 followed by two zeros.
     */
    public static byte[] copy(byte[] source, int offset, int length,
            boolean pad) {
        // A length of zero returns source at once, even when offset is outside the array.
        if (source == null || length == 0)
            return source;

        // The range check matters only when padding is off. With pad true, execution goes on to
        // the clamped copy.
        if (source.length < offset + length) {
            if (!pad) {
                throw new ArrayIndexOutOfBoundsException();
            }
        }

        byte[] bb = new byte[length];

        // Copies the smaller of length and what remains after offset. Offset must still not exceed
        // source.length, or the count goes negative and arraycopy throws.
        System.arraycopy(source, offset, bb, 0, Math.min(length, source.length
                - offset));
        return bb;
    }

    /**
     * Compares all of source with compare. source.length is read before the delegate's null checks
     * run, so a null source throws NullPointerException here, while a null compare returns false.
     */
    public static boolean isEquals(byte[] source, byte[] compare)
            throws IndexOutOfBoundsException {
        return isEquals(source, 0, source.length, compare);
    }

    /**
     * True only when compare has exactly length bytes and they equal source[offset] through
     * source[offset+length-1], position by position. A null array gives false, and a window past
     * the end of source throws IllegalArgumentException. A shorter compare is not a prefix match:
     * source {1,2,3} with offset 0 and length 3, against {1,2}, returns false at the length check.
     */
    public static boolean isEquals(byte[] source, int offset, int length,
            byte[] compare) throws IndexOutOfBoundsException {

        if (source == null || compare == null)
            return false;

        if (source.length < offset + length) {
            throw new IllegalArgumentException();
        }

        if (compare.length != length) {
            return false;
        }

        // The index runs over source positions; i minus offset maps each one back to its position
        // in compare.
        for (int i = offset; i < offset + length; i++) {
            if (source[i] != compare[i - offset]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Whole-array form of the short comparison. A null source throws at source.length before the
     * delegate's null check runs.
     */
    public static boolean isEquals(short[] source, short[] compare)
            throws IndexOutOfBoundsException {
        return isEquals(source, 0, source.length, compare);
    }

    /**
     * Same rules as the byte window comparison, applied to shorts. Lengths must match exactly,
     * null gives false, and a window past the end of source throws IllegalArgumentException.
     */
    public static boolean isEquals(short[] source, int offset, int length,
            short[] compare) throws IndexOutOfBoundsException {

        if (source == null || compare == null)
            return false;

        if (source.length < offset + length) {
            throw new IllegalArgumentException();
        }

        if (compare.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (source[offset + i] != compare[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Whole-array form of the short-to-byte comparison. Compare must hold two bytes for each short
     * in source.
     */
    public static boolean isEquals(short[] source, byte[] compare)
            throws IndexOutOfBoundsException {
        return isEquals(source, 0, source.length, compare);
    }

    /**
     * Treats compare as big-endian short pairs. Compare must be exactly twice length bytes, and
     * source[offset + i] must equal compare[2i] as its high byte and compare[2i+1] as its low
     * byte. Example: the short 0x1234 matches the bytes 0x12, 0x34 but not 0x34, 0x12.
     */
    public static boolean isEquals(short[] source, int offset, int length,
            byte[] compare) throws IndexOutOfBoundsException {
        if (source == null || compare == null)
            return false;

        if (source.length < offset + length) {
            throw new IllegalArgumentException();
        }

        if (compare.length != length * 2) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            byte high, low;

            // The shift and the 0xFF mask take the high eight bits of the signed short. The byte
            // cast then gives the same signed value the compare array holds; 0x80 becomes -128 on
            // both sides.
            high = (byte) (source[offset + i] >> 8 & 0xFF);
            low = (byte) (source[offset + i] & 0xff);

            if (high != compare[i * 2] || low != compare[i * 2 + 1]) {
                return false;
            }
        }

        return true;

    }

    /**
     * Initiates a byte array of length size filled with the given value.
     * 
     * @param size
     * @param b
     * @return
     */
    public static byte[] initByte(int size, byte b) {
        // Fills element by element. A negative size throws NegativeArraySizeException from the
        // allocation, and a zero size gives an empty array.
        byte[] bb = new byte[size];
        for (int i = 0; i < size; i++) {
            bb[i] = b;
        }
        return bb;
    }

    /**
     * Converts a byte array into a short array. Two bytes will be parsed at a
     * time to generate a short.
     * 
     * @param byteArray
     *            : byte array to parse.
     * @return A short array with byteArray.length/2 elements.
     */
    public static short[] toShortArray(byte[] byteArray) {
        // An odd length is rejected before allocation, because the last byte would have no
        // partner.
        if (byteArray.length % 2 != 0) {
            throw new RuntimeException("Invalid array length "
                    + byteArray.length + ". It must be a multiple of 2.");
        }

        short[] ss = new short[byteArray.length / 2];

        for (int i = 0; i < ss.length; i++) {
            // Byte 2i is the high half and byte 2i+1 the low half. The 0xFF00 and 0xFF masks
            // remove the sign extension a negative byte gets when promoted. So the bytes 0x80,
            // 0x01 give 0x8001, which the short cast reads as -32767.
            ss[i] = (short) (((short) byteArray[2 * i] << 8 & 0xFF00) | ((short) byteArray[2 * i + 1] & 0xFF));
        }

        return ss;
    }

    /**
     * Always returns an array of offset plus length bytes, filled from offset. If the stream ends early, the unread tail
     * stays zero, and the caller cannot tell how many bytes were real. Reads go in chunks of at
     * most 512 bytes, so 1000 bytes are read as 512 and then up to 488.
     */
    public static byte[] inputStreamToByteArray(InputStream is, int offset,
            int length) throws IOException {

        // The first offset positions of the result are never read into, so they stay zero. From
        // here on, offset is reused as the write cursor.
        byte[] bb = new byte[offset + length];
        int chunkSize = 512;
        int read = 0, totalRead = 0;

        // The first request is capped at the chunk size. A length of 0 requests 0 bytes; read
        // returns 0 for that, and the total check below returns at once with an array of offset
        // zeros.
        int effectiveLength = (length > chunkSize) ? chunkSize : length;

        // InputStream.read may return fewer bytes than requested. The loop continues until length
        // bytes are in, or read signals end of stream with -1.
        while ((read = is.read(bb, offset, effectiveLength)) != -1) {
            totalRead += read;
            offset += read;

            // Returns as soon as the requested count is reached. Each request is never larger than
            // what is still missing, so totalRead cannot go past length.
            if (totalRead >= length)
                return bb;

            // Keeps the current request size unless fewer bytes are missing. Example: with length
            // 1000, a short first read of 300 leaves 700 missing, so the next request stays at
            // 512.
            effectiveLength = (length - totalRead > effectiveLength) ? effectiveLength
                    : (length - totalRead);
        }

        return bb;
    }

    /**
     * Reads is to end of stream and returns exactly the bytes read; an empty stream gives an empty
     * array. The stream is wrapped in a BufferedInputStream, so the many two-byte reads are served
     * from its buffer rather than from is directly. Neither stream is closed here.
     */
    public static byte[] inputStreamToByteArray(InputStream is)
            throws IOException {

        final int INITIAL_CAPACITY = 8;

        final int CHUNK_SIZE = 2;

        // Starts small and doubles through expandSize as data arrives.
        byte[] bb = new byte[INITIAL_CAPACITY];
        BufferedInputStream bis = new BufferedInputStream(is);
        int read = 0, totalRead = 0, offset = 0;

        // Each call requests at most CHUNK_SIZE bytes at the current write position.
        while ((read = bis.read(bb, offset, CHUNK_SIZE)) != -1) {
            totalRead += read;
            offset += read;

            // Grows whenever the next two-byte read might not fit, keeping offset plus CHUNK_SIZE
            // within bb.length. Trace with full reads: after 6 bytes, 6 + 2 = 8 still fits the
            // 8-byte array; after 8 bytes, 10 exceeds 8 and the array doubles to 16.
            if ((totalRead + CHUNK_SIZE) > bb.length) {
                bb = expandSize(bb, 2);
            }
        }

        // Trims the working array to the bytes actually read, since its capacity is usually
        // larger.
        byte[] newArray = new byte[totalRead];
        System.arraycopy(bb, 0, newArray, 0, totalRead);

        return newArray;
    }

    /**
     * Multiplies the array size by the given factor, keeping its content.
     * 
     * @param source
     * @param factor
     * @return the new array
     */
    public static byte[] expandSize(byte[] source, int factor) {
        // The old content sits at the front of the new array and zeros follow it. Factor must be
        // at least 1 for a non-empty source, because a smaller array cannot take the copy of every
        // source byte.
        byte[] newArray = new byte[source.length * factor];
        System.arraycopy(source, 0, newArray, 0, source.length);
        return newArray;
    }

    /**
     * Tests bit number position of the byte at offset, where bit 0 is the least significant.
     * Example: byte 0x05 has bits 0 and 2 set, so position 2 gives true and position 1 gives
     * false. An arithmetic shift of a negative byte still leaves the wanted bit in the lowest
     * place before the mask.
     */
    public static boolean getBoolean(byte[] container, int offset, int position) {
        return ((container[offset] >> position) & 0x01) > 0;
    }

    public static void setByte(byte[] container, byte value, int offset) {
        container[offset] = value;
    }

    /**
     * Big-endian: the high byte goes to offset and the low byte to offset + 1, so 0x1234 is stored
     * as 0x12, 0x34. getShort reads it back.
     */
    public static void setShort(byte[] container, short value, int offset) {
        container[offset] = (byte) ((value >> 8) & 0xff);
        container[offset + 1] = (byte) (value & 0xff);
    }

    /**
     * Most significant byte first: 0x01020304 is stored as 01 02 03 04 at offset through offset +
     * 3. getInt with reverse false is the inverse.
     */
    public static void setInt(byte[] container, int value, int offset) {
        container[offset] = (byte) ((value >> 24) & 0xff);
        container[offset + 1] = (byte) ((value >> 16) & 0xff);
        container[offset + 2] = (byte) ((value >> 8) & 0xff);
        container[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Stores the IEEE 754 bit pattern from Float.floatToIntBits in big-endian order. That method
     * maps every NaN to one canonical pattern, so a NaN payload is not kept.
     */
    public static void setFloat(byte[] container, float value, int offset) {
        setInt(container, Float.floatToIntBits(value), offset);
    }

    /**
     * Eight bytes, most significant first, each taken by shifting right in steps of eight bits.
     * getLong with reverse false reads it back.
     */
    public static void setLong(byte[] container, long value, int offset) {
        container[offset] = (byte) ((value >> 56) & 0xff);
        container[offset + 1] = (byte) ((value >> 48) & 0xff);
        container[offset + 2] = (byte) ((value >> 40) & 0xff);
        container[offset + 3] = (byte) ((value >> 32) & 0xff);
        container[offset + 4] = (byte) ((value >> 24) & 0xff);
        container[offset + 5] = (byte) ((value >> 16) & 0xff);
        container[offset + 6] = (byte) ((value >> 8) & 0xff);
        container[offset + 7] = (byte) (value & 0xff);
    }

    /**
     * Copies all of value into container starting at offset. Container needs value.length bytes of
     * room from there, or arraycopy throws.
     */
    public static void setByteArray(byte[] container, byte[] value, int offset) {
        System.arraycopy(value, 0, container, offset, value.length);
    }

    public static byte getByte(byte[] container, int offset) {
        return container[offset];
    }

    /**
     * Inverse of setShort. The high byte is shifted up and masked with 0xFF00, and the low byte is
     * masked with 0xFF so its sign bits cannot spill into the high half.
     */
    public static short getShort(byte[] container, int offset) {
        return (short) ((((short) container[offset] << 8) & 0xFF00) | (container[offset + 1] & 0xff));
    }

    /**
     * Big-endian read; see the three-argument form.
     */
    public static int getInt(byte[] container, int offset) {
        return getInt(container, offset, false);
    }

    /**
     * Reads four bytes as one int. With reverse false the byte at offset is the most significant;
     * with reverse true the byte at offset + 3 is, which is little-endian order. Bytes 01 02 03 04
     * give 0x01020304 normally and 0x04030201 reversed. Each byte is sign-extended when promoted,
     * so each shifted term is masked to its own eight bits before the OR.
     */
    public static int getInt(byte[] container, int offset, boolean reverse) {
        if (reverse) {
            return ((container[offset + 3] << 24) & 0xFF000000)
                    | ((container[offset + 2] << 16) & 0xFF0000)
                    | ((container[offset + 1] << 8) & 0xFF00)
                    | (container[offset] & 0xff);
        } else {
            return ((container[offset] << 24) & 0xFF000000)
                    | ((container[offset + 1] << 16) & 0xFF0000)
                    | ((container[offset + 2] << 8) & 0xFF00)
                    | (container[offset + 3] & 0xff);
        }
    }

    /**
     * Same byte orders as getInt, but widened to long and masked, so the result lies between 0 and
     * 4294967295. Bytes FF FF FF FF give 4294967295 here, where getInt gives -1.
     */
    public static long getUnsignedInt(byte[] container, int offset,
            boolean reverse) {
        if (reverse) {
            return (((long) container[offset + 3] << 24) & 0xFF000000L)
                    | (((long) container[offset + 2] << 16) & 0xFF0000L)
                    | (((long) container[offset + 1] << 8) & 0xFF00L)
                    | (container[offset] & 0xffL);
        } else {
            return (((long) container[offset] << 24) & 0xFF000000L)
                    | (((long) container[offset + 1] << 16) & 0xFF0000L)
                    | (((long) container[offset + 2] << 8) & 0xFF00L)
                    | (container[offset + 3] & 0xffL);
        }
    }

    /**
     * Big-endian read; pairs with setFloat.
     */
    public static float getFloat(byte[] container, int offset) {
        return getFloat(container, offset, false);
    }

    /**
     * Rebuilds the int bits with getInt and converts them with Float.intBitsToFloat. Only reverse
     * false reads back what setFloat wrote.
     */
    public static float getFloat(byte[] container, int offset, boolean reverse) {
        return Float.intBitsToFloat(getInt(container, offset, reverse));
    }

    /**
     * Big-endian read; pairs with setLong.
     */
    public static long getLong(byte[] container, int offset) {
        return getLong(container, offset, false);
    }

    /**
     * Eight-byte version of getInt: reverse false treats offset as the most significant byte,
     * reverse true treats offset + 7 as it. Each byte is cast to long before shifting, because an
     * int shift by 32 or more uses only the low five bits of the distance. Each term is then
     * masked to remove sign extension.
     */
    public static long getLong(byte[] container, int offset, boolean reverse) {
        if (reverse) {
            return ((((long) container[offset + 7] << 56) & 0xFF00000000000000L)
                    | (((long) container[offset + 6] << 48) & 0xFF000000000000L)
                    | (((long) container[offset + 5] << 40) & 0xFF0000000000L)
                    | (((long) container[offset + 4] << 32) & 0xFF00000000L)
                    | (((long) container[offset + 3] << 24) & 0xFF000000L)
                    | (((long) container[offset + 2] << 16) & 0xFF0000L)
                    | (((long) container[offset + 1] << 8) & 0xFF00L) 
                    | (((long) container[offset]) & 0xffL));
        } else {
            return ((((long) container[offset] << 56) & 0xFF00000000000000L)
                    | (((long) container[offset + 1] << 48) & 0xFF000000000000L)
                    | (((long) container[offset + 2] << 40) & 0xFF0000000000L)
                    | (((long) container[offset + 3] << 32) & 0xFF00000000L)
                    | (((long) container[offset + 4] << 24) & 0xFF000000L)
                    | (((long) container[offset + 5] << 16) & 0xFF0000L)
                    | (((long) container[offset + 6] << 8) & 0xFF00L) 
                    | (((long) container[offset + 7]) & 0xffL));
        }
    }

    /**
     * Returns a new array holding a copy of length bytes from offset. An out-of-range request
     * throws from arraycopy after the allocation.
     */
    public static byte[] getByteArray(byte[] container, int offset, int length) {
        byte[] bb = new byte[length];
        System.arraycopy(container, offset, bb, 0, length);
        return bb;
    }

    /* ************************ Util functions ************************ */

    /**
     * Converts a short array into a Byte array. Two bytes will be generated per
     * element.
     * 
     * @param shortArray
     * @return
     */
    public static byte[] fromShortArray(short[] shortArray) {
        // Whole-array conversion. A null input passes length 0, and the overload returns null.
        return fromShortArray(shortArray, 0, shortArray == null ? 0
                : shortArray.length);
    }

    /**
     * Writes each short as two big-endian bytes, the inverse of toShortArray: {0x1234} becomes
     * {0x12, 0x34}. Null input gives null, and the range offset to offset + length must lie inside
     * shortArray.
     */
    public static byte[] fromShortArray(short[] shortArray, int offset,
            int length) {
        if (shortArray == null)
            return null;

        byte[] bb = new byte[length * 2];

        for (int i = 0; i < length; i++) {
            bb[i * 2] = (byte) ((shortArray[offset + i] >> 8) & 0xFF);
            bb[i * 2 + 1] = (byte) (shortArray[offset + i] & 0xff);
        }

        return bb;
    }

    /**
     * Simple search for the first position where all of match appears in response, trying each
     * start in turn; the cost grows with the product of both lengths. Returns -1 for a null
     * response or no match. An empty match returns 0, and a match longer than response returns -1
     * without entering the loop.
     */
    public static int getIndexOf(byte[] response, byte[] match) {
        if (response == null)
            return -1;

        int index = -1;

        // The upper bound stops at the last start where match still fits, so response[i + j] stays
        // in range.
        for (int i = 0; i <= response.length - match.length; i++) {
            boolean matches = true;

            for (int j = 0; j < match.length; j++) {
                if (response[i + j] != match[j]) {
                    matches = false;
                    break;
                }
            }

            if (matches) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Returns the first index whose byte equals match, or -1. Each byte is promoted to a signed
     * int before the comparison, so match must be in -128 to 127. Passing 200 never finds a 0xC8
     * byte, because that byte reads as -56.
     */
    public static int getIndexOf(byte[] response, int match) {
        if (response == null)
            return -1;

        for (int i = 0; i < response.length; i++) {
            if (response[i] == match) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Aggregates two bytes arrays.
     * 
     * @param buff1
     *            - byte array one.
     * @param offset1
     *            - offset.
     * @param length1
     *            - length.
     * @param buff2
     *            - byte array two
     * @param offset2
     *            - offset.
     * @param length2
     *            - length.
     * @return Aggregated byte array.
     */
    public static byte[] aggregate(byte[] buff1, int offset1, int length1,
            byte[] buff2, int offset2, int length2) {

        // Joins the range of buff1 and the range of buff2 into one array. When one side is null or
        // empty, the result is copy of the other range. That copy hands back the other array
        // itself if it is also null or zero-length, so two empty inputs yield buff2, possibly
        // null, rather than a new array.
        if (buff1 == null || length1 == 0)
            return copy(buff2, offset2, length2);

        if (buff2 == null || length2 == 0)
            return copy(buff1, offset1, length1);

        if (length1 == 0 || length2 == 0)
            return new byte[0];

        // Both ranges are non-empty: a new array holds the first range followed by the second.
        byte[] bb = new byte[length1 + length2];

        System.arraycopy(buff1, offset1, bb, 0, length1);
        System.arraycopy(buff2, offset2, bb, length1, length2);
        return bb;
    }

    /**
     * Clears bb in place; a null or empty array is left alone.
     */
    public static void toZero(byte[] bb) {
        if (bb == null || bb.length <= 0)
            return;
        for (int i = 0; i < bb.length; i++)
            bb[i] = 0;
    }

    /**
     * Content-based hash from Arrays.hashCode, consistent with Arrays.equals; a null array gives
     * 0.
     */
    public static int hashcode(byte[] bb) {
        return Arrays.hashCode(bb);
    }

    /**
     * Removes trailing carriage return, line feed and space bytes; tabs and leading whitespace
     * stay. Returns bytes itself when nothing is removed, otherwise a shorter copy, and an
     * all-whitespace array becomes empty. Example: "ab \r\n" gives "ab".
     */
    public static byte[] trim(byte[] bytes) {
        int i = bytes.length - 1;
        while (i >= 0
                && (bytes[i] == '\r' || bytes[i] == '\n' || bytes[i] == '\n' || bytes[i] == ' ')) {
            i--;
        }

        if (i + 1 != bytes.length) {
            return Arrays.copyOf(bytes, i + 1);
        } else {
            return bytes;
        }
    }

    /**
     * Increments an array of unsigned bytes.
     * 
     * @param bb
     * @param index
     *            index of the byte to increment
     */
    public static void incrementTag(byte[] bb, int index) {
        // Treats bb as a big-endian unsigned counter and adds one at index, carrying toward index
        // 0: {0x00, 0xFF} at index 1 becomes {0x01, 0x00}. An index at or past the end leaves bb
        // unchanged.
        if (bb == null || bb.length <= index)
            return;

        // A 0xFF byte overflows: it becomes zero and the carry moves one place to the left.
        if (bb[index] == (byte) 0xFF) {
            // The carry has reached the most significant byte, so the whole counter wraps to
            // zeros; {0xFF, 0xFF} at index 1 ends as {0x00, 0x00}.
            if (index == 0) {
                for (int i = 0; i < bb.length; i++)
                    bb[i] = 0x00;
            } else {
                bb[index] = 0x00;
                incrementTag(bb, index - 1);
            }
        } else {
            // No overflow: the byte is incremented in place, so 0x7F becomes 0x80, stored as -128.
            bb[index]++;
        }
    }

    /**
     * Validate if a byte array match a pattern.
     * 
     * @param bb
     *            - byte array.
     * @param offset
     *            - offset.
     * @param match
     *            - pattern
     * @param matchCase
     *            - case sensitive.
     * @return true if the byte array match the pattern. Otherwise, false;
     * @throws IllegalArgumentException
     *             - NULL_ARGUMENT. One of the arguments is null. LENGTH_MISMATCH.
     *             The length of the pattern has to be less than or equal to the length of
     *             the buffer.
     */
    public static boolean startsWith(byte[] bb, int offset, byte[] match,
            boolean matchCase) {

        if (bb == null || match == null)
            throw new IllegalArgumentException("NULL_ARGUMENT");

        // With a 4-byte bb, offset 2 and a 3-byte pattern, 3 is greater than 2, so the call throws
        // before comparing anything.
        if (match.length > bb.length - offset)
            throw new IllegalArgumentException("LENGTH_MISMATCH");

        // Case-sensitive mode compares raw bytes. Otherwise only ASCII letters are folded, using
        // the fixed gap of 32 between 'a' and 'A'.
        for (int i = 0; i < match.length; i++) {
            if (matchCase) {
                if (match[i] != bb[offset + i])
                    return false;
            } else {
                // Lower case
                if (bb[offset + i] >= 'a' && bb[offset + i] <= 'z') {
                    if (match[i] >= 'a' && match[i] <= 'z') {
                        if (match[i] != bb[offset + i])
                            return false;
                    } else if (match[i] >= 'A' && match[i] <= 'Z') {
                        // Buffer byte lowercase, pattern uppercase: they match when the pattern
                        // equals the buffer byte minus 32, as with 'h' (104) in the buffer and 'H'
                        // (72) in the pattern.
                        if (match[i] != bb[offset + i] - 32)
                            return false;
                    } else {
                        // A letter in the buffer never matches a non-letter in the pattern.
                        return false;
                    }
                    // Upper case
                } else if (bb[offset + i] >= 'A' && bb[offset + i] <= 'Z') {
                    if (match[i] >= 'A' && match[i] <= 'Z') {
                        if (match[i] != bb[offset + i])
                            return false;
                    } else if (match[i] >= 'a' && match[i] <= 'z') {
                        // Buffer byte uppercase, pattern lowercase: they match when the pattern
                        // byte is 32 above the buffer byte.
                        if (match[i] != bb[offset + i] + 32)
                            return false;
                    } else {
                        return false;
                    }
                } else if (match[i] != bb[offset + i])
                    return false;
            }
        }

        return true;
    }

    /**
     * Concatenates two byte arrays.
     * 
     * @param bb1
     * @param bb2
     * @return
     */
    public static byte[] concatenate(byte[] bb1, byte[] bb2) {
        // Neither array may be null. Unlike aggregate, empty inputs still produce a new array.
        byte[] bb = new byte[bb1.length + bb2.length];
        System.arraycopy(bb1, 0, bb, 0, bb1.length);
        System.arraycopy(bb2, 0, bb, bb1.length, bb2.length);
        return bb;
    }
    
    /**
     * Converts byte value into a String and write into the data array. 
     * @param value
     * @param data
     * @param offset
     * @return
     */
    public static int addAsASCII(byte value, byte[] data, int offset) {
        // Writes value in decimal at data[offset] and returns the bytes written, sign included.
        // Zero writes '0', the minimum copies BYTE_MIN_VALUE, and any other negative writes '-'
        // and recurses on the negated value; that value is an int, so the int overload handles it.
        // ensureCapacity throws when a piece would run past the end of data, and the sign may
        // already be written when the digits then do not fit.
        if (value <= 0) {
            if (value == 0) {
                ensureCapacity(data, offset+1);
                data[offset] = '0';
                return 1;
            } else if (value == Byte.MIN_VALUE) {
                return addAsASCII(ByteUtil.BYTE_MIN_VALUE, data, offset);
            } else {
                ensureCapacity(data, offset+1);
                data[offset] = '-';                
                return 1 + addAsASCII(-value, data, offset+1);
            }
        } else {
            // digitLength gives the decimal digit count, so the slot for the last digit is known
            // before any digit is produced.
            int digits = MathLib.digitLength(value);
            ensureCapacity(data, offset+digits);
            int i = offset+digits-1;

            byte j;
            
            // Produces digits from least to most significant, filling right to left, and stops
            // when the quotient reaches zero. Trace for 57: slot offset + 1 gets '7', value
            // becomes 5, slot offset gets '5', and 2 is returned.
            for(;;) {
                j = (byte)(value/10);            
                // For a positive value, value - j*10 is the remainder mod 10, i.e. the lowest
                // digit.
                data[i] = (byte)('0' + value - j*10);
                if (j == 0)
                    return digits;                
                value = j;
                i--;
            }
        }
    }

    /**
     * Streams the decimal text of value to os and returns the byte count. Zero and negatives are
     * handled here. A positive value is widened and passed to the long writer, and a negated value
     * is an int and goes to the int writer.
     */
    public static int  exportAsASCII(byte value, OutputStream os) throws IOException {
        if (value <= 0) {
            if (value == 0) {
                os.write('0');
                return 1;
            } else if (value == Byte.MIN_VALUE) {
                return exportAsASCII(BYTE_MIN_VALUE, os);
            } else {
                os.write('-');                
                return 1 + exportAsASCII(-value, os);
            }
        } else {
            return exportAsASCII((long) value, os);
        }              
    }
    
    /**
     * ByteBuffer form of the byte writer. Each put advances the buffer position and throws
     * BufferOverflowException when the buffer is full, leaving any earlier bytes written.
     */
    public static int  exportAsASCII(byte value, ByteBuffer buffer) throws IOException {
        if (value <= 0) {
            if (value == 0) {
                buffer.put((byte)'0');
                return 1;
            } else if (value == Byte.MIN_VALUE) {
                return exportAsASCII(BYTE_MIN_VALUE, buffer);
            } else {
                buffer.put((byte)'-');                
                return 1 + exportAsASCII(-value, buffer);
            }
        } else {
            return exportAsASCII((long) value, buffer);
        }              
    }    
    
    /**
     * Stores the low eight bits of c, so only characters up to 0xFF keep their value. It always
     * writes one byte.
     */
    public static int addAsASCII(char c, byte[] data, int offset) {
        ensureCapacity(data, offset+1);
        data[offset] = (byte) c;
        return 1;
    }
    
    /**
     * OutputStream.write(int) keeps only the low eight bits of c.
     */
    public static int  exportAsASCII(char c, OutputStream os) throws IOException {
        os.write(c);
        return 1;
    }
    
    /**
     * The cast keeps the low eight bits, and put advances the position by one.
     */
    public static int  exportAsASCII(char c, ByteBuffer buffer) throws IOException {        
        buffer.put((byte)c);
        return 1;
    }
    
    /**
     * Converts short value into a String and write into the data array.
     * @param value
     * @param data
     * @param offset
     * @return
     */
    public static int addAsASCII(short value, byte[] data, int offset) {
        // Short form of the byte writer: zero, then the minimum, then the sign-and-recurse path
        // through the int overload, then digits right to left. Returns the byte count, including
        // any sign.
        if (value <= 0) {
            if (value == 0) {
                ensureCapacity(data, offset+1);
                data[offset] = '0';
                return 1;
            } else if (value == Short.MIN_VALUE) {
                return addAsASCII(ByteUtil.SHORT_MIN_VALUE, data, offset);
            } else {
                ensureCapacity(data, offset+1);
                data[offset] = '-';                
                return 1 + addAsASCII(-value, data, offset+1);
            }
        } else {
            int digits = MathLib.digitLength(value);
            ensureCapacity(data, offset+digits);
            int i = offset+digits-1;

            short j;
            
            // The same right-to-left loop as the byte version, in short arithmetic. For 3000 it
            // fills '0', '0', '0' from the right and then '3'.
            for(;;) {
                j = (short)(value/10);            
                data[i] = (byte)('0' + value - j*10);
                if (j == 0)
                    return digits;                
                value = j;
                i--;
            }
        }
    }

    /**
     * Writes short text to os. Positive values are widened to the long writer; negatives go
     * through the int writer after the sign.
     */
    public static int  exportAsASCII(short value, OutputStream os) throws IOException {
        if (value <= 0) {
            if (value == 0) {
                os.write('0');                    
                return 1;
            } else if (value == Short.MIN_VALUE) {
                return exportAsASCII(ByteUtil.SHORT_MIN_VALUE, os);
            } else {                
                os.write('-');                    
                return 1 + exportAsASCII(-value, os);
            }
        } else {
            return exportAsASCII((long)value, os);
        }      
    }
    
    /**
     * ByteBuffer form of the short writer, with the same dispatch as the OutputStream form.
     */
    public static int  exportAsASCII(short value, ByteBuffer buffer) throws IOException {
        if (value <= 0) {
            if (value == 0) {
                buffer.put((byte)'0');
                return 1;
            } else if (value == Short.MIN_VALUE) {
                return exportAsASCII(ByteUtil.SHORT_MIN_VALUE, buffer);
            } else {
                buffer.put((byte)'-');
                return 1 + exportAsASCII(-value, buffer);
            }
        } else {
            return exportAsASCII((long)value, buffer);
        }      
    }
    
    /**
     * Converts an integer value into a String and write into the data array.
     * @param value
     * @param data
     * @param offset
     * @return
     */
    public static int addAsASCII(int value, byte[] data, int offset) {
        // Int writer into data; returns the bytes written. Integer.MIN_VALUE is handled by the
        // copied text, because negating it wraps to itself.
        if (value <= 0) {
            if (value == 0) {
                ensureCapacity(data, offset+1);
                data[offset] = '0';
                return 1;
            } else if (value == Integer.MIN_VALUE) {
                return addAsASCII(ByteUtil.INT_MIN_VALUE, data, offset);
            } else {
                ensureCapacity(data, offset+1);
                data[offset] = '-';                
                // For other negatives -value is positive, so the recursion reaches the digit
                // branch. The total is one plus the digit count; -45 gives 3.
                return 1 + addAsASCII(-value, data, offset+1);
            }
        } else {
            // For a positive int, digitLength is between 1 and 10, the width of Integer.MAX_VALUE.
            int digits = MathLib.digitLength(value);
            ensureCapacity(data, offset+digits);
            int i = offset+digits-1;
                        
            int j;
            
            // The same remainder loop as the narrower writers, in int arithmetic.
            for(;;) {
                j = value/10;            
                data[i] = (byte)('0' + value - j*10);
                if (j == 0)
                    return digits;                
                value = j;
                i--;
            }
        }
    }

    /**
     * Streams int text. The minimum is copied whole, and positive values are widened to the long
     * writer, which produces the digits.
     */
    public static int exportAsASCII(int value, OutputStream os) throws IOException {
        if (value <= 0) {
            if (value == 0) {
                os.write('0');                    
                return 1;
            } else if (value == Integer.MIN_VALUE) {
                return exportAsASCII(ByteUtil.INT_MIN_VALUE, os);
            } else {                
                os.write('-');                    
                return 1 + exportAsASCII(-value, os);
            }
        } else {
            return exportAsASCII((long)value, os);
        }      
    }
    
    /**
     * ByteBuffer form of the int writer, with the same dispatch as the OutputStream form.
     */
    public static int  exportAsASCII(int value, ByteBuffer buffer) throws IOException {
        if (value <= 0) {
            if (value == 0) {
                buffer.put((byte)'0');
                return 1;
            } else if (value == Integer.MIN_VALUE) {
                return exportAsASCII(INT_MIN_VALUE, buffer);
            } else {
                buffer.put((byte)'-');
                return 1 + exportAsASCII(-value, buffer);
            }
        } else {
            return exportAsASCII((long)value, buffer);
        }      
    }
    
    /**
     * Converts a long value into a String and write into the data array.
     * @param value
     * @param data
     * @param offset
     * @return
     */
    public static int addAsASCII(long value, byte[] data, int offset) {
        // Long writer into data; returns the bytes written, including a sign. Long.MIN_VALUE is
        // copied from LONG_MIN_VALUE because it cannot be negated.
        if (value <= 0) {
            if (value == 0) {
                ensureCapacity(data, offset+1);
                data[offset] = '0';
                return 1;
            } else if (value == Long.MIN_VALUE) {
                return addAsASCII(ByteUtil.LONG_MIN_VALUE, data, offset);
            } else {
                ensureCapacity(data, offset+1);
                data[offset] = '-';                
                return 1 + addAsASCII(-value, data, offset+1);
            }
        } else {
            // digitLength of a positive long is at most 19.
            int digits = MathLib.digitLength(value);
            ensureCapacity(data, offset+digits);
            int i = offset+digits-1;
                        
            long j;
            
            // Right-to-left remainder loop in long arithmetic. For 1000000 it writes six zeros
            // from the right and then '1'.
            for(;;) {
                j = value/10;            
                data[i] = (byte)('0' + value - j*10);
                if (j == 0)
                    return digits;                
                value = j;
                i--;
            }
        }
    }
    
    /**
     * Streams long text. Negatives become a sign plus the positive case, and the minimum is copied
     * as text. Positive values take an unrolled path chosen by digit count: the digits go into
     * locals units first, then are written most significant first, since a stream cannot be
     * written backwards. The return value is the digit count; the negative branch adds the sign
     * byte.
     */
    public static int  exportAsASCII(long value, OutputStream os) throws IOException {
        if (value <= 0) {
            if (value == 0) {
                os.write('0');                        
                return 1;
            } else if (value == Long.MIN_VALUE) {
                return exportAsASCII(LONG_MIN_VALUE, os);
            } else {                
                os.write('-');                
                return 1 + exportAsASCII(-value, os);
            }
        } else {
            int digits = MathLib.digitLength(value);
            
            // Nineteen digits, the widest positive long: b19 gets the units digit and b1 the
            // leading digit, then b1 through b19 are written in order.
            if (digits == 19) {
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                // Each step takes the lowest digit as value minus ten times value/10, then drops
                // it from value. The same pattern repeats for every slot.
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b6 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b5 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b4 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b3 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b2 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b1 = (byte)('0' + value - j*10);
                // Output starts at b1, because a nineteen-digit value fills every slot.
                os.write(b1);
                os.write(b2);
                os.write(b3);
                os.write(b4);
                os.write(b5);
                os.write(b6);
                os.write(b7);
                os.write(b8);
                os.write(b9);
                os.write(b10);
                os.write(b11);
                os.write(b12);
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 18) {
                // Eighteen digits: the units land in b19 and the leading digit in b2, so writing
                // starts at b2 and b1 is never assigned.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b6 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b5 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b4 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b3 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b2 = (byte)('0' + value - j*10);
                value = j;
                os.write(b2);
                os.write(b3);
                os.write(b4);
                os.write(b5);
                os.write(b6);
                os.write(b7);
                os.write(b8);
                os.write(b9);
                os.write(b10);
                os.write(b11);
                os.write(b12);
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 17) {
                // Seventeen digits fill b19 back to b3, and output starts at b3.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b6 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b5 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b4 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b3 = (byte)('0' + value - j*10);
                value = j;

                os.write(b3);
                os.write(b4);
                os.write(b5);
                os.write(b6);
                os.write(b7);
                os.write(b8);
                os.write(b9);
                os.write(b10);
                os.write(b11);
                os.write(b12);
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 16) {
                // Sixteen digits fill b19 back to b4. For 10^15, b4 gets '1' and b5 to b19 get
                // '0'.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b6 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b5 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b4 = (byte)('0' + value - j*10);
                value = j;

                os.write(b4);
                os.write(b5);
                os.write(b6);
                os.write(b7);
                os.write(b8);
                os.write(b9);
                os.write(b10);
                os.write(b11);
                os.write(b12);
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 15) {
                // Fifteen digits fill b19 down to b5 and are written from b5.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b6 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b5 = (byte)('0' + value - j*10);
                value = j;
                
                os.write(b5);
                os.write(b6);
                os.write(b7);
                os.write(b8);
                os.write(b9);
                os.write(b10);
                os.write(b11);
                os.write(b12);
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 14) {
                // Fourteen digits use slots b6 to b19 and are written from b6.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b6 = (byte)('0' + value - j*10);
                value = j;

                os.write(b6);
                os.write(b7);
                os.write(b8);
                os.write(b9);
                os.write(b10);
                os.write(b11);
                os.write(b12);
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 13) {
                // Thirteen digits use slots b7 to b19 and are written from b7.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                os.write(b7);
                os.write(b8);
                os.write(b9);
                os.write(b10);
                os.write(b11);
                os.write(b12);
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 12) {
                // Twelve digits use slots b8 to b19; 999999999999 puts '9' in each.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                os.write(b8);
                os.write(b9);
                os.write(b10);
                os.write(b11);
                os.write(b12);
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 11) {
                // Eleven digits use slots b9 to b19 and are written from b9.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                os.write(b9);
                os.write(b10);
                os.write(b11);
                os.write(b12);
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 10) {
                // Ten digits, the width of the largest int, use slots b10 to b19. For 2147483647,
                // b10 gets '2' and b19 gets '7'.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;
 
                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                os.write(b10);
                os.write(b11);
                os.write(b12);
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 9) {
                // Nine digits use slots b11 to b19 and are written from b11.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;
 
                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                os.write(b11);
                os.write(b12);
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 8) {
                // Eight digits use slots b12 to b19. For 12345678, b12 gets '1' and b19 gets '8'.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;
                os.write(b12);
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 7) {
                // Seven digits use slots b13 to b19 and are written from b13.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                os.write(b13);
                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 6) {
                // Six digits use slots b14 to b19 and are written from b14.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                os.write(b14);
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 5) {
                // Five digits use slots b15 to b19. For 40960: b15 '4', b16 '0', b17 '9', b18 '6',
                // b19 '0'.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                os.write(b15);
                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 4) {
                // Four digits use slots b16 to b19, so 4096 is written as '4', '0', '9', '6'.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                os.write(b16);
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 3) {
                // Three digits: for 305, b19 gets '5', b18 '0' and b17 '3', written in that
                // reverse order as "305".
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                os.write(b17);
                os.write(b18);
                os.write(b19);
            } else if (digits == 2) {
                // Two digits: for 42, b19 gets '2' and b18 gets '4'.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;
                os.write(b18);
                os.write(b19);
            } else if (digits == 1) {
                // A single digit is 1 to 9 here, so it is written directly as '0' plus the value.
                os.write((byte)('0' + value));
            }
            // Every value with 1 to 19 digits matches exactly one branch, so exactly digits bytes
            // have been written.
            return digits;
        }      
    }
    
    /**
     * ByteBuffer form of the long writer, with the same unrolled branches. A branch computes all
     * its digits before the first put, so an overflow midway leaves only the leading digits in the
     * buffer.
     */
    public static int  exportAsASCII(long value, ByteBuffer buffer) throws IOException {
        if (value <= 0) {
            if (value == 0) {
                buffer.put((byte)'0');                        
                return 1;
            } else if (value == Long.MIN_VALUE) {
                return exportAsASCII(LONG_MIN_VALUE, buffer);
            } else {                
                buffer.put((byte)'-');                
                return 1 + exportAsASCII(-value, buffer);
            }
        } else {
            int digits = MathLib.digitLength(value);
            
            // Nineteen digits fill every slot from b1 to b19, with the units in b19, and are put
            // starting from b1.
            if (digits == 19) {
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b6 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b5 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b4 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b3 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b2 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b1 = (byte)('0' + value - j*10);
                buffer.put(b1);
                buffer.put(b2);
                buffer.put(b3);
                buffer.put(b4);
                buffer.put(b5);
                buffer.put(b6);
                buffer.put(b7);
                buffer.put(b8);
                buffer.put(b9);
                buffer.put(b10);
                buffer.put(b11);
                buffer.put(b12);
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 18) {
                // Eighteen digits: b1 stays unassigned and the puts begin at b2.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b6 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b5 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b4 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b3 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b2 = (byte)('0' + value - j*10);
                value = j;
                buffer.put(b2);
                buffer.put(b3);
                buffer.put(b4);
                buffer.put(b5);
                buffer.put(b6);
                buffer.put(b7);
                buffer.put(b8);
                buffer.put(b9);
                buffer.put(b10);
                buffer.put(b11);
                buffer.put(b12);
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 17) {
                // Seventeen digits occupy b3 to b19, put from b3.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b6 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b5 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b4 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b3 = (byte)('0' + value - j*10);
                value = j;
                buffer.put(b3);
                buffer.put(b4);
                buffer.put(b5);
                buffer.put(b6);
                buffer.put(b7);
                buffer.put(b8);
                buffer.put(b9);
                buffer.put(b10);
                buffer.put(b11);
                buffer.put(b12);
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 16) {
                // Sixteen digits occupy b4 to b19, put from b4.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b6 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b5 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b4 = (byte)('0' + value - j*10);
                value = j;

                buffer.put(b4);
                buffer.put(b5);
                buffer.put(b6);
                buffer.put(b7);
                buffer.put(b8);
                buffer.put(b9);
                buffer.put(b10);
                buffer.put(b11);
                buffer.put(b12);
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 15) {
                // Fifteen digits occupy b5 to b19, put from b5.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b6 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b5 = (byte)('0' + value - j*10);
                value = j;
                
                buffer.put(b5);
                buffer.put(b6);
                buffer.put(b7);
                buffer.put(b8);
                buffer.put(b9);
                buffer.put(b10);
                buffer.put(b11);
                buffer.put(b12);
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 14) {
                // Fourteen digits occupy b6 to b19, put from b6.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b6 = (byte)('0' + value - j*10);
                value = j;

                buffer.put(b6);
                buffer.put(b7);
                buffer.put(b8);
                buffer.put(b9);
                buffer.put(b10);
                buffer.put(b11);
                buffer.put(b12);
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 13) {
                // Thirteen digits occupy b7 to b19, put from b7.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b7 = (byte)('0' + value - j*10);
                value = j;
 buffer.put(b7);
                buffer.put(b8);
                buffer.put(b9);
                buffer.put(b10);
                buffer.put(b11);
                buffer.put(b12);
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 12) {
                // Twelve digits occupy b8 to b19, put from b8.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b8 = (byte)('0' + value - j*10);
                value = j;
                 buffer.put(b8);
                buffer.put(b9);
                buffer.put(b10);
                buffer.put(b11);
                buffer.put(b12);
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 11) {
                // Eleven digits occupy b9 to b19, put from b9.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b9 = (byte)('0' + value - j*10);
                value = j;
 
                buffer.put(b9);
                buffer.put(b10);
                buffer.put(b11);
                buffer.put(b12);
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 10) {
                // Ten digits occupy b10 to b19, put from b10.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;
 
                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b10 = (byte)('0' + value - j*10);
                value = j;
                
                buffer.put(b10);
                buffer.put(b11);
                buffer.put(b12);
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 9) {
                // Nine digits occupy b11 to b19; 123456789 puts '1' in b11 and '9' in b19.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;
 
                j = value/10;            
                b11 = (byte)('0' + value - j*10);
                value = j;
                
                buffer.put(b11);
                buffer.put(b12);
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 8) {
                // Eight digits occupy b12 to b19, put from b12.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b12 = (byte)('0' + value - j*10);
                value = j;
                buffer.put(b12);
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 7) {
                // Seven digits occupy b13 to b19, put from b13.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b13 = (byte)('0' + value - j*10);
                value = j;
                buffer.put(b13);
                buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 6) {
                // Six digits occupy b14 to b19, put from b14.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b14 = (byte)('0' + value - j*10);
                value = j;
buffer.put(b14);
                buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 5) {
                // Five digits occupy b15 to b19, put from b15.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b15 = (byte)('0' + value - j*10);
                value = j;

buffer.put(b15);
                buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 4) {
                // Four digits occupy b16 to b19, put from b16.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b16 = (byte)('0' + value - j*10);
                value = j;

buffer.put(b16);
                buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 3) {
                // Three digits occupy b17 to b19, put from b17.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;

                j = value/10;            
                b17 = (byte)('0' + value - j*10);
                value = j;
buffer.put(b17);
                buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 2) {
                // Two digits occupy b18 and b19, put from b18.
                long j;
                byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19;
                j = value/10;            
                b19 = (byte)('0' + value - j*10);
                value = j;
                
                j = value/10;            
                b18 = (byte)('0' + value - j*10);
                value = j;
buffer.put(b18);
                buffer.put(b19);
            } else if (digits == 1) {
                // A single digit from 1 to 9 is put directly.
                buffer.put((byte)('0' + value));
            }
            // Returns the digit count; a caller in the negative branch adds one for the sign.
            return digits;
        }      
    }
   
    /**
     * Converts boolean value into a String and write into the data array.
     * @param b
     * @param data
     * @param offset
     * @return
     */
    public static int addAsASCII(boolean b, byte[] data, int offset) {
        // Copies "true" or "false" after checking for 4 or 5 bytes of room from offset, and
        // returns the length copied.
        if (b) {
            ensureCapacity(data, offset+4);
            System.arraycopy(TRUE, 0, data, offset, TRUE.length);
            return TRUE.length;
        } else {
            ensureCapacity(data, offset+5);
            System.arraycopy(FALSE, 0, data, offset, FALSE.length);
            return FALSE.length;   
        }
    }

    /**
     * Streams the fixed true or false text and returns its length, 4 or 5.
     */
    public static int exportAsASCII(boolean b, OutputStream os) throws IOException {
        if (b) {
            return exportAsASCII(TRUE, os);
        } else {
            return exportAsASCII(FALSE, os);   
        }
    }
    
    /**
     * ByteBuffer form; put throws BufferOverflowException if fewer bytes remain than the text
     * needs.
     */
    public static int exportAsASCII(boolean b, ByteBuffer buffer) throws IOException {
        if (b) {
            return exportAsASCII(TRUE, buffer);
        } else {
            return exportAsASCII(FALSE, buffer);   
        }
    }    
    
    /**
     * Converts double value into a String and write into the data array
     * @param d
     * @param data
     * @param offset
     * @return
     */
    public static int addAsASCII(double d, byte[] data, int offset) {
        // Writes d with four significant digits. When the leading digit's exponent is 4 or more,
        // the output is scientific: 230000 becomes "2.3E5". Smaller magnitudes are written
        // plainly: 3.45 becomes "3.45", 1/3 becomes "0.3333" and 0.05 becomes "0.05".
        return addAsASCII(d, 4, data, offset);
    }

    /**
     * Core double formatter into data. It handles the special values, zero and the sign, then
     * splits d into a decimal exponent e and an integer mantissa m with digits significant digits,
     * and chooses scientific or plain output. A negative digits asks for the shorter of 16 or 17
     * digits that gives back d exactly. Returns the bytes written.
     */
    private static int addAsASCII(double d, int digits, byte[] data, int offset) {
        // digits above 19 is rejected because the lookup of 10^(digits-1) in POW10_LONG only
        // reaches 10^18.
        if (digits > 19)
            throw new IllegalArgumentException("digits: " + digits);
        // Only NaN is unequal to itself.
        if (d != d) {
            return addAsASCII(NaN, data, offset); // NaN.
        } else if (d == Double.POSITIVE_INFINITY) {
            return addAsASCII(INFINITY, data, offset); // Infinity.
        } else if (d == Double.NEGATIVE_INFINITY) {
            return addAsASCII(MINUS_INFINITY, data, offset); // -Infinity.
        } else if (d == 0.0d) {
            // 0.0 and -0.0 compare equal, so both reach this branch and a negative zero is written
            // without its sign.
            if (digits < 0) {
                return addAsASCII(ZERO_ZERO, data, offset);
            } else { // Positive zero.
                return addAsASCII('0', data, offset);
            } 
        } else if (d < 0.0) {
            // The sign is written once and the magnitude is formatted after it, which is why the
            // result is one plus the recursive count.
            addAsASCII('-', data, offset);
            return 1 + addAsASCII(-d, digits, data, offset + 1);
        } 
        // e is the power of ten of the leading digit: 1 for 12.5 and -2 for 0.05.
        int e = MathLib.floorLog10(d);
        long m;
        if (digits < 0) {
            // Scales d to 17 significant digits, then drops one digit to get a 16-digit candidate.
            // If m16 scaled back equals d exactly, 16 digits are enough; otherwise 17 are kept.
            long m17 = MathLib.toLongPow10(d, 16 - e);
            long m16 = m17 / 10L;
            double dd = MathLib.toDoublePow10(m16, e - 16 + 1);
            if (dd == d) {
                digits = 16;
                m = m16;
            } else {
                digits = 17;
                m = m17;
            }
        } else {            
            // Scales d by 10^(digits-1-e) so that m holds digits significant digits as a long; for
            // 3.45 with four digits, m is 3450.
            m = MathLib.toLongPow10(d, digits - 1 - e);
        }
        // Scientific form is used when the leading digit's exponent reaches the digit count,
        // meaning the integer part alone would need more digits than are kept. Trace for 230000: e
        // = 5, m = 2300, k = 2, remainder 300, fraction ".3", then "E5", giving "2.3E5".
        if (e >= digits) {
            // Use scientific notation.
            long pow10 = POW10_LONG[digits-1];
            // m has digits digits, so dividing by 10^(digits-1) isolates the leading digit.
            int k = (int) (m / pow10); // First digit.
            int c = addAsASCII((char) ('0' + k), data, offset);
            m -= pow10 * k;
            // The rest of the mantissa becomes the fraction, with digits-1 places so that leading
            // zeros are kept.
            int nb = appendFraction(m, digits-1, data, offset + c);
            
            c += nb;
            c += addAsASCII('E', data, offset + c);
            // Here e is at least digits, so for a positive digit count the exponent is written
            // without a minus sign.
            c += addAsASCII(e, data, offset + c);
            return c;
        } else {
            // Use plain notation.
            int exp = digits - e - 1;
            int c = 0;
            // exp is the number of m's digits that fall after the decimal point: 3 for 3.45 and 5
            // for 0.05. When exp is 19 or more, 10^exp is outside the table; the integer part is
            // then 0, and m goes whole into the fraction.
            if (exp < POW10_LONG.length) {
                long pow10 = POW10_LONG[exp];
                // l is the integer part, written by the long writer, and m keeps only the
                // fractional digits. For 3.45, l = 3 and m = 450.
                long l = m / pow10;
                c = addAsASCII(l, data, offset);
                m -= pow10 * l;
            } else {
                c = addAsASCII('0', data, offset);
            }
            // For 0.05, l = 0 writes "0", then m = 5000 with five places gives ".05".
            return c += appendFraction(m, exp, data, offset + c);
        }
    }
    
    /**
     * Streams d with four significant digits, by the same rules as the array writer.
     */
    public static int exportAsASCII(double d, OutputStream os) throws IOException {
        return exportAsASCII(d, 4, os);
    }
    
    private static int exportAsASCII(double d, int digits, OutputStream os) throws IOException {
        if (digits > 19)
            throw new IllegalArgumentException("digits: " + digits);
        if (d != d) {
            return exportAsASCII(NaN, os); // NaN.
        } else if (d == Double.POSITIVE_INFINITY) {
            return exportAsASCII(INFINITY, os); // Infinity.
        } else if (d == Double.NEGATIVE_INFINITY) {
            return exportAsASCII(MINUS_INFINITY, os); // -Infinity.
        } else if (d == 0.0d) {
            if (digits < 0) {
                return exportAsASCII(ZERO_ZERO, os);
            } else { // Positive zero.
                // A zero of either sign writes a single '0'.
                os.write((byte) '0');                
                return 1;
            } 
        } else if (d < 0.0) {            
            os.write((byte)'-');
            // Same sign handling as the array form: one '-' and then the magnitude.
            return 1 + exportAsASCII(-d, digits, os);
        } 
        int e = MathLib.floorLog10(d);
        long m;
        if (digits < 0) {
            long m17 = MathLib.toLongPow10(d, 16 - e);
            long m16 = m17 / 10L;
            double dd = MathLib.toDoublePow10(m16, e - 16 + 1);
            if (dd == d) {
                digits = 16;
                m = m16;
            } else {
                digits = 17;
                m = m17;
            }
        } else {            
            m = MathLib.toLongPow10(d, digits - 1 - e);
        }
        // Same choice as the array form: scientific when e is at least digits.
        if (e >= digits) {
            // Use scientific notation.
            long pow10 = POW10_LONG[digits-1];
            int k = (int) (m / pow10); // First digit.
            int c = exportAsASCII((char) ('0' + k), os);
            m -= pow10 * k;
            int nb = appendFraction(m, digits-1, os);
            
            c += nb;
            c += exportAsASCII('E', os);
            c += exportAsASCII(e, os);
            return c;
        } else {
            // Use plain notation.
            int exp = digits - e - 1;
            int c = 0;
            // Same table limit as the array form; beyond it the integer part is written as "0".
            if (exp < POW10_LONG.length) {
                long pow10 = POW10_LONG[exp];
                long l = m / pow10;
                c = exportAsASCII(l, os);
                m -= pow10 * l;
            } else {
                c = exportAsASCII('0', os);
            }
            // The fraction always begins with '.', so plain output always has a decimal point: 1.0
            // becomes "1.0", since m = 1000 leaves l = 1 and a fraction of 0.
            return c += appendFraction(m, exp, os);
        }
    }
    
    /**
     * Writes '.' followed by l as a fraction with digits places. Leading zeros fill the places l
     * does not reach, trailing zeros are removed, and an l of zero gives ".0". For l = 50 with 3
     * places: length is 2, one '0' is padded, 50 shrinks to 5, and the result is ".05". Returns
     * the bytes written.
     */
    private static int appendFraction(long l, int digits, byte[] data, int offset) {
        int c = addAsASCII('.', data, offset);
        if (l == 0) { // 0
            c +=  addAsASCII('0', data, offset + c);
        } else {
            int length = MathLib.digitLength(l);
            // Padding uses the length before trailing zeros are removed, so the leading zeros
            // reflect l's true position.
            for (int j = length; j < digits; j++) {
                c +=  addAsASCII('0', data, offset + c);
            }
            // Remove zeros at the end.
            while (l % 10 == 0) {
                l /= 10;            
            }
            c += addAsASCII(l, data, offset + c);
        }
        return c;
    }
    
    /**
     * Stream form of the fraction writer, with the same padding and trimming; l of 450 with 3
     * places gives ".45".
     */
    private static int appendFraction(long l, int digits, OutputStream os) throws IOException {
        int c = exportAsASCII('.', os);
        if (l == 0) { // 0
            c += exportAsASCII('0', os);
        } else {
            int length = MathLib.digitLength(l);
            for (int j = length; j < digits; j++) {
                c +=  exportAsASCII('0', os);
            }
            // Remove zeros at the end.
            while (l % 10 == 0) {
                l /= 10;            
            }
            c += exportAsASCII(l, os);
        }
        return c;
    }
    
    /**
     * Converts a text in ASCII format byte array into a String and write into the data array
     * @param text
     * @param data
     * @param offset
     * @return
     */
    public static int addAsASCII(byte[] text, byte[] data, int offset) {
        // Copies bytes that are already ASCII without change; text must not be null.
        return addAsASCII(text, 0, text.length, data, offset);
    }
    
    public static int addAsASCII(byte[] text, int textOffset, int length, byte[] data, int offset) {
        // Only the end of the target range is checked; offset and textOffset must already be
        // valid.
        ensureCapacity(data, offset+length);
        System.arraycopy(text, textOffset, data, offset, length);
        return length;
    }
    
    /**
     * Writes all of text to os and returns its length.
     */
    public static int exportAsASCII(byte[] text, OutputStream os) throws IOException {
        return exportAsASCII(text, 0, text.length, os);
    }   
    
    /**
     * Puts all of text into the buffer and returns its length.
     */
    public static int exportAsASCII(byte[] text, ByteBuffer buffer) throws IOException {
        return exportAsASCII(text, 0, text.length, buffer);
    }
    
    /**
     * Passes the range straight to OutputStream.write and reports length as the count written.
     */
    public static int exportAsASCII(byte[] text, int textOffset, int length, OutputStream os) throws IOException {
        os.write(text, textOffset, length);
        return length;
    }    
    
    /**
     * ByteBuffer.put with a range checks the remaining space first and transfers nothing when it
     * is short, throwing BufferOverflowException.
     */
    public static int exportAsASCII(byte[] text, int textOffset, int length, ByteBuffer buffer) throws IOException {
        buffer.put(text, textOffset, length);
        return length;
    }
    
    /**
     * i is the exclusive end index a write needs. If it goes past data.length, this throws
     * ArrayIndexOutOfBoundsException with the message BUFFER_OVERFLOW. Writers that emit several
     * pieces check each piece separately, so an overflow can leave earlier pieces written, such as
     * the '-' of a negative number.
     */
    private static void ensureCapacity(byte[] data, int i) {
        if (i > data.length) {
            throw new ArrayIndexOutOfBoundsException("BUFFER_OVERFLOW");
        }
    }    
    
    /**
     * Console self-check. It formats sample longs and doubles with the stream writers, parses each
     * result back and prints an error line on mismatch. It then reads a fixed byte array through
     * both stream readers and prints the lengths.
     */
    public static void main(String [] args) {
        
        try {
            ByteArrayOutputStream baos = null;
            // One value for each digit count from 1 to 19, so every unrolled branch of the long
            // writer is exercised.
            long[] positives = {1,12,123,1234,12345,123456,1234567,12345678,123456789,1234567890,12345678901l,
                                123456789012l,1234567890123l, 12345678901234l, 123456789012345l, 1234567890123456l, 
                                12345678901234567l, 123456789012345678l, 1234567890123456789l};
            
            long[] negatives = new long[positives.length];
            
            // These doubles need at most four significant digits, the precision the public double
            // writers keep; 23e4 takes the scientific branch.
            double[] dpositives = { 1.,3.45, 10.01, 23e4};
            double[] dnegatives = new double[positives.length];
            int counter = 0;
            for (long l : positives) {
                // The array index on the left is evaluated before positives[counter++] increments
                // counter, so element k receives minus element k.
                negatives[counter] = -positives[counter++];
            }
            
            counter = 0;
            for (double l : dpositives) {
                dnegatives[counter] = -dpositives[counter++];
            }
            
            baos = new ByteArrayOutputStream(256);
            
            for (long l : positives) {
                // reset empties the stream so each value is parsed on its own.
                baos.reset();
                exportAsASCII(l, baos);
                String s = new String(baos.toByteArray());
                // parseLong throws on malformed output; the exception lands in the catch at the
                // end and stops the run.
                long l2 = Long.parseLong(s);
                System.out.println(s);
                if (l != l2) {
                    System.out.println("ERROR " + l);
                }
            }
            
            for (long l : negatives) {
                baos.reset();
                exportAsASCII(l, baos);
                String s = new String(baos.toByteArray());
                long l2 = Long.parseLong(s);
                System.out.println(s);
                if (l != l2) {
                    System.out.println("ERROR! original " + l  + " exported: " + s);
                }
            }
            
            for (double l : dpositives) {
                baos.reset();
                exportAsASCII(l, baos);
                String s = new String(baos.toByteArray());
                double l2 = Double.parseDouble(s);
                System.out.println(s);
                if (l != l2) {
                    System.out.println("ERROR! original " + l  + " exported: " + s);
                }
            }
            
            for (double l : dnegatives) {
                baos.reset();
                exportAsASCII(l, baos);
                String s = new String(baos.toByteArray());
                double l2 = Double.parseDouble(s);
                System.out.println(s);
                if (l != l2) {
                    System.out.println("ERROR! original " + l  + " exported: " + s);
                }
            }            
            
            byte[] bb = {0, 0, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1};
            
            System.out.println("bb: " + bb.length);
            
            ByteArrayInputStream bais = new ByteArrayInputStream(bb);
            
            // Requests 10 bytes of the array, so the result has exactly 10.
            byte[] b1 = inputStreamToByteArray(bais, 0, 10);
            
            System.out.println("b1: " + b1.length);
            
            bais = new ByteArrayInputStream(bb);
            
            // Requests 50 bytes, fewer than the array holds, so the result length is 50.
            b1 = inputStreamToByteArray(bais, 0, 50);
            
            System.out.println("b1: " + b1.length);
            
            bais = new ByteArrayInputStream(bb);
            
            // The unbounded reader returns exactly as many bytes as the array holds.
            b1 = inputStreamToByteArray(bais);
            
            System.out.println("full b1: " + b1.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True for a null or zero-length array.
     */
    public static final boolean isVoid(byte[] epc) {
        return epc == null || epc.length == 0;
    }
    

}
