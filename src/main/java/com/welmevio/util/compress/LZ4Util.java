/*
 * Compresses a byte array into a series of separately LZ4-encoded chunks and restores it, using
 * kanzi's LZ4Codec on IndexedByteArray buffers. compressByteArray writes each encoded chunk after
 * a two-byte length, high byte first. uncompressByteArray reads those lengths to split the input
 * again, so it only accepts output of compressByteArray. main runs one round trip on a sample
 * string.
 */
package com.welmevio.util.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kanzi.IndexedByteArray;
import kanzi.function.LZ4Codec;

public class LZ4Util {

	//
	// Compress to LZ4
	//
	public static byte[] compressByteArray(byte[] content) throws IOException {
		// Each pass reads up to 32678 bytes and encodes that chunk on its own. Each encoded chunk is
		// written after its length in two bytes.
		ByteArrayInputStream fis = new ByteArrayInputStream(content) ;
		int len = 0 ;
		IndexedByteArray source = new IndexedByteArray(new byte[32678], 0) ;
		IndexedByteArray destination = new IndexedByteArray(new byte[40960], 0) ;
		ByteArrayOutputStream out = new ByteArrayOutputStream() ;
		LZ4Codec compressor = new LZ4Codec() ;

		do {
			// The loop goes on only while a read fills the whole source buffer; a shorter read
			// marks the last chunk.
			len = fis.read(source.array, 0, source.array.length) ;
			source.index = 0 ;
			// destination.index is reset because after forward it is taken as this chunk's encoded
			// length.
			destination.index = 0 ;
			compressor.setSize(len) ;
			compressor.forward(source, destination) ;
			// write keeps only the low eight bits of its argument, so an encoded size of 300 goes
			// out as the bytes 1 and 44.
			out.write(destination.index >>> 8) ;
			out.write(destination.index) ;
			out.write(destination.array, 0, destination.index) ;
		} while (len == source.array.length) ;

		fis.close() ;
		out.flush() ;
		byte[] bb = out.toByteArray() ;
		out.close() ;
		return bb ;
	}

	//
	// Uncompress LZ4 data
	//
	public static byte[] uncompressByteArray(byte[] content) throws IOException {
		ByteArrayInputStream fis = new ByteArrayInputStream(content) ;
		int len = 0 ;
		IndexedByteArray source = new IndexedByteArray(new byte[40960], 0) ;
		IndexedByteArray destination = new IndexedByteArray(new byte[40960], 0) ;
		ByteArrayOutputStream out = new ByteArrayOutputStream() ;
		LZ4Codec compressor = new LZ4Codec() ;

		while (fis.available() > 0) {
			// Each encoded chunk is read by the two-byte length that compressByteArray wrote before it.
			len = (fis.read() << 8) | fis.read() ;
			source.index = 0 ;
			destination.index = 0 ;
			// The codec is sized by the count actually read, not by the length read from the
			// input.
			compressor.setSize(fis.read(source.array, 0, len)) ;
			compressor.inverse(source, destination) ;
			out.write(destination.array, 0, destination.index) ;
		}

		fis.close() ;
		out.flush() ;
		byte[] bb = out.toByteArray() ;
		out.close() ;
		return bb ;

	}

	//
	// Compression and decompression test
	//
	public static void main(String args[]) {
		try {
			String msg = "12345 sdflj kljd hgksdhgk ksdjhg ksdgh dskjg hsdlkjgh dskjg hsdkjg h876873564875694367494736547 b7 495 44390876 349087634 0394067c,mvnbcx mbxcm,b ,mvnb ,mnxcb ,xmcb cm,nb cm,nb ,mx,cbc,nb c,bn ,mcnb oriuytyui yriury tiu ytroiyur otiyur oiutryoiu roiuy oiruy wuiyro iyr 8 8 8 8 8 88 88 88  8888888888   888 8 8 8 8 8 8 8 8 88 8888888 8";
			byte[] bb = msg.getBytes() ;
			System.out.println("Original length: " + bb.length);
			byte[] encoded = compressByteArray(bb) ;
			System.out.println("Compressed length: " + encoded.length);
			byte[] decoded = uncompressByteArray(encoded) ;
			System.out.println("Uncompressed length: " + decoded.length);
			System.out.println(new String(decoded)) ;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
