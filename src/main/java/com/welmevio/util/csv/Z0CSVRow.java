/*
 * Builds one delimited text row in preallocated byte buffers, one fixed-width buffer per column,
 * so values are formatted without creating a String for each. Callers append to a column through
 * the add overloads, which write bytes, shorts, ints, longs, booleans, doubles, raw bytes or hex
 * into that column's buffer and advance its entry in indexes. An export overload then writes each
 * column's used bytes joined by the separator, and clear resets the row for reuse. Every append
 * checks space through ensureCapacity and throws instead of growing the buffer. Doubles go through
 * appendInteger and appendFraction to produce plain or E notation.
 */
package com.welmevio.util.csv;

import com.welmevio.util.BitUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Random;

import javolution.lang.MathLib;

class Z0CSVRow {

	final static byte[] TRUE = new byte[] { 't', 'r', 'u', 'e' };

	final static byte[] FALSE = new byte[] { 'f', 'a', 'l', 's', 'e' };

	final static byte[] NaN = new byte[] { 'N', 'a', 'N' };
	
	final static byte[] ZERO_ZERO = new byte[] { '0', '.', '0' };

	final static byte[] INFINITY = new byte[] { 'I', 'n', 'f', 'i', 'n', 'i', 't', 'y' };

	final static byte[] MINUS_INFINITY = new byte[] { '-', 'I', 'n', 'f', 'i', 'n', 'i', 't', 'y' };

	/**
	 * These minimum values are kept as precomputed text because negating them overflows back to
	 * the same negative number, so the digit loops could not handle them.
	 */
	final static byte[] BYTE_MIN_VALUE = Byte.toString(Byte.MIN_VALUE).getBytes();

	final static byte[] SHORT_MIN_VALUE = Short.toString(Short.MIN_VALUE).getBytes();

	final static byte[] INT_MIN_VALUE = Integer.toString(Integer.MIN_VALUE).getBytes();

	final static byte[] LONG_MIN_VALUE = Long.toString(Long.MIN_VALUE).getBytes();

	/**
	 * One buffer per column, all of width maxColumnSize; only the first indexes[column] bytes of
	 * each hold data.
	 */
	byte[][] line;

	short entries;

	/**
	 * Per column, the next write position, which is also the number of bytes used so far.
	 */
	short[] indexes;

	Z0CSVRow(final short entries, final short maxColumnSize) {
		this.entries = entries;
		this.line = new byte[entries][maxColumnSize];
		this.indexes = new short[entries];
		clear();
	}

	int size() {
		return entries;
	}

	/**
	 * Resets every column to empty; export only reads bytes below indexes, so resetting indexes
	 * alone is what empties the row.
	 */
	void clear() {
		for (int i = 0, j = indexes.length; i < j; i++) {
			indexes[i] = 0;
		}
		for (int i = 0, j = line.length; i < j; i++) {
			// Uses the width of column 0 for every column, since the constructor gives all columns
			// the same width.
			for (int k = 0, l = line[0].length; k < l; k++) {
				line[i][k] = 0;
			}
		}

	}

	/**
	 * Empty columns still get their separator, so a row of n columns always has n-1 separators and
	 * no line terminator; the other two export overloads follow the same layout.
	 */
	void export(final OutputStream os, final byte separator) throws IOException {
		for (int i = 0; i < entries; i++) {
			if (indexes[i] > 0) {
				os.write(line[i], 0, indexes[i]);
			}
			if (i < (entries - 1)) {
				os.write(separator);
			}
		}
	}

	void export(final ByteBuffer buff, final byte separator) throws IOException {
		for (int i = 0; i < entries; i++) {
			if (indexes[i] > 0) {
				buff.put(line[i], 0, indexes[i]);
			}
			if (i < (entries - 1)) {
				buff.put(separator);
			}
		}
	}

	void export(final RandomAccessFile fileOutput, final byte separator) throws IOException {
		for (int i = 0; i < entries; i++) {
			if (indexes[i] > 0) {
				fileOutput.write(line[i], 0, indexes[i]);
			}
			if (i < (entries - 1)) {
				fileOutput.write(separator);
			}
		}
	}

