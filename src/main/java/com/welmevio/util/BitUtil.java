package com.welmevio.util;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.util.BitSet;

import net.dramerio.util.HexStringX;
import net.dramerio.util.StringUtil;

/**
 * Converts java.util.BitSet to different formats, and some basic math operations.
 * For the full implementation, check java.util.BitSet
 *
 */
public class BitUtil {
	
	/**
	 * Lowercase digits, so output reads "ab", never "AB".
	 */
	private static final byte[] HEX_DIGIT_TABLE = {
		'0','1','2','3','4','5','6','7',
		'8','9','a','b','c','d','e','f'
	};
	
	/**
	 * Converts bytes to ascii hex value.
	 * @param buffer byte[] containing bytes to be converted.
	 * @param offset where to start reading from buffer.
	 * @param length the number of bytes to be read
	 * @param outputBuffer where to store converted bytes
	 * @param outOffset where to start storing ascii hex values in outputBuffer.
	 */
	public static void toHexByteArray(byte[] buffer, int offset, int length, byte[] outputBuffer, int outOffset) {
		// The output must hold two characters per input byte after outOffset, e.g. 12 bytes at
		// outOffset 0 need 24. -1 leaves no upper bound. The input buffer range is not checked
		// here.
		AssertUtil.assertNotNullAndLength(outputBuffer,(length << 1) + outOffset, -1);

		for (int i=0; i<length<<1; i+=2) {
			// i walks the output two characters at a time, so i>>1 is the input byte index.
			byte b = buffer[offset+(i>>1)];
			// High nibble first. & 0xf is needed because b is signed and >> sign-extends, e.g.
			// (byte)0xAB gives 'a' then 'b'.
			outputBuffer[i+outOffset] = HEX_DIGIT_TABLE[(b >> 4) & 0xf];
			outputBuffer[i+1+outOffset] = HEX_DIGIT_TABLE[b & 0xf];
		}
	}

    /**
     * Bit offset comes first, so the string is least-significant bit first.
     */
    public static String toString(BitSet bs, int offset, int length) {
    	StringBuffer sb = new StringBuffer("");
    	
    	for ( int i = offset; i < offset + length; i++ ) {
    		sb.append(bs.get(i) ? "1" : "0");
    	}
    	
    	return sb.toString();
    }
    
    /**
     * Obtains a BitSet from a BigInteger, in the correct order.
     * @return BitSet with the correct sequence
     */
    public static BitSet fromBigInteger(BigInteger bi, int size) {
    	BitSet bitSet = new BitSet(size);
    	for ( int i = 0; i < size; i++ ) {
			bitSet.set(i, bi.testBit( i ) );
    	}
    	return bitSet;
    }
    
    /**
     * Character i sets bit i, so the leftmost character is bit 0. Any character other than '1'
     * counts as 0.
     */
    public static BitSet fromBinaryString(String binaryString) {
    	BitSet bs = new BitSet(binaryString.length());
    	
    	for ( int i = 0; i < binaryString.length(); i++ ) {
    		char c = binaryString.charAt(i);
    		if ( c == '1' ) {
    			bs.set(i,true);
    		}
    	}
    	
    	return bs;
    }
    
    public static BitSet fromHexString(String hexString) {
    	BigInteger bi = new BigInteger(hexString, 16);
    	
    	// Width comes from the digit count, so leading zeros keep their bits, e.g. "00ff" gives 16
    	// bits with bits 0-7 set.
    	return fromBigInteger(bi,hexString.length() * 4);
    }
    
    public static BitSet fromInt(int i) {
		byte[] bb = new byte[4];
		
		bb[0] = (byte)(i & 0xFF);  
		bb[1] = (byte)((i & 0xFF00) >> 8);  
		bb[2] = (byte)((i & 0xFF0000) >> 16);  
		// The >> 24 sign-extends, but the byte cast keeps only the top byte.
		bb[3] = (byte)((i & ~0xFFFFFF) >> 24);  
	
		return BitUtil.fromByteArray(bb);
    }
    
    public static BitSet fromLong(long l) {
		byte[] bb = new byte[8];
		
		bb[0] = (byte)(l & 0xFF);  
		bb[1] = (byte)(( l >> 8 ) & 0xFF);  
		bb[2] = (byte)(( l >> 16 ) & 0xFF);  
		bb[3] = (byte)(( l >> 24 ) & 0xFF);
		bb[4] = (byte)(( l >> 32 ) & 0xFF);  
		bb[5] = (byte)(( l >> 40 ) & 0xFF);  
		bb[6] = (byte)(( l >> 48 ) & 0xFF);  
		bb[7] = (byte)(( l >> 56 ) & 0xFF);
		
		return BitUtil.fromByteArray(bb);		
    }
    
