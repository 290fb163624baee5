/*
 * Wraps an Apache Commons Net FTPClient so callers can append files, delete files and create
 * directories on one FTP host without opening the session themselves. The nested Builder collects
 * host, port, credentials and timeouts over defaults, and buildClient hands them to the private
 * constructor. Each file operation first checks the socket and calls connect when it is closed or
 * not yet created, so the first call connects and logs in lazily. An IOException during an
 * operation disconnects before rethrowing, so the next call starts a fresh session. connect and
 * disconnect are synchronized on the instance; the operations are not.
 */
package com.welmevio.util.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import net.dramerio.util.ObjectHelper;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPBasicClient {

	/**
	 * Created on the first connect and reused by later reconnects; null until then.
	 */
	FTPClient ftp;
	private InetAddress host;
	private String user;
	private char[] password;
	/**
	 * Set only after a positive reply; connect also checks the socket, since the server can drop
	 * it while this is still true.
	 */
	private boolean connected;
	private int connectionTimeoutMillis;
	private int timeoutMillis;
	private int keepAliveMillis;
	private int keepAliveReplyMillis;
	private int port;
	
	private FTPBasicClient(InetAddress host, int port, String user, char[] password, int connectionTimeoutMillis, int socketTimeout,
			int keepAlive, int keepAliveReplyTimeout) {
		super();
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.connectionTimeoutMillis = connectionTimeoutMillis;
		this.timeoutMillis = socketTimeout;
		this.keepAliveMillis = keepAlive;
		this.keepAliveReplyMillis = keepAliveReplyTimeout;
	}
	
	
	/**
	 * Defaults: port 21, 10 s connect and socket timeouts, 60 s keep-alive interval and 2 s wait
	 * for a keep-alive reply.
	 */
	public static class Builder {
		
		private InetAddress host;
		private int port = 21;
		private String user;
		private char[] password;
		private int connectionTimeoutMillis = 10000;
		private int timeoutMillis = 10000;
		private int keepAliveMillis = 60000;
		private int keepAliveReplyMillis = 2000;
		
		
		public Builder(InetAddress host) {
			super();
			this.host = host;
		}
		
		public Builder setPort(int port) {
			this.port = port;
			return this;
		}
		
		public Builder setConnectionTimeout(int millis) {
			this.connectionTimeoutMillis = millis;
			return this;
		}
		
		public Builder setTimeout(int millis) {
			this.timeoutMillis = millis;
			return this;
		}
		
		public Builder setUsername(String username) {
			this.user = username;
			return this;
		}
		
		public Builder setPassword(char[] pass) {
			this.password = pass;
			return this;
		}
		
		public Builder setKeepAlive(int millis) {
			this.keepAliveMillis = millis;
			return this;
		}
		
		public Builder setKeepAliveReply(int millis) {
			this.keepAliveReplyMillis = millis;
			return this;
		}
		
		public FTPBasicClient buildClient() {
			return new FTPBasicClient(host, port, user, password, connectionTimeoutMillis, timeoutMillis, keepAliveMillis, keepAliveReplyMillis);
		}
		
	}
	
	public synchronized void connect() throws IOException {
		// Returns early only when the flag and the live socket agree; a dropped socket falls
		// through and reconnects with the same FTPClient.
		if (this.connected && this.ftp.isConnected()) //already connected
			return;
		
		if (this.ftp == null)
			this.ftp = new FTPClient();
		// Timeouts for the connect and the new socket must be set before connecting.
		this.ftp.setConnectTimeout(this.connectionTimeoutMillis);
		this.ftp.setDefaultTimeout(this.timeoutMillis);
		this.ftp.connect(this.host, this.port);
		// A keep-alive of zero or less turns socket keep-alive off; integer division gives whole
		// seconds, so 60000 ms becomes 60 and 999 ms becomes 0.
		this.ftp.setKeepAlive(this.keepAliveMillis > 0); 
		this.ftp.setControlKeepAliveTimeout(this.keepAliveMillis / 1000); // in seconds
		this.ftp.setControlKeepAliveReplyTimeout(this.keepAliveReplyMillis);
		this.ftp.setDataTimeout(this.timeoutMillis);

		System.out.println("Connected to " + this.host + "." + this.ftp.getReplyString());
		// Login is skipped when no user is set, so the code checked below is then the connect
		// greeting; a null password is passed as null.
		if (ObjectHelper.isNotVoid(this.user)) {
			try {
				this.ftp.login(this.user, this.password != null ? new String(this.password) : null, null);
			} catch (IOException e) {
				this.ftp.disconnect();
				throw e;
			}
		}

		// After a login this is the login reply; any code outside 2xx drops the socket so the next
		// call starts over.
		int reply = this.ftp.getReplyCode();

		if (!FTPReply.isPositiveCompletion(reply)) {
			this.ftp.disconnect();
			throw new IOException("CONNECTION FAILED");
		}
		this.connected = true;

	}
	
	public synchronized void disconnect() throws IOException {
		if (this.ftp != null && this.ftp.isConnected())
			this.ftp.disconnect();
		this.connected = false;
	}
	
	/**
	 * Reports the socket state rather than the connected flag.
	 */
	public boolean isConnected() {
		return this.ftp != null && this.ftp.isConnected();
	}
	
	public boolean appendFile(String remoteLocation, InputStream data) throws IOException {
		assertConnected();
		boolean stored;
		try {
			stored = this.ftp.appendFile(remoteLocation, data);
		}catch(IOException e) {
			//any error, wrong logins, closed, etc. leaves a inconsistent connection 
			disconnect();
			throw e;
		}
		return stored;
	}
	
	public boolean deleteFile(String remoteLocation) throws IOException {
		assertConnected();
		boolean deleted;
		try {
			deleted = this.ftp.deleteFile(remoteLocation);
		}catch(IOException e) {
			//any error, wrong logins, closed, etc. leaves a inconsistent connection 
			disconnect();
			throw e;
		}
		return deleted;
	}
	
	public boolean createDir(String pathname) throws IOException {
		assertConnected();
		boolean created;
		try {
			created = this.ftp.makeDirectory(pathname);
		}catch(IOException e) {
			//any error, wrong logins, closed, etc. leaves a inconsistent connection 
			disconnect();
			throw e;
		}
		return created;
	}
	
	/**
	 * Checks only the socket, not the connected flag, before any operation.
	 */
	private void assertConnected() throws IOException {
		if (this.ftp == null || !this.ftp.isConnected())
			connect();
	}
	
	
	/**
	 * Demo loop: every second it deletes the test file and appends a numbered line, so the remote
	 * file holds only the latest line; IOExceptions are printed and the loop goes on, relying on
	 * the reconnect in assertConnected.
	 */
	public static void main(String[] args) {

		try {
			FTPBasicClient client = new FTPBasicClient.Builder(InetAddress.getByName("localhost"))
					.setUsername("ftpuser")
					.setPassword("CHANGE_ME".toCharArray())
					.buildClient();

			int i = 0;
			while (true) {
				try {
					String content = " jkshfk jhsdf"+ (++i);
					client.deleteFile("/home/ftpuser/test_clientftp.txt");
					client.appendFile("/home/ftpuser/test_clientftp.txt", new ByteArrayInputStream(content.getBytes()));
					Thread.sleep(1000);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