	void add(final byte value, final short column) {
		byte num = value;
		// Zero is written directly; the minimum value is copied from its precomputed text; any
		// other negative gets a '-' and is negated before its digits are written.
		if (num <= 0) {
			if (num == 0) {
				ensureCapacity(indexes[column] + 1);
				line[column][indexes[column]] = '0';
				indexes[column]++;
				return;
			} else if (num == Byte.MIN_VALUE) {
				add(BYTE_MIN_VALUE, column);
				return;
			}
			ensureCapacity(indexes[column] + 1);
			line[column][indexes[column]] = '-';
			indexes[column]++;
			num = (byte) -num;// change to positive
		}
		// getting the length in chars of the int value
		final int size = MathLib.digitLength(num);

		ensureCapacity(indexes[column] + size);
		// Digits are filled right to left from the last reserved slot. For 305 at position 0, slot
		// 2 gets 5, slot 1 gets 0 and slot 0 gets 3, and the loop stops when the quotient reaches
		// 0.
		byte integerValue;
		// setting last position, and decreasing
		for (int i = ((indexes[column] + size) - 1);; i--) {
			// num - integerValue * 10 is num % 10
			if ((integerValue = (byte) (num / 10)) == 0) {
				line[column][i] = (byte) (((byte) '0' + num) - (integerValue * 10));
				break;
			}
			line[column][i] = (byte) (((byte) '0' + num) - (integerValue * 10));
			num = integerValue;
			continue;
		}
		indexes[column] += size;
	}

	void add(final char c, final short column) {
		ensureCapacity(indexes[column] + 1);
		line[column][indexes[column]] = (byte) c;
		indexes[column]++;
	}

	/**
	 * Same scheme as the byte overload, with short arithmetic.
	 */
	void add(final short value, final short column) {
		short num = value;
		if (num <= 0) {
			if (num == 0) {
				ensureCapacity(indexes[column] + 1);
				line[column][indexes[column]] = '0';
				indexes[column]++;
				return;
			} else if (num == Short.MIN_VALUE) {
				add(SHORT_MIN_VALUE, column);
				return;
			}
			ensureCapacity(indexes[column] + 1);
			line[column][indexes[column]] = '-';
			indexes[column]++;
			num = (short) -num;// change to positive
		}
		// getting the length in chars of the int value
		final int size = MathLib.digitLength(num);

		ensureCapacity(indexes[column] + size);
		short integerValue;
		// setting last position, and decreasing
		for (int i = ((indexes[column] + size) - 1);; i--) {
			// num - integerValue * 10 is num % 10
			if ((integerValue = (short) (num / 10)) == 0) {
				line[column][i] = (byte) (((byte) '0' + num) - (integerValue * 10));
				break;
			}
			line[column][i] = (byte) (((byte) '0' + num) - (integerValue * 10));
			num = integerValue;
			continue;
		}
		indexes[column] += size;
	}

	/**
	 * Same scheme as the byte overload; appendInteger uses this overload for the exponent after
	 * 'E'.
	 */
	void add(final int value, final short column) {
		int num = value;
		if (num <= 0) {
			if (num == 0) {
				ensureCapacity(indexes[column] + 1);
				line[column][indexes[column]] = '0';
				indexes[column]++;
				return;
			} else if (num == Integer.MIN_VALUE) {
				add(INT_MIN_VALUE, column);
				return;
			}
			ensureCapacity(indexes[column] + 1);
			line[column][indexes[column]] = '-';
			indexes[column]++;
			num = -num;// change to positive
		}
		// getting the length in chars of the int value
		final int size = MathLib.digitLength(num);

		ensureCapacity(indexes[column] + size);
		int integerValue;
		// setting last position, and decreasing
		for (int i = ((indexes[column] + size) - 1);; i--) {
			// num - integerValue * 10 is num % 10
			if ((integerValue = num / 10) == 0) {
				line[column][i] = (byte) (((byte) '0' + num) - (integerValue * 10));
				break;
			}
			line[column][i] = (byte) (((byte) '0' + num) - (integerValue * 10));
			num = integerValue;
			continue;
		}
		indexes[column] += size;
	}

