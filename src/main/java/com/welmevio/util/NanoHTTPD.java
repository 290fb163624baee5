package com.welmevio.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The NanoHTTPD 2.1 API on top of the served NanoHTTPD 2.3.1 (fi.iki.elonen). Sessions, methods,
 * ResponseException, decodeParameters, start and stop come from 2.3.1 unchanged; only the public
 * Response constructors of 2.1, which 2.3.1 replaced by factory methods, are added here.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	/**
	 * Listens on the address of the "bindAddress" system property, every interface when unset.
	 */
	public NanoHTTPD(int port) {
		super(System.getProperty("bindAddress"), port);
	}

	/**
	 * 2.1 response: the text is sent UTF-8 encoded with a fixed length.
	 */
	public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

		/**
		 * 200 OK with the text as HTML.
		 */
		public Response(String msg) {
			this(Status.OK, MIME_HTML, msg);
		}

		public Response(IStatus status, String mimeType, String txt) {
			this(status, mimeType, txt == null ? null : txt.getBytes(StandardCharsets.UTF_8));
		}

		private Response(IStatus status, String mimeType, byte[] data) {
			super(status, mimeType, data == null ? null : new ByteArrayInputStream(data), data == null ? 0 : data.length);
		}
	}
}
