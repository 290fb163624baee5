/*
 * Stub standing in for kanzi.function.LZ4Codec of the kanzi compression library
 * (https://github.com/flanglet/kanzi), which Maven Central does not serve. It hands on to
 * org.lz4:lz4-java and writes one raw LZ4 block (no header, no length) per forward call.
 * setSize gives the number of bytes the next call reads from source.index; a negative size
 * (end of stream) reads nothing. forward and inverse move source.index past the bytes read and
 * destination.index past the bytes written.
 */
package kanzi.function;

import kanzi.IndexedByteArray;
import net.jpountz.lz4.LZ4Factory;

public class LZ4Codec
{
	private static final LZ4Factory FACTORY = LZ4Factory.fastestInstance();

	private int size;

	public LZ4Codec()
	{
	}

	public boolean setSize(int sz)
	{
		if (sz < 0)
		{
			this.size = 0;
			return false;
		}
		this.size = sz;
		return true;
	}

	public int getSize()
	{
		return this.size;
	}

	public boolean forward(IndexedByteArray source, IndexedByteArray destination)
	{
		if (this.size == 0)
			return true;
		int written = FACTORY.fastCompressor().compress(source.array, source.index, this.size,
			destination.array, destination.index, destination.array.length - destination.index);
		source.index += this.size;
		destination.index += written;
		return true;
	}

	public boolean inverse(IndexedByteArray source, IndexedByteArray destination)
	{
		if (this.size == 0)
			return true;
		int written = FACTORY.safeDecompressor().decompress(source.array, source.index, this.size,
			destination.array, destination.index, destination.array.length - destination.index);
		source.index += this.size;
		destination.index += written;
		return true;
	}
}
