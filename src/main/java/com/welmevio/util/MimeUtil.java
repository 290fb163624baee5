package com.welmevio.util;

public final class MimeUtil {
	public enum MimeType { plain_text, application_zip; }

	/**
	 * Apply simple heuristics to find out whether the data is of the given type.
	 *
	 * @param data The byte array of data to evaluate
	 * @param type What type to check for
	 * @return true if the data looks like the given type
	 * @throws IllegalArgumentException when data or type is null
	 */
	public static boolean matchMimeType(byte[] data, MimeType type) {
		// check for null values
		if(data==null|| type==null)
			throw new IllegalArgumentException();
		return switch (type) {
			case application_zip -> {
				// Checks the zip local-file-header signature "PK\3\4". More than 4 bytes are
				// required, so input of exactly 4 bytes is rejected.
				if(data.length > 4
						&& data[0] == 0x50
						&& data[1] == 0x4b
						&& data[2] == 0x03
						&& data[3] == 0x04){
					yield true;
				}
				yield false;
			}
			case plain_text -> {
				// Only the first 512 bytes are examined.
				int length = Math.min(512, data.length);
				yield isAsciiData(data, length);
			}
			default -> throw new IllegalArgumentException();
		};
	}

	private static boolean isAsciiData(byte[] data, int length) {
		int ascii = 0;
		int other = 0;

		for (int i = 0; i < length; i++) {
			byte b = data[i];
			// Bytes are signed, so every byte from 0x80 up is negative and is counted as other
			// here.
			if( b < 0x09 ) {
				other++;
			} else if( b == 0x09 /* TAB */
					|| b == 0x0A /* NL */
					|| b == 0x0C /* FF */
					|| b == 0x0D /* CR */) {
				ascii++;
			} else if( b >= 0x20  &&  b <= 0x7E ) {
				ascii++;
			} else {
				other++;
			}
		}

		if( ascii == 0 ) return false;
		// Uses integer percent: 96 of 100 passes, but 19 of 20 gives 95 and fails. Empty data
		// returns false.
		return 100*ascii / (ascii+other) > 95;
	}
}
