/*
 * Holds the callback and optional header lines for one AsyncNIOHTTPSClient request; execute takes
 * the path and passes it with this object to internalGet, blocking until the exchange ends.
 * addBasicAuth adds an Authorization: Basic line with user:password in Base64 and returns this for
 * chaining.
 */
package com.welmevio.httpd;

import com.welmevio.util.ByteUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class AsyncNIOHTTPSGet {

    private static final byte[] AUTH_BASIC_HEADER = "Authorization: Basic ".getBytes();

	String file;
	com.welmevio.httpd.AsyncNIO2HTTPClient.RequestCompletionHandler handler;

	private AsyncNIOHTTPSClient client;
	
	List<byte[]> headerLines = null;

	public AsyncNIOHTTPSGet(AsyncNIOHTTPSClient client, String file, AsyncNIO2HTTPClient.RequestCompletionHandler handler) {
		this.file = file;
		this.handler = handler;
		this.client = client;
	}

	public AsyncNIOHTTPSGet addBasicAuth(String username, String password) {
		
		if ( headerLines == null) {
			headerLines = new ArrayList<byte[]>();
		}
		
		headerLines.add( ByteUtil.concatenate(AUTH_BASIC_HEADER
				, Base64.getEncoder().encode((username + ":" + password).getBytes(AsyncNIO2HTTPClient.UTF8))));
		
		return this;
	}
	
	public void execute(String f) throws IOException {
		client.internalGet(this, f);
	}
}
