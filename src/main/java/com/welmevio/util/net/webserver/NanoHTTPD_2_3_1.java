package com.welmevio.util.net.webserver;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NanoHTTPD 2.3.1 under this name: the served fi.iki.elonen.NanoHTTPD 2.3.1, with its
 * IHTTPSession, Response and the rest inherited as they are. Only HTTPSession, protected in 2.3.1,
 * is made public here (so getBodySize() can be reached), and connections are served with it.
 */
public abstract class NanoHTTPD_2_3_1 extends fi.iki.elonen.NanoHTTPD {

	private static final Logger LOG = Logger.getLogger(NanoHTTPD_2_3_1.class.getName());

	public NanoHTTPD_2_3_1(int port) {
		super(port);
	}

	public NanoHTTPD_2_3_1(String hostname, int port) {
		super(hostname, port);
	}

	/**
	 * The 2.3.1 session, public.
	 */
	public class HTTPSession extends fi.iki.elonen.NanoHTTPD.HTTPSession {

		public HTTPSession(TempFileManager tempFileManager, InputStream inputStream, OutputStream outputStream, InetAddress inetAddress) {
			super(tempFileManager, inputStream, outputStream, inetAddress);
		}
	}

	@Override
	protected ClientHandler createClientHandler(Socket finalAccept, InputStream inputStream) {
		return new SessionClientHandler(inputStream, finalAccept);
	}

	/**
	 * The 2.3.1 client handler, creating the public HTTPSession above.
	 */
	protected class SessionClientHandler extends ClientHandler {

		private final InputStream inputStream;
		private final Socket acceptSocket;

		public SessionClientHandler(InputStream inputStream, Socket acceptSocket) {
			super(inputStream, acceptSocket);
			this.inputStream = inputStream;
			this.acceptSocket = acceptSocket;
		}

		@Override
		public void run() {
			OutputStream outputStream = null;
			try {
				outputStream = acceptSocket.getOutputStream();
				HTTPSession session = new HTTPSession(getTempFileManagerFactory().create(), inputStream, outputStream, acceptSocket.getInetAddress());
				while (!acceptSocket.isClosed()) {
					session.execute();
				}
			} catch (Exception e) {
				// A server shutdown or an idle client timing out are normal ends.
				if (!(e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage())) && !(e instanceof SocketTimeoutException)) {
					LOG.log(Level.SEVERE, "Communication with the client broken, or an bug in the handler code", e);
				}
			} finally {
				safeClose(outputStream);
				safeClose(inputStream);
				safeClose(acceptSocket);
				asyncRunner.closed(this);
			}
		}
	}

	private static void safeClose(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				LOG.log(Level.SEVERE, "Could not close", e);
			}
		}
	}
}
