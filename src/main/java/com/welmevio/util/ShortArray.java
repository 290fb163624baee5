/*
 * A fixed-size short buffer with separate write and read cursors. Methods without an offset
 * advance writeIndex (set) or readIndex (get), while the offset and "at" forms move neither
 * cursor. 32-bit values are stored across two shorts, high half first. The array never grows, so
 * writing past its length throws ArrayIndexOutOfBoundsException.
 */
package com.welmevio.util;

public class ShortArray {

	public short data[];
	int writeIndex;
	public int readIndex;
	
	public ShortArray() {
		this(512);
	}
	
	public ShortArray(final int size) {
		this.data = new short[size];
		writeIndex = 0;
	}
	
	/**
	 * Only the first length shorts are copied, and writeIndex starts at 0, so sequential writes
	 * overwrite the copied data.
	 */
	public ShortArray(final short[] data, final int length) {
		this.data = new short[length];
		System.arraycopy(data, 0, this.data, 0, length);
		writeIndex = 0;
	}
	
	public ShortArray(final short[] data, final int offset, final int length) {
		this.data = new short[length];
		System.arraycopy(data, offset, this.data, 0, length);
		writeIndex = 0;
	}
	
	
	public int getLength() {
		return this.data.length;
	}
	
	public short[] getData() {
		return this.data;
	}
	
	
	public void setu16(short val) {
		this.data[writeIndex++] = val;
	}
	
	public void setu16(short val, int offset) {
		this.data[offset] = val;
	}
	
	
	public void setu32(int val) {
		// 0x12345678 is stored as 0x1234 and then 0x5678.
		this.data[writeIndex++] = (short) ((val >> 16) & 0xFFFF);
		this.data[writeIndex++] = (short)   ((val >> 0) & 0xFFFF);
	}
	
	public void setShorts(final short[] array) {
		if (array != null) {
			setShorts(array, 0, array.length);
		}
	}
	
	
	public void setShorts(final short array[], int start, int length) {
		System.arraycopy(array, start, data, writeIndex, length);
		writeIndex += length;
	}
	
	public void setShorts(int offset, final short array[], int start, int length) {
		System.arraycopy(array, start, data, offset, length);
	}
	
	/**
	 * getu16at returns a signed short, so a stored 0xFFFF reads as -1, not 65535.
	 */
	public int getu16() {
		int val = getu16at(readIndex);
		readIndex += 1;
		return val;
	}
	
	public int getu32() {
		int val = getu32at(readIndex);
		readIndex += 2;
		return val;
	}
	
	
	public void getShorts(final short destination[], int length) {
		System.arraycopy(this.data, this.readIndex, destination, 0, length);
		this.readIndex += length;
	}
	
	public short[] getShorts(int length) {
		short[] bb = new short[length];
		System.arraycopy(this.data, this.readIndex, bb, 0, length);
		this.readIndex += length;
		return bb;
	}
	
	public short[] getShorts(int offset, int length) {
		short[] bb = new short[length];
		System.arraycopy(this.data, offset, bb, 0, length);
		return bb;
	}
	
	public short getu16at(final int offset) {
		return this.data[offset];
	}
	
	public int getu32at(final int offset) {
		// Masking with 0xffff keeps a negative short from sign-extending, so {0x1234,
		// (short)0xFFFF} reads as 0x1234FFFF.
		return ((this.data[offset] & 0xffff) << 16
                | (this.data[offset + 1]  & 0xffff) << 0);
	}
	
}