    /**
     * Bit i*8+k is bit k of bb[i], so bb[0] supplies the lowest eight bits.
     */
    public static BitSet fromByteArray(byte[] bb) {    	
    	BitSet bs = new BitSet(bb.length*8);
    	
    	for ( int i = 0; i < bb.length; i ++ ) {
    		bs.set(i*8,((bb[i] & 0x1) > 0));
    		bs.set(i*8+1,((bb[i] & 0x2) > 0));
    		bs.set(i*8+2,((bb[i] & 0x4) > 0));
    		bs.set(i*8+3,((bb[i] & 0x8) > 0));
    		bs.set(i*8+4,((bb[i] & 0x10) > 0));
    		bs.set(i*8+5,((bb[i] & 0x20) > 0));
    		bs.set(i*8+6,((bb[i] & 0x40) > 0));
    		bs.set(i*8+7,((bb[i] & 0x80) > 0));
    	}
    	
    	return bs;
    }
    
    /**
     * With flip the last byte fills bits 0-7. Bits past bb.length*8 in bs are left as they are.
     */
    public static void loadToBitSet(byte[] bb, BitSet bs, boolean flip) {    	
    	if ( flip ) {    		
        	for ( int i = bb.length -1; i >= 0 ; i -- ) {
        		bs.set((bb.length-1-i)*8,((bb[i] & 0x1) > 0));
        		bs.set((bb.length-1-i)*8+1,((bb[i] & 0x2) > 0));
        		bs.set((bb.length-1-i)*8+2,((bb[i] & 0x4) > 0));
        		bs.set((bb.length-1-i)*8+3,((bb[i] & 0x8) > 0));
        		bs.set((bb.length-1-i)*8+4,((bb[i] & 0x10) > 0));
        		bs.set((bb.length-1-i)*8+5,((bb[i] & 0x20) > 0));
        		bs.set((bb.length-1-i)*8+6,((bb[i] & 0x40) > 0));
        		bs.set((bb.length-1-i)*8+7,((bb[i] & 0x80) > 0));
        	}    		
    	} else {
        	for ( int i = 0; i < bb.length; i ++ ) {
        		bs.set(i*8,((bb[i] & 0x1) > 0));
        		bs.set(i*8+1,((bb[i] & 0x2) > 0));
        		bs.set(i*8+2,((bb[i] & 0x4) > 0));
        		bs.set(i*8+3,((bb[i] & 0x8) > 0));
        		bs.set(i*8+4,((bb[i] & 0x10) > 0));
        		bs.set(i*8+5,((bb[i] & 0x20) > 0));
        		bs.set(i*8+6,((bb[i] & 0x40) > 0));
        		bs.set(i*8+7,((bb[i] & 0x80) > 0));
        	}
    	}
    }
    
    /**
     * Parses a Hexadecimal String into a byte array
     * @param hex String to parse
     * @return Hexadecimal String in byte[]
     */
	public static byte[] hexStringToByteArray(String hex) throws Exception{
		return HexStringX.getArrayFromHexString(hex);
    }
	
	/**
	 * Applies mask to bits.
	 * For each byte, mask[i] AND bits[i] are stored into bits[i].
	 * @param bits
	 * @param mask
	 * @return
	 */
	public static byte[] applyMask(byte[] bits, byte[] mask) {
		if ( bits == null ) {
			throw new InvalidParameterException();
		}
		
		// A null mask returns bits unchanged; bytes past the mask's length are left unmasked. bits
		// is changed in place and returned.
		if ( mask != null ){		
		
			for ( int i = 0; i < bits.length; i++ ) {
				if ( mask.length > i ) {
					bits[i] = (byte) (bits[i] & mask[i]);
				}
			}
			
		}
		
		return bits; 
	}
	
