/*
 * A fixed-size byte buffer with two independent cursors. The set methods write big-endian at
 * writeIndex and advance it, and the get methods read at readIndex and advance it. The methods
 * taking an explicit offset, including all the "at" readers, neither read nor move either cursor.
 * Nothing grows the buffer or checks capacity, so running past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.welmevio.util;

import java.util.Arrays;

public class ByteArray {

	/**
	 * All three fields are public, so callers can read or move the cursors and the storage
	 * directly.
	 */
	public byte[] data;
	public int writeIndex;
	public int readIndex;

	/**
	 * Instantiates a ByteArray with a default storage capacity of 512 bytes.<br/>
	 */
	public ByteArray() {
		this(512);
	}

	public ByteArray(int size) {
		this.data = new byte[size];
		writeIndex = 0;
	}

	/**
	 * The input is copied, yet writeIndex starts at 0, so any later set call overwrites the copied
	 * bytes from the start.
	 */
	public ByteArray(byte[] data, int length) {
		this.data = new byte[length];
		System.arraycopy(data, 0, this.data, 0, length);
		writeIndex = 0;
	}

	public ByteArray(byte[] data, int offset, int length) {
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
		writeIndex = 0;
	}

	/**
	 * Zeroes the storage and rewinds both cursors, so the buffer can be reused from empty.
	 */
	public void clear() {
		Arrays.fill(data, (byte) 0);
		writeIndex = 0;
		readIndex = 0;
	}

	public void setu8(int val) {
		data[writeIndex++] = (byte) ((val >> 0) & 0xFF);
	}

	public void setu8(int offset, int val) {
		data[offset] = (byte) ((val >> 0) & 0xFF);
	}

	/**
	 * Only the low 16 bits are stored. For example, 0x12345 writes 0x23 then 0x45.
	 */
	public void setu16(int val) {
		data[writeIndex++] = (byte) ((val >> 8) & 0xFF);
		data[writeIndex++] = (byte) ((val >> 0) & 0xFF);
	}

	public void setu32(int val) {
		data[writeIndex++] = (byte) ((val >> 24) & 0xFF);
		data[writeIndex++] = (byte) ((val >> 16) & 0xFF);
		data[writeIndex++] = (byte) ((val >> 8) & 0xFF);
		data[writeIndex++] = (byte) ((val >> 0) & 0xFF);
	}

	/**
	 * Writes eight bytes, most significant first. A negative value is stored as its
	 * two's-complement bytes.
	 */
	public void setu64(long val) {
		// Java does not support unsigned longs.
		data[writeIndex++] = (byte) ((val >> 56) & 0xFF);
		data[writeIndex++] = (byte) ((val >> 48) & 0xFF);
		data[writeIndex++] = (byte) ((val >> 40) & 0xFF);
		data[writeIndex++] = (byte) ((val >> 32) & 0xFF);
		data[writeIndex++] = (byte) ((val >> 24) & 0xFF);
		data[writeIndex++] = (byte) ((val >> 16) & 0xFF);
		data[writeIndex++] = (byte) ((val >> 8) & 0xFF);
		data[writeIndex++] = (byte) ((val >> 0) & 0xFF);
	}

	public void setBytes(byte[] array) {
		if(array != null) {
			setBytes(array, 0, array.length);
		}
	}
	
	/**
	 * Copies at the write cursor with no growth, so length must fit between writeIndex and the end
	 * of data.
	 */
	public void setBytes(byte[] array, int start, int length) {
		System.arraycopy(array, start, data, writeIndex, length);
		writeIndex += length;
	}

	public void setBytes(int offset, byte[] array, int start, int length) {
		System.arraycopy(array, start, data, offset, length);
	}
	
	public int getu8() {
		return getu8at(readIndex++);
	}
	
	public int getu8(int offset) {
		return data[offset];
	}
	
	public int getu16() {
		int val = getu16at(readIndex);
		readIndex += 2;
		return val;
	}

	public int getu24() {
		int val = getu24at(readIndex);
		readIndex += 3;
		return val;
	}

	/**
	 * The unsigned 32-bit value is cast to int, so 0xFFFFFFFF comes back as -1.
	 */
	public int getu32() {
		int val = (int) getu32at(readIndex);
		readIndex += 4;
		return val;
	}

	public int getu64() {
		int val = (int) getu64at(readIndex);
		readIndex += 8;
		return val;
	}

	/**
	 * Asks for data.length bytes starting at readIndex. It therefore succeeds only while readIndex
	 * is 0; otherwise System.arraycopy throws.
	 */
	public byte[] getBytes() {
		return getBytes(data.length);
	}
	
	public void getBytes(byte[] destination, int length) {
		System.arraycopy(data, readIndex, destination, 0, length);
		readIndex += length;
	}

	public byte[] getBytes(int length) {
		byte[] bb = new byte[length];
		System.arraycopy(data, readIndex, bb, 0, length);		
		readIndex += length;
		return bb;
	}
	
	/**
	 * Absolute read: readIndex is left unchanged.
	 */
	public byte[] getBytes(int offset, int length) {
		byte[] bb = new byte[length];
		System.arraycopy(data, offset, bb, 0, length);		
		return bb;		
	}
	
	public int getu8at(int offset) {
		return (((int) data[offset] & 0xFF) << 0);
	}

	public int getu16at(int offset) {
		return getu16at(offset,false);
	}
	
	/**
	 * With reverse the bytes are read little-endian. Bytes 0x12 0x34 give 0x1234 normally and
	 * 0x3412 reversed.
	 */
	public int getu16at(int offset, boolean reverse) {
		if ( reverse ) {
			return (((int)data[offset+1] & 0xFF) << 8) | (((int)data[offset] & 0xFF) << 0);
		}
		
		return (((int)data[offset] & 0xFF) << 8) | (((int)data[offset+1] & 0xFF) << 0);
	}

	public int getu24at(int offset) {
		return (((int) data[offset] & 0xFF) << 16) | (((int) data[offset + 1] & 0xFF) << 8) | 
				(((int) data[offset + 2] & 0xFF) << 0);
	}

	public long getu32at(int offset) {	
		return getu32at(offset,false);
	}
	
	public long getu32at(int offset,boolean reverse) {	
		if ( reverse ) {
			return (((long) data[offset+3] & 0xFF) << 24) | (((long) data[offset+2] & 0xFF) << 16) | (((long) data[offset+1] & 0xFF) << 8) | (((long) data[offset] & 0xFF) << 0);
		}
		
		return (((long) data[offset] & 0xFF) << 24) | (((long) data[offset+1] & 0xFF) << 16) | (((long) data[offset+2] & 0xFF) << 8) | (((long) data[offset+3] & 0xFF) << 0);
	}
	
	public long getu64at(int offset) {
		return getu64at(offset,false);
	}
	
	public long getu64at(int offset,boolean reverse) {
		if ( reverse ) {		
			// Each byte is sign-extended by the cast to long, and the mask then keeps only its own
			// eight bits. Without the mask, a byte 0xFF at offset would become -1 and set every
			// bit of the result.
			return ((long)data[offset+7] << 56 & 0xFF00000000000000L) | ((long)data[offset+6] << 48 & 0xFF000000000000L)
					| ((long)data[offset+5] << 40 & 0xFF0000000000L) | ((long)data[offset+4] << 32 & 0xFF00000000L)
					| ((long)data[offset+3] << 24 & 0xFF000000L) | ((long)data[offset+2] << 16 & 0xFF0000L)
					| ((long)data[offset+1] << 8 & 0xFF00L) | ((long)data[offset] & 0xFFL);		
		}
		
		return ((long)data[offset] << 56 & 0xFF00000000000000L) | ((long)data[offset+1] << 48 & 0xFF000000000000L)
		| ((long)data[offset+2] << 40 & 0xFF0000000000L) | ((long)data[offset+3] << 32 & 0xFF00000000L)
		| ((long)data[offset+4] << 24 & 0xFF000000L) | ((long)data[offset+5] << 16 & 0xFF0000L)
		| ((long)data[offset+6] << 8 & 0xFF00L) | ((long)data[offset+7] & 0xFFL);
	}
}
