/*
 * Stores string keys and values as encoded bytes appended to one growable array. ids maps each key
 * to the byte range of its record, and cache holds values that have already been decoded. put
 * encodes the key and the value with the encoder and appends both bytes; get decodes a record on
 * first access and caches the result. Records are never rewritten in place, so replacing or
 * removing a key changes only ids and cache.
 */
package com.welmevio.impl.serializable;

import com.welmevio.impl.serializable.simple.SimpleByteArrayEncoder_V1;
import com.welmevio.serializable.ByteArrayContainer;
import com.welmevio.serializable.ByteArrayEncoder;
import com.welmevio.util.MathUtil;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.HexStringX;

public class ByteArrayBackedMap implements ByteArrayContainer {
	/**
	 * Records occupy bytes 0 up to writeIndex, exclusive; bytes from writeIndex on are spare
	 * capacity.
	 */
	private byte [] byteArray = new byte[1024];
	private int writeIndex = 0;
	private ByteArrayEncoder encoder;
	private Map<String, ByteArrayBackedMapIds> ids = new LinkedHashMap<String, ByteArrayBackedMapIds>();
	private Map<String, Object> cache = new LinkedHashMap<String, Object> ();
	
	public ByteArrayBackedMap(ByteArrayEncoder encoder) {
		this.encoder = encoder;
	}

	@Override
	public int size() {
		return ids.size();
	}
	
	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean containsKey(Object key) {
		return ids.containsKey(key);
	}
	
	@Override
	public boolean containsValue(Object value) {
		throw new RuntimeException("BYTE_ARRAY_CONTAINER_NOT_IMPLEMENTED");
	}

	@Override
	public Object get(Object key) {
		// A cached null looks the same as a miss, so a value that decodes to null is decoded again
		// on every call.
		Object obj = cache.get(key);
		if(obj != null) return obj;
		ByteArrayBackedMapIds mids = ids.get(key);
		if(mids == null) return null;
		obj = getObjectFromArray((String)key, mids);
		cache.put((String)key, obj);
		return obj;
	}

	@Override
	public Object put(String key, Object value) {
		// The previous value is read before writing so it can be returned; this decodes the old
		// record if it is not cached yet.
		Object tmp = get(key);
		if(value == null) return null;
		try {
			byte[] name = encoder.encode(key);
			byte[] content = encoder.encode(value);
			// A record is the key's bytes followed directly by the value's; e.g. a 6-byte key and
			// a 14-byte value at writeIndex 40 give the range 40 to 60.
			ids.put(key, new ByteArrayBackedMapIds(writeIndex, writeIndex + name.length + content.length));
			// drop the stale cached value so the next get decodes the new entry
			cache.remove(key);
			// The array has to grow before the copies, since arraycopy throws when the target is
			// too short.
			expandByteArray(name.length + content.length);
			System.arraycopy(name, 0, byteArray, writeIndex, name.length);
			writeIndex += name.length;
			System.arraycopy(content, 0, byteArray, writeIndex, content.length);
			writeIndex += content.length;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return tmp;
	}

	private void expandByteArray(int length) {
		// Example: at writeIndex 1000 a 100-byte record needs 1100 bytes, more than 1024, so an
		// array of the size MathUtil.getHigherNearest2Power(1100) returns replaces the old one,
		// with the old contents copied over.
		if(writeIndex + length > byteArray.length) {
			int newLength = (int)MathUtil.getHigherNearest2Power(writeIndex + length);
			byte [] tmp = new byte[newLength];
			try {
				System.arraycopy(byteArray, 0, tmp, 0, byteArray.length);
			} catch(ArrayIndexOutOfBoundsException e) {
				System.out.println("writeIndex: " + writeIndex + " length: " + length + " byteArray.length: " + byteArray.length + " newLength: " + newLength);
				throw e;
			}
			byteArray = tmp;
		}
	}

	@Override
	public Object remove(Object key) {
		// Returns the cached value if there is one, otherwise decodes the record before it is
		// dropped; its bytes stay in the array.
		Object obj = cache.remove(key);
		ByteArrayBackedMapIds mids = ids.remove(key);
		if(mids == null) return null;
		return obj != null? obj : getObjectFromArray((String) key, mids);
	}

	private Object getObjectFromArray(String key, ByteArrayBackedMapIds mids) {
		// getNextObject yields the key's encoded bytes at the record start, and their length gives
		// the offset where the value begins.
		byte[] bb = encoder.getNextObject(byteArray, mids.start);
		String _key = (String) encoder.decode(bb);
		return encoder.decode(byteArray, mids.start + bb.length);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		for(String key: m.keySet()) {
			put(key, m.get(key));
		}
	}

	@Override
	public void clear() {
		ids.clear();
		cache.clear();
		// Starts over with a fresh 32 KB array, larger than the 1024 bytes a new map starts with.
		byteArray = new byte[1024 * 32];
		writeIndex = 0;
	}

	@Override
	public Set<String> keySet() {
		return ids.keySet();
	}

	@Override
	public Collection<Object> values() {
		throw new RuntimeException("BYTE_ARRAY_CONTAINER_NOT_IMPLEMENTED");
	}

	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		throw new RuntimeException("BYTE_ARRAY_CONTAINER_NOT_IMPLEMENTED");
	}

