/*
 * Serves the REST manager over HTTP: onInit reads the host and port, start builds the embedded
 * server and marks the service started only once the socket listens, and serve turns each
 * request's method into an operation and the returned representation into the response. stop shuts
 * the server down.
 */
package com.welmevio.impl.service;

import com.welmevio.framework.spec.rest.RESTManager;
import com.welmevio.framework.spec.rest.RESTProtocol;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.framework.spec.rest.Representation;
import com.welmevio.util.net.webserver.NanoHTTPD_2_3_1;

import java.io.IOException;
import java.util.HashMap;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

import net.dramerio.impl.services.AbstractService;
import net.dramerio.util.ConfigurationHelper;

/**
 * HTTP listener of the REST manager: every request on the configured host and port goes to the
 * HTTP connector of RESTManager (GET reads, POST creates, PUT updates, DELETE deletes) with the
 * request path, and the representation that comes back is the response.
 */
public class RESTHttpService extends AbstractService
{
	private String host;
	private int port;
	/**
	 * Null until start() runs; stop() checks for that, since it may be called when start() never
	 * was.
	 */
	private NanoHTTPD_2_3_1 server;

	@Override
	public void onInit()
	{
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		host = ch.getString("host", "127.0.0.1");
		port = ch.getInt("port", 8180);
	}

	@Override
	public void start()
	{
		// The anonymous subclass hands each request to the outer private serve, so all handling
		// stays in this class.
		server = new NanoHTTPD_2_3_1(host, port)
		{
			@Override
			public Response serve(IHTTPSession session)
			{
				return RESTHttpService.this.serve(session);
			}
		};
		try {
			server.start(NanoHTTPD_2_3_1.SOCKET_READ_TIMEOUT, false);
			log.info("REST listening on " + host + ":" + server.getListeningPort());
			// Reached only once the server is listening; on IOException the failure is logged and
			// super.start() is skipped.
			super.start();
		} catch (IOException e) {
			log.error("start() unable to listen on " + host + ":" + port, e);
		}
	}

	@Override
	public void stop()
	{
		if (server != null)
			server.stop();
		super.stop();
	}

	/**
	 * The port listened on (the configured one, or the one given for port 0).
	 */
	public int getListeningPort()
	{
		return server.getListeningPort();
	}

	private Response serve(IHTTPSession session)
	{
		RESTService.Operation op = null;
		if (Method.GET.equals(session.getMethod()))
			op = RESTService.Operation.READ;
		else if (Method.POST.equals(session.getMethod()))
			op = RESTService.Operation.CREATE;
		else if (Method.PUT.equals(session.getMethod()))
			op = RESTService.Operation.UPDATE;
		else if (Method.DELETE.equals(session.getMethod()))
			op = RESTService.Operation.DELETE;
		else
			return NanoHTTPD_2_3_1.newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, NanoHTTPD_2_3_1.MIME_PLAINTEXT, "Method not allowed: " + session.getMethod());
		try {
			// Each request gets its own empty context map, and the session is passed along with
			// the URI path.
			Representation r = RESTManager.getGlobal().getManagement().getConnector(RESTProtocol.HTTP).handle(op, session.getUri(), session, new HashMap<String, Object>());
			// A length of zero or more gives a fixed-length body; a negative length streams the
			// body chunked.
			if (r.getLength() >= 0)
				return NanoHTTPD_2_3_1.newFixedLengthResponse(Response.Status.OK, r.getContentType(), r.getInputStream(), r.getLength());
			return NanoHTTPD_2_3_1.newChunkedResponse(Response.Status.OK, r.getContentType(), r.getInputStream());
		} catch (Exception e) {
			log.error("serve() error handling " + session.getMethod() + " " + session.getUri(), e);
			// String.valueOf turns a null exception message into the text "null" instead of
			// failing while building the error response.
			return NanoHTTPD_2_3_1.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD_2_3_1.MIME_PLAINTEXT, String.valueOf(e.getMessage()));
		}
	}
}
