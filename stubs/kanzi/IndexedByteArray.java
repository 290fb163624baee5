/*
 * Stub standing in for kanzi.IndexedByteArray of the kanzi compression library
 * (https://github.com/flanglet/kanzi), which Maven Central does not serve: a byte array with a
 * current position. Codecs read and write from index and move it on.
 */
package kanzi;

public final class IndexedByteArray
{
	public byte[] array;
	public int index;

	public IndexedByteArray(byte[] array, int idx)
	{
		this.array = array;
		this.index = idx;
	}
}