	public static byte[] applyMask(byte[] bits, int startBit, int endBit) {
		if ( bits == null ) {
			throw new InvalidParameterException();
		}
		
		// Split into byte index and bit within that byte, e.g. startBit 10 gives byte 1, bit 2.
		int startBitIndex = startBit / 8;
		int endBitIndex = endBit / 8;
		
		int startBitIndex2 = startBit % 8;
		int endBitIndex2 = endBit % 8;
		
		for ( int i = 0; i < bits.length; i++ ) {
			int mask = 0xFF;
			
			if ( i == startBitIndex && i == endBitIndex ) {
				// Special case, inside the same byte.
				for ( int j = 0; j < 8; j++ ) {
					if ( j < startBitIndex2 )  {
						// 255 - 2^j clears bit j only, e.g. j=2 gives 0xFB.
						int v = (int) (Math.pow(2, 8) - 1 - Math.pow(2, j));
						bits[i] = (byte) (bits[i] & v);
					} else if ( j >= startBitIndex2 && j <= endBitIndex2 ) {
						;
					} else if ( j > endBitIndex2 ) {
						int v = (int) (Math.pow(2, 8) - 1 - Math.pow(2, j));
						bits[i] = (byte) (bits[i] & v);
					}
				}
			} else if ( i == startBitIndex ) {
				for ( int j = 0; j < startBitIndex2; j++ ) {
					int v = (int) (Math.pow(2, 8) - 1 - Math.pow(2, j));
					bits[i] = (byte) (bits[i] & v);
				}
			} else if ( i == endBitIndex ) {
				for ( int j = endBitIndex2 + 1; j < 8; j++ ) {
					int v = (int) (Math.pow(2, 8) - 1 - Math.pow(2, j));
					bits[i] = (byte) (bits[i] & v);
				}				
			} else if ( i < startBitIndex ) {
				// Empty
				bits[i] = 0;
			} else if ( i > endBitIndex ) {
				// Empty
				bits[i] = 0;				
			}
		}
		
		return bits; 
	}

	
	/**
	 * Byte i is weighted 256^i, so {0x01,0x02} gives 0x0201 = 513.
	 */
	public static long toLongValue(byte[] bits) {
		if ( bits == null ) {
			throw new InvalidParameterException();
		}
		
		long retValue = 0;
		int length = bits.length;
		
		for ( int i = 0; i < length; i++ ) {
			int value = bits[i] & 0xFF;
			retValue = retValue | ((long) value << (8 * i));
		}

		return retValue;
	}

	/**
	 * endBit is inclusive and startBit is the least-significant bit, e.g. bits 3 and 4 set with
	 * range 3..5 give 3.
	 */
	public static long toLong(BitSet bitSet, int startBit, int endBit) {
		long ret = 0;
		for(int i=startBit; i<=endBit; i++) {
			boolean b = bitSet.get(i);
			if (b) {
				ret = ret | (1L << (i - startBit));
			}
		}
		
		return ret;
	}

	
	public static int toInt(BitSet bitSet, int startBit, int endBit) {
		return (int)toLong(bitSet, startBit, endBit);
	}
	
	/**
	 * The cast keeps only the low 8 bits of the result.
	 */
	public static byte toByte(BitSet bitSet, int startBit, int endBit) {
		return (byte)toLong(bitSet, startBit, endBit);
	}
	
	public static short toShort(BitSet bitSet, int startBit, int endBit) {
		return (short)toLong(bitSet, startBit, endBit);
	}
	
	/**
	 * Converts the bitSet to a byte array without flipping the byte order.
	 *  
	 * @param bitSet
	 * @param offset
	 * @param length
	 * @return
	 */
	public static byte[] toByteArray(BitSet bitSet, int offset, int length) {
		return toByteArray(bitSet, offset, length, false);
	}

	/**
	 * @param bitSet
	 * @param offset
	 * @param length - the number of bytes in the array
	 * @param flip - whether to reverse the byte order
	 * @return
	 */
	public static byte[] toByteArray(BitSet bitSet, int offset, int length, boolean flip) {
		// Byte i takes bits offset+i*8..offset+i*8+7. With flip it is stored at the mirrored slot,
		// so the first eight bits from offset end up in the last byte.
		byte[] bb = new byte[length];
		
		for ( int i = 0; i < length; i++ ) {
			if ( flip ) {
				bb[length-i-1] = toByte(bitSet,offset+i*8,offset+(i+1)*8-1);
			} else {
				bb[i] = toByte(bitSet,offset+i*8,offset+(i+1)*8-1);
			}
		}
		
		return bb;
	}
	
	public static short[] toShortArray(BitSet bitSet, int offset, int length) {
		return toShortArray(bitSet, offset, length, false);
	}

	/**
	 * @param bitSet
	 * @param offset
	 * @param length - the number of short elements in the array 
	 * @param flip - whether to reverse the order of the shorts
	 * @return short[]
	 */
	public static short[] toShortArray(BitSet bitSet, int offset, int length, boolean flip) {
		short[] bb = new short[length];
		
		for ( int i = 0; i < length; i++ ) {
			if ( flip ) {
				// offset counts shorts, so offset 1 starts element 0 at bit 16.
				bb[length-i-1] = toShort(bitSet,(i+offset)*16,((i+offset)+1)*16-1);
			} else {
				bb[i] = toShort(bitSet,(i+offset)*16,((i+offset)+1)*16-1);
			}
		}
		
		return bb;
	}
	
