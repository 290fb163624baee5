package net.dramerio.util;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Base64 text of bytes, handing on to net.iharder.Base64. Option 2 (GZIP) compresses before
 * encoding, and decode gunzips data that was compressed.
 */
public class Base64
{
	public static String encodeBytes(byte[] source)
	{
		return net.iharder.Base64.encodeBytes(source);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		try
		{
			return net.iharder.Base64.encodeBytes(source, options);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static byte[] decode(String s)
	{
		try
		{
			return net.iharder.Base64.decode(s);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
