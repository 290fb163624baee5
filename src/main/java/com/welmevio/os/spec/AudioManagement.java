/*
 * Declares how a sound, given by id, URL or stream, is played a given number of times.
 */
package com.welmevio.os.spec;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public interface AudioManagement {
	
	public void play(String id, int times) throws IOException;
	
	public void play(URL url, int times) throws IOException;

	public void play(InputStream is, int times) throws IOException;

}