	@Override
	public byte[] toByteArray() {
		// The copy also holds bytes of records whose key was later replaced or removed, since
		// those bytes are never reclaimed.
		byte[] tmp = new byte[writeIndex];
		System.arraycopy(byteArray, 0, tmp, 0, writeIndex);
		return tmp;
	}

	@Override
	public void fromByteArray(byte[] content) throws InvalidFormatException {
		fromByteArray(content, 0, content.length);
	}

	@Override
	public void fromByteArray(byte[] content, int offset, int length) throws InvalidFormatException {
		if(content == null) return;
		Map<String, ByteArrayBackedMapIds> newIds = new LinkedHashMap<String, ByteArrayBackedMapIds>();
		int index = 0;
		try {
			// index serves as a cursor relative to offset, so the stored ids match positions
			// once the content is copied to index 0. The loop ends with index equal to the
			// bytes parsed. Existing ids and cached values are replaced only after every record has parsed.
			while(index < length) {
				// Each pass reads one key record and then one value record; a key seen twice keeps
				// the range of its later record.
				byte[] bb = encoder.getNextObject(content, offset + index);
				String key = (String) encoder.decode(bb);
				byte[] bb2 = encoder.getNextObject(content, offset + index + bb.length);
				newIds.put(key, new ByteArrayBackedMapIds(index, index + bb.length + bb2.length));
				index+= bb.length + bb2.length;
			}
		} catch(InvalidFormatException e) {
			throw e;
		}
		catch (Exception e) {
			throw new InvalidFormatException(e.getMessage(), e);
		}
		ids.clear();
		ids.putAll(newIds);
		cache.clear();
		writeIndex = index;
		// Grows the array before copying so the parsed bytes fit starting at index 0.
		expandByteArray(content.length);
		System.arraycopy(content, offset, byteArray, 0, length);

	}

	/**
	 * Byte range of one record, start inclusive and end exclusive; decoding begins at start.
	 */
	private static class ByteArrayBackedMapIds {
		int start;
		int end;
		public ByteArrayBackedMapIds(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
	
	/**
	 * Round-trips two entries through toByteArray and fromByteArray into a second map, printing
	 * the bytes in hex and then each decoded key and value.
	 */
	public static void main(String[] args) {
		try {
			ByteArrayBackedMap map = new ByteArrayBackedMap(new SimpleByteArrayEncoder_V1());
			map.put("key1", "First string");
			map.put("key2", "Second string");
			byte[] bb = map.toByteArray();
			System.out.println(HexStringX.printHex(bb));
			ByteArrayBackedMap map2 = new ByteArrayBackedMap(new SimpleByteArrayEncoder_V1());
			map2.fromByteArray(bb);
			System.out.println("Keys: " + map2.keySet());
			for(String key: map2.keySet()) {
				System.err.println("[" + key + "] " + map2.get(key));
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
}