	public static BigInteger toBigInteger(BitSet bitSet, int offset, int length) {		
		String s = toString(bitSet,offset,length);

		// toString is least-significant bit first, so it is reversed before base-2 parsing, e.g.
		// "110" becomes "011" = 3.
		return new BigInteger(StringUtil.reverse(s),2);
	}
	
	public static String toHexString(BitSet bitSet) {
		// bitSet.length() is one past the highest set bit. It is rounded up to whole bytes, so 12
		// bits give two bytes.
		return toHexString(bitSet, 0, (bitSet.length() + 7) / 8 * 8);
	}
	
	/**
	 * Converts the provided bitSet to a hexadecimal representation, with the byte order flipped.
	 * @param bitSet - Contains the bits to be converted on native order.
	 * @param offset - where to start the conversion in bits.
	 * @param length - how many bits to process
	 * @return a hexadecimal representation of the value in bitSet.
	 */
	public static String toHexString(BitSet bitSet, int offset, int length) {
		// Defaults to flipped order, so the highest byte prints first.
		return toHexString(bitSet, offset, length, true);
	}
	
	public static String toHexString(BitSet bitSet, int offset, int length, boolean flip) {
		return HexStringX.printHex(toByteArray(bitSet,offset,length/8,flip));
	}

	public static int toInt(BitSet bitSet, int index) {
		return bitSet.get(index) ?  1 : 0;
	}
	
	/**
	 * Only bits that are clear get written. orBitSet bit 0 lands at startBit, and endBit is
	 * inclusive.
	 */
	public static void bitSetOr(BitSet bitSet, BitSet orBitSet, int startBit, int endBit) {
		for ( int i = startBit; i <= endBit; i++ ) {
			if ( ! bitSet.get(i) ) {
				bitSet.set(i,orBitSet.get(i-startBit));
			}
		}
	}
	
	/**
	 * Builds a new BitSet whose bit i is bit (length - 1 - i) of the given bitset.
	 * @param bitset the source bits
	 * @param length how many bits to produce
	 * @return the mirrored BitSet
	 */
	public static BitSet invert(BitSet bitset, int length) {
		BitSet inverted = new BitSet(length);
		
		for(int i=0; i<length; i++) {
			inverted.set(i, bitset.get(length-1-i));
		}

		return inverted;
	}
	
	public static int flipBits(int number, int bits)
	{
		// e.g. bits=4 gives mask 0xF, and 0b1010 flips to 0b0101. Java masks the shift count to 5
		// bits, so bits=32 gives mask 0.
		int mask = (1 << bits) - 1;
		number = ~number;
		return (number & mask);
	}

	/**
	 * With a 128-byte output, inputs over 64 bytes fail the length check. The catch then ends the
	 * run, so later calls do not execute.
	 */
	public static void main(String[] args) {
		try  {
			byte[] out = new byte[128];
			byte[] epc0 = new byte[0];
			toHexByteArray(epc0,0,epc0.length,out,0);
			
			byte[] epc1 = new byte[1];
			toHexByteArray(epc1,0,epc1.length,out,0);
			
			byte[] epc = new byte[12];
			toHexByteArray(epc,0,epc.length,out,0);
			
			byte[] epc2 = new byte[12];
			toHexByteArray(epc2,0,epc2.length,out,0);
			
			byte[] epc16 = new byte[16];
			for ( int i = 0; i < epc16.length; i++ ) {
				epc16[i] = 0;
			}
			toHexByteArray(epc16,0,epc16.length,out,0);
			
			byte[] epc64 = new byte[64];
			for ( int i = 0; i < epc64.length; i++ ) {
				epc64[i] = 0;
			}
			toHexByteArray(epc64,0,epc64.length,out,0);

			byte[] epc65 = new byte[65];
			for ( int i = 0; i < epc65.length; i++ ) {
				epc65[i] = 0;
			}
			toHexByteArray(epc65,0,epc65.length,out,0);
			
			byte[] epc3 = new byte[128];
			for ( int i = 0; i < epc3.length; i++ ) {
				epc3[i] = 0;
			}
			toHexByteArray(epc3,0,epc3.length,out,0);
			
			byte[] epc4 = new byte[129];
			for ( int i = 0; i < epc4.length; i++ ) {
				epc4[i] = 0;
			}
			toHexByteArray(epc4,0,epc4.length,out,0);					

			byte[] epc5 = new byte[256];
			for ( int i = 0; i < epc5.length; i++ ) {
				epc5[i] = 0;
			}
			toHexByteArray(epc5,0,epc5.length,out,0);			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
