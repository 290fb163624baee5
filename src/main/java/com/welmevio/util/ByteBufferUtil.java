/*
 * Writes one boxed primitive or a String into a ByteBuffer at its current position and advances
 * the position. With convertToVisible, each number, boolean or char is written as the bytes of its
 * text form in the platform default charset. Without it, the value is written in its fixed-width
 * binary form in the buffer's byte order. Strings are always written as text, and any other type
 * is rejected.
 */
package com.welmevio.util;

import java.nio.ByteBuffer;

public class ByteBufferUtil {

    /**
     * The caller must leave enough room, because ByteBuffer put methods throw
     * BufferOverflowException when too little space remains, and a read-only buffer throws
     * ReadOnlyBufferException. For example, Integer 1234 takes four bytes as text ("1234") and
     * four as binary, while Integer 7 takes one byte as text and four as binary.
     */
    public static void addInBuffer(ByteBuffer buf, Object obj, boolean convertToVisible) {
        // A null obj fails here with NullPointerException before any byte is written.
        Class<?> targetClass = obj.getClass();
        if (targetClass.isPrimitive()) {
            if ("byte".equals(targetClass.getName())) {
                if (convertToVisible) {
                    buf.put(Byte.toString(((Byte) obj).byteValue()).getBytes());

                } else {
                    buf.put(((Byte) obj).byteValue());

                }
            } else if ("short".equals(targetClass.getName())) {
                if (convertToVisible) {
                    buf.put(Short.toString(((Short) obj).shortValue()).getBytes());

                } else {
                    buf.putShort(((Short) obj).shortValue());

                }
            } else if ("int".equals(targetClass.getName())) {
                if (convertToVisible) {
                    buf.put(Integer.toString(((Integer) obj).intValue()).getBytes());

                } else {
                    buf.putInt(((Integer) obj).intValue());

                }
            } else if ("long".equals(targetClass.getName())) {
                if (convertToVisible) {
                    buf.put(Long.toString(((Long) obj).longValue()).getBytes());

                } else {
                    buf.putLong(((Long) obj).longValue());

                }
            } else if ("float".equals(targetClass.getName())) {
                if (convertToVisible) {
                    buf.put(Float.toString(((Float) obj).floatValue()).getBytes());

                } else {
                    buf.putFloat(((Float) obj).floatValue());

                }
            } else if ("double".equals(targetClass.getName())) {
                if (convertToVisible) {
                    buf.put(Double.toString(((Double) obj).doubleValue()).getBytes());

                } else {
                    buf.putDouble(((Double) obj).doubleValue());

                }
            } else if ("boolean".equals(targetClass.getName())) {
                if (convertToVisible) {
                    buf.put(Boolean.toString(((Boolean) obj).booleanValue()).getBytes());

                } else {
                    buf.put((byte) (((Boolean) obj).booleanValue() ? 1 : 0));

                }
            } else if ("char".equals(targetClass.getName())) {
                if (convertToVisible) {
                    buf.put(Character.toString((((Character) obj).charValue())).getBytes());

                } else {
                    buf.putChar(((Character) obj).charValue());

                }
            }
        } else if (obj instanceof Byte) {
            // The text form of a Byte such as -5 is the two bytes "-5", while the binary form is
            // the single raw byte.
            if (convertToVisible) {
                buf.put(Byte.toString(((Byte) obj).byteValue()).getBytes());

            } else {
                buf.put(((Byte) obj).byteValue());
            }
        } else if (obj instanceof Short) {
            // The binary form is two bytes, but the text form varies in length: 10000 becomes five
            // bytes of text.
            if (convertToVisible) {
                buf.put(Short.toString(((Short) obj).shortValue()).getBytes());

            } else {
                buf.putShort(((Short) obj).shortValue());
            }
        } else if (obj instanceof Integer) {
            if (convertToVisible) {
                buf.put(Integer.toString(((Integer) obj).intValue()).getBytes());

            } else {
                buf.putInt(((Integer) obj).intValue());
            }
        } else if (obj instanceof Long) {
            // The binary form is always eight bytes, however small the value is.
            if (convertToVisible) {
                buf.put(Long.toString(((Long) obj).longValue()).getBytes());

            } else {
                buf.putLong(((Long) obj).longValue());
            }
        } else if (obj instanceof Float) {
            if (convertToVisible) {
                buf.put(Float.toString(((Float) obj).floatValue()).getBytes());

            } else {
                buf.putFloat(((Float) obj).floatValue());
            }
        } else if (obj instanceof Double) {
            if (convertToVisible) {
                buf.put(Double.toString(((Double) obj).doubleValue()).getBytes());

            } else {
                buf.putDouble(((Double) obj).doubleValue());
            }
        } else if (obj instanceof Boolean) {
            // The text form is "true" or "false", four or five bytes, while the binary form is one
            // byte: 1 for true and 0 for false.
            if (convertToVisible) {
                buf.put(Boolean.toString(((Boolean) obj).booleanValue()).getBytes());

            } else {
                buf.put((byte) (((Boolean)obj).booleanValue() ? 1 : 0));
            }
        } else if (obj instanceof Character) {
            // The text form encodes the char in the default charset and may take more than one
            // byte, while the binary form is always two bytes via putChar.
            if (convertToVisible) {
                buf.put(Character.toString((((Character) obj).charValue())).getBytes());

            } else {
                buf.putChar(((Character) obj).charValue());
            }
        } else if (obj instanceof String) {
            // convertToVisible is ignored for Strings, and no length prefix or terminator is
            // written, so a reader must know where the text ends.
            buf.put(((String) obj).getBytes());
        } else {
            // Any other type, such as a byte[] or a Date, ends here with nothing written.
            throw new IllegalArgumentException("CANNOT_PROCESS_TYPE " + targetClass.getName());
        }
    }
}
