package com.welmevio.util;

import com.welmevio.util.hashing.HashUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.dramerio.util.HexStringX;

/*
 * A view over a region of a byte array. This class is not thread-safe.
 */
public class SubByte {

	/*
	 * This is the byte array
	 */
	protected byte[] array;
	/*
	 * This is the offset within the array to start reading from
	 */
	protected int offset;
	/*
	 * This is the number of bytes covered by this view
	 */
	protected int length;
		
	

	public SubByte() {
		
		
		
	}
	
	public SubByte(byte[] array,int offset,int length){
		
		load(array, offset, length);
		
	}
	
	
	
	public final int getLength() {
		return length;
	}

	public final int getOffset() {
		return offset;
	}
	
	public final void setLength(int length) {
		this.length = length;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}
	
	public final void load(byte[] array,int offset, int length) {
		
		// The array is kept by reference, not copied, so later writes to it show through this
		// view. It must hold at least offset+length bytes.
		AssertUtil.assertNotNullAndLength(array, offset+length, -1);
		
		this.array = array;
		this.offset = offset;
		this.length = length;
		
	}

	
	public final byte getByte(int position){
		
		// Position is relative to the view: 0 reads array[offset].
		if(position >= this.length)
			throw new ArrayIndexOutOfBoundsException(position);
		
		return this.array[this.offset+position];
		
	}
	
	
	public final void toByteArray(byte[] target){
		
		toByteArray(target, 0);
		
		
	}
	
	public final void toByteArray(byte[] target, int offset){
		
		// Target must hold offset+length bytes. This offset is in target; the source start is this
		// view's own offset.
		AssertUtil.assertNotNullAndLength(target, offset+this.length, -1);
		
		System.arraycopy(this.array, this.offset, target, offset, this.length);
		
		
	}
	
	public final byte[] createByteArray(){
		
		byte[] exported = new byte[this.length];
		
		System.arraycopy(this.array, this.offset, exported, 0, this.length);
		
		return exported;

	}
	

	public void toHexByteArray(byte[] outputBuffer) {
		toHexByteArray(outputBuffer, 0);
	}

	public void toHexByteArray(byte[] outputBuffer, int outOffset) {
		BitUtil.toHexByteArray(this.array, this.offset, this.length, outputBuffer, outOffset);
	}
	
	/**
	 * Will return a string with the hexadecimal characters of each byte
	 */
	public String toHexString(){
		
		return HexStringX.printHex(this.array, this.offset, this.length);
	}
	
	/**
	 * Will write the hexadecimal representation into a stream
	 */
	public int exportAsHexByteArray(OutputStream outStream) throws IOException {
		HexStringX.exportHex(this.array, this.offset, this.length, outStream);
		// Two hex characters per byte, so a 9-byte view reports 18.
		return this.length*2;
	}
	
	/**
	 * Will write the hexadecimal representation into a bytebuffer
	 */
	public int exportAsHexByteArray(ByteBuffer buffer) throws IOException {
		HexStringX.exportHex(this.array, this.offset, this.length, buffer);
		return this.length*2;
	}
	
	public boolean compare(byte[] byteArray, int offset, int length){
		
		// False for null, for a length other than this view's, or for an array too short to cover
		// offset+length.
		if(byteArray == null || length!=this.length || byteArray.length<offset+this.length)
			return false;
		
		for(int i=0;i<this.length;i++){
			
			if(this.array[this.offset+i]!=byteArray[i+offset])
				return false;
		}
		
		return true;
		
		
	}
	
	public int hashCode() {
		
		return (int) HashUtil.hash(this.array, this.offset, this.length);
	}
	
	public boolean equals(Object o){
		
		if(o instanceof SubByte) {
			SubByte other = (SubByte) o;
			// Equality depends only on the covered bytes, not on the backing array or where the
			// view starts in it.
			return other.getLength() == this.length && other.compare(this.array, this.offset, other.length);
		}
		
		return false;
	}

	
	/**
	 * This method will increment the byte array by one starting at the last byte. 
	 *   
	 */
	public void increment(){
		
		increment(0,0);
		
	}
	/**
	 * This method will increment the byte array by one starting after skipping index1 position
	 * from the beginning and index2 from the back. 
	 */	
	public void increment(int index1, int index2){
		
		// Treats the covered bytes, less index1 at the front and index2 at the back, as one
		// unsigned big-endian counter.
		int epcStart = offset + index1;
		int epcEnd = offset + length-1 - index2;

		boolean changed = false;
		
		for(int i = epcEnd;i>=epcStart;i--){
			
			// A 0xFF byte becomes 0 and carries one place left. For example ff fe becomes ff ff,
			// and then 00 00.
			if(this.array[i]!=(byte)255){
				this.array[i]++;
				changed = true;
				break;
			}else
				this.array[i]=0;
		}
		
		// Every byte was 0xFF, so the counter wraps to all zeros.
		if(!changed){
			// all bytes needed to be reset
			for(int i = epcEnd;i>=epcStart;i--){
				this.array[i]=0;
			}
		}

	}
	
	public static void main(String[] args) {
		try {
			
			SubByte sb = new SubByte();
			// With offset 4, length 9 and increment(2,2), only indices 6..10 (ff ff ff fe f0)
			// change. The loop never ends.
			sb.array = new byte[]{(byte)0x01, (byte)0x01, (byte)0x01, (byte)0x01, (byte)0x1e, 0x00, (byte)0xff,(byte) 0xff,(byte) 0xff,(byte) 0xfe, (byte)0xf0,0x00,0x00,0x02,0x02,0x02,0x02};
			sb.offset = 4;
			sb.length = 9;
			System.out.println(HexStringX.printHex(sb.array));
			while(true) {
					sb.increment(2,2);
					System.out.println(HexStringX.printHex(sb.array));
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

}
