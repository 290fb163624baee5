/*
 * Gathers one GET request for AsyncNIO2HTTPClient (path, callback and optional header lines),
 * which execute hands to the client's internalGet. Header lines are stored without CRLF;
 * internalGet adds one after each.
 */
package com.welmevio.httpd;

import com.welmevio.util.ByteUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class AsyncNIO2HTTPGet {

    private static final byte[] AUTH_BASIC_HEADER = "Authorization: Basic ".getBytes();

	String file;
	AsyncNIO2HTTPClient.RequestCompletionHandler handler;

	private AsyncNIO2HTTPClient client;
	
	List<byte[]> headerLines = null;

	public AsyncNIO2HTTPGet(AsyncNIO2HTTPClient client, String file, AsyncNIO2HTTPClient.RequestCompletionHandler handler) {
		this.file = file;
		this.handler = handler;
		this.client = client;
	}

	public AsyncNIO2HTTPGet addBasicAuth(String username, String password) {
		
		if ( headerLines == null) {
			headerLines = new ArrayList<byte[]>();
		}
		
		// For user "a" and password "b", "a:b" encodes to "YTpi", giving "Authorization: Basic
		// YTpi"; returning this lets calls chain before execute.
		headerLines.add( ByteUtil.concatenate(AUTH_BASIC_HEADER
				, Base64.getEncoder().encode((username + ":" + password).getBytes(AsyncNIO2HTTPClient.UTF8))));
		
		return this;
	}
	
	public void execute() throws IOException {
		client.internalGet(this);
	}
}
