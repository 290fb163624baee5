package net.dramerio.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StreamUtil
{
	public static final Charset ASCII = StandardCharsets.US_ASCII;

	public static String toString(BufferedReader br) throws IOException
	{
		return FileUtil.readerToString(br);
	}

	/**
	 * Reads one line byte by byte, so nothing past its '\n' is taken from the stream. With
	 * stripCR a '\r' before the '\n' is dropped; with nullAtEnd a stream that ends before any
	 * byte gives null.
	 */
	public static String readLine(InputStream in, String charset, boolean stripCR, boolean nullAtEnd) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			line.write(b);
		if (b == -1 && line.size() == 0 && nullAtEnd)
			return null;
		String s = line.toString(charset);
		if (stripCR && s.endsWith("\r"))
			s = s.substring(0, s.length() - 1);
		return s;
	}
}