	/**
	 * Same scheme as the byte overload; appendInteger and appendFraction use it for integer and
	 * fraction digits.
	 */
	void add(final long value, final short column) {
		long num = value;
		if (num <= 0) {
			if (num == 0) {
				ensureCapacity(indexes[column] + 1);
				line[column][indexes[column]] = '0';
				indexes[column]++;
				return;
			} else if (num == Long.MIN_VALUE) {
				add(LONG_MIN_VALUE, column);
				return;
			}
			ensureCapacity(indexes[column] + 1);
			line[column][indexes[column]] = '-';
			indexes[column]++;
			num = -num;// change to positive
		}
		// getting the length in chars of the long value
		final int size = MathLib.digitLength(num);

		ensureCapacity(indexes[column] + size);
		long integerValue;
		// setting last position, and decreasing
		for (int i = ((indexes[column] + size) - 1);; i--) {
			// num - integerValue * 10 is num % 10
			if ((integerValue = num / 10) == 0) {
				line[column][i] = (byte) (((byte) '0' + num) - (integerValue * 10));
				break;
			}
			line[column][i] = (byte) (((byte) '0' + num) - (integerValue * 10));
			num = integerValue;
			continue;
		}
		indexes[column] += size;
	}

	void add(final boolean b, final short column) {
		if (b) {
			ensureCapacity(indexes[column] + TRUE.length);
			System.arraycopy(TRUE, 0, line[column], indexes[column], TRUE.length);
			indexes[column] += TRUE.length;
		} else {
			ensureCapacity(indexes[column] + FALSE.length);
			System.arraycopy(FALSE, 0, line[column], indexes[column], FALSE.length);
			indexes[column] += FALSE.length;
		}
	}

	/**
	 * Formats with 4 significant digits; for example, 12.5 becomes "12.5" and 125000 becomes
	 * "1.25E5".
	 */
	void add(final double d, final short column) {
		add(d, 4/* digits */, column);
	}

	private void add(final double d, final int digits, final short column) {
		// POW10_LONG has 19 entries and appendInteger indexes it with digits - 1, so 19 is the
		// largest count it can handle.
		if (digits > 19) {
			throw new IllegalArgumentException("digits: " + digits);
		}
		// Only NaN compares unequal to itself.
		if (d != d) {
			// NaN
			add(NaN, column);
			return;
		}
		if (d == Double.POSITIVE_INFINITY) {
			add(INFINITY, column);
			return;
		}
		if (d == Double.NEGATIVE_INFINITY) {
			add(MINUS_INFINITY, column);
			return;
		}
		if (d == 0) {
			// A negative digit count writes "0.0"; any other count writes "0".
			if (digits<0) {
				add(ZERO_ZERO, column);
				return;
			}
			add('0', column);
			return;
		}
		double dbl = d;
		// The sign is written first, and the rest of the code works on the magnitude only.
		if (dbl < 0) {
			dbl = -dbl;
			add('-', column);
		}

		// get the decimal exponent
		final int exp = MathLib.floorLog10(dbl);
		long value;
		// decimal value as long
		if (digits < 0) {
			// This takes 17 significant digits, then keeps only the first 16 if those convert back
			// to exactly the same double.
			value = MathLib.toLongPow10(dbl, 16/* digits */- exp);
			final long candidate = value / 10;
			final double round = MathLib.toDoublePow10(candidate, exp - 16 + 1);
			if (round == dbl) {
				value = candidate;
				final int digitsQuantity = 16;
				appendInteger(value, exp, digitsQuantity, column);
			} else {
				final int digitsQuantity = 17;
				appendInteger(value, exp, digitsQuantity, column);
			}
		} else {
			// value holds the first digits significant digits as a long; for 12.5, exp is 1 and
			// the scale is 10^2, giving 1250.
			value = MathLib.toLongPow10(dbl, digits - 1 - exp);
			appendInteger(value, exp, digits, column);
		}
	}

	private static final long[] POW10_LONG = new long[] { 1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L,
			100000000L, 1000000000L, 10000000000L, 100000000000L, 1000000000000L, 10000000000000L, 100000000000000L,
			1000000000000000L, 10000000000000000L, 100000000000000000L, 1000000000000000000L };

	/**
	 * Splits the significant digits in value into text, with exp as the decimal exponent of the
	 * leading digit. For example, with 125000 and 4 digits, value is 1250 and exp is 5: the output
	 * is '1', then ".25" from 250, then "E5".
	 */
	private void appendInteger(long value, final int exp, final int digits, final short column) {

		if (exp >= digits) {
			// scientific notation
			final long powDigits = POW10_LONG[digits - 1];
			// Rounding may carry into one more digit, e.g. 99999.9 with 4 digits gives 10000.
			final boolean carry = (value / powDigits) >= 10;
			if (carry) {
				value /= 10;
			}
			int quotient = (int) (value / powDigits);
			add((char) ((byte) '0' + quotient), column);
			value -= quotient * powDigits;
			appendFraction(value, digits - 1, column);
			add('E', column);
			add(carry ? exp + 1 : exp, column);
		} else {
			// integer part
			final int digitsIntegerPart = digits - exp - 1;
			// When exp is so negative that this reaches 19 or more, there is no power in the
			// table, and the integer part is written as '0'.
			if (digitsIntegerPart < POW10_LONG.length) {
				final long powIntegerPart = POW10_LONG[digitsIntegerPart];
				final long integerPart = value / powIntegerPart;
				add(integerPart, column);
				value -= integerPart * powIntegerPart;
			} else {
				add('0', column);
			}

			// fraction part
			appendFraction(value, digitsIntegerPart, column);
		}
	}

	/**
	 * Writes '.' and then the fraction padded on the left to digits places, with trailing zeros
	 * removed. For 6250 with 5 digits, one zero is prepended and 625 is appended, giving ".0625".
	 * A zero fraction gives ".0".
	 */
	private void appendFraction(long fraction, final int digits, final short column) {
		add('.', column);
		if (fraction == 0) {
			add('0', column);
		} else {
			final int size = MathLib.digitLength(fraction);
			// Prepend zeros to fraction part
			for (int j = size; j < digits; j++) {
				add('0', column);
			}
			// Removes all end zeros
			while (((fraction % 10) == 0)) {
				fraction /= 10;
			}
			// Appends fraction part
			add(fraction, column);
		}
	}

	void add(final byte[] array, final short column) {
		add(array, 0, array.length, column);
	}

	/**
	 * The bytes are copied as they are, with no quoting.
	 */
	void add(final byte[] array, final int offset, final int length, final short column) {
		ensureCapacity(indexes[column] + length);
		System.arraycopy(array, offset, line[column], indexes[column], length);
		indexes[column] += length;
	}

	/**
	 * Each input byte takes two output bytes, so twice the array length is reserved and added to
	 * the position.
	 */
	void addHexArray(final byte[] array, final short column) {
		ensureCapacity(indexes[column] + (array.length << 1));
		BitUtil.toHexByteArray(array, 0, array.length, line[column], indexes[column]);
		indexes[column] += (array.length << 1);
	}

	/**
	 * i is the end position after the pending write. A value equal to the width is also rejected,
	 * so at most width-1 bytes fit in a column.
	 */
	private void ensureCapacity(final int i) {
		if (i >= line[0].length) {
			throw new ArrayIndexOutOfBoundsException(
					"INCREASE_CSV_LENGHT. Requested capacity: " + i + " Current capacity: " + line[0].length);
		}
	}

	/**
	 * Demo that fills all seven column types from an increasing counter, prints the row and
	 * repeats every 10 ms until an exception ends it.
	 */
	public static void main(final String[] args) {
		try {
			final Random r = new Random();
			final byte[] text = new byte[] { 't', 'e', 'x', 't' };
			final String[] array = new String[] { "byte", "short", "int", "long", "double", "boolean", "text" };
			final Z0CSVRow line = new Z0CSVRow((short) array.length, (short) 128);
			for (long l = 0;; l++) {
				line.add((byte) l, (short) 0);
				line.add((short) l, (short) 1);
				line.add((int) l, (short) 2);
				line.add(l, (short) 3);
				line.add(l % 2 == 0, (short) 4);
				line.add(l + r.nextDouble(), (short) 5);
				line.add(text, (short) 6);
				System.out.print("line: ");
				for (int i = 0; i < array.length; i++) {
					System.out.print(new String(line.line[i], 0, line.indexes[i]) + ",");
				}
				System.out.println();
				// Without this, each pass would append to the previous values until ensureCapacity
				// throws.
				line.clear();
				Thread.sleep(10);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
