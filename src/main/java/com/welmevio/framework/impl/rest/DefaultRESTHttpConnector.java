/*
 * Turns HTTP requests from either a servlet container or an embedded NanoHTTPD server into Request
 * objects for the REST service chosen by RESTConnectorSupport.handle, which calls validateRequest
 * before translateRequest. Reads are rebuilt from the query string into a QueryStringMessage,
 * while other operations hand the raw body stream to the service. getProtocol reports HTTP, the
 * scheme under which DefaultRESTManagement looks this connector up.
 */
package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.rest.RESTException;
import com.welmevio.framework.spec.rest.RESTProtocol;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.framework.spec.rest.Request;
import com.welmevio.framework.spec.rest.msg.QueryStringMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.util.MessageUtil;
import com.welmevio.util.net.webserver.NanoHTTPDInputStream;
import com.welmevio.util.net.webserver.NanoHTTPD_2_3_1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import net.dramerio.framework.util.LDUtil;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.xmap.XMapDumpException;

/**
 * HTTP connector accepting servlet requests and NanoHTTPD sessions.
 */
public class DefaultRESTHttpConnector extends RESTConnectorSupport {
	private static final ClassLog log = ClassLog.getClassLog("DefaultRESTHttpConnector");


	@Override
	protected void validateRequest(Object request) throws RESTException {
		// A null request passes; any object that is neither a servlet request nor a NanoHTTPD
		// session is rejected with a localized message naming its class.
		if (request != null && 
		    (
		      (!(request instanceof HttpServletRequest))&&
		      (!(request instanceof NanoHTTPD_2_3_1.IHTTPSession)))
		    )
			throw new RESTException(LDUtil.getLD("INVALID_REQUEST_TYPE", new Object[]{request.getClass().getName()}));
	}

	@Override
	protected Request translateRequest(final Object request, RESTService.Operation op, String contextPath) throws Exception {
		//if GET, build the request message from the query string

		if (RESTService.Operation.READ.equals(op)) {
		    contextPath = StringUtil.removeIfStartsWith(contextPath, "/") ;
		    String firstDomain = StringUtil.getFirstPart(contextPath, "/");
		    String lastDomain = StringUtil.truncateFirstPart(contextPath, "/");
		    
		    // When the remainder equals the first segment, as for a single-segment path, no action
		    // is set; e.g. "/users/list" gives action "list" while "/users" gives none.
		    if (lastDomain.equals(firstDomain))
		        lastDomain = null;
		    
			String remoteAddress = null;
			String queryString = null;
			String context = lastDomain;
			
			// A null request passes validation and leaves both the query string and the remote
			// address null.
			if (request instanceof HttpServletRequest) {
				queryString = ((HttpServletRequest)request).getQueryString();
				remoteAddress = ((HttpServletRequest)request).getRemoteAddr();
			} else if (request instanceof NanoHTTPD_2_3_1.IHTTPSession) {
			    queryString = ((NanoHTTPD_2_3_1.IHTTPSession)request).getQueryParameterString();
			    remoteAddress = ((NanoHTTPD_2_3_1.IHTTPSession)request).getRemoteIpAddress();
			}

			return translateRequest(context, queryString, contextPath, remoteAddress);
		} else {

			//otherwise the request body stream is passed on untouched
			final String tmp = contextPath;


			// getRequestMessage returns null, so the service must parse the body stream itself;
			// each getInputStream call asks the request again, wrapping a NanoHTTPD body in a new
			// NanoHTTPDInputStream.
			return new Request(){
				public InputStream getInputStream() throws IOException {
					Object stream = null;

					if (request instanceof HttpServletRequest) {
						stream = ((HttpServletRequest)request).getInputStream();
					} else if (request instanceof NanoHTTPD_2_3_1.IHTTPSession) {

                        NanoHTTPD_2_3_1.IHTTPSession session = (NanoHTTPD_2_3_1.IHTTPSession)request;
                        stream = new NanoHTTPDInputStream(session.getInputStream(), session);
					}

					return (InputStream) stream;
				}

				public String getContextPath() {
					return tmp;
				}

				public RESTRequestMessage getRequestMessage() {
					return null;
				}
			};
		}
	}

	private Request translateRequest(final String action, String queryString, final String contextPath, final String remoteAddress) throws Exception {
	    // A missing query string becomes empty, so QueryStringMessage always receives text.
	    if (queryString == null)
	        queryString = "";
	    
		final QueryStringMessage qsm = new QueryStringMessage(queryString);
		qsm.setDeviceAddress(remoteAddress);
		qsm.setAction(action);

		return new Request(){
			public InputStream getInputStream() throws IOException {
				try {
					// The message is serialized again on every call and encoded with the platform
					// default charset; XMapDumpException is wrapped because getInputStream may
					// only throw IOException.
					String message = MessageUtil.toString(qsm, true) ;
					return new ByteArrayInputStream(message.getBytes());
				} catch (XMapDumpException e) {
					throw new IOException(e);
				}
			}

			public String getContextPath() {
				return contextPath;
			}

			public RESTRequestMessage getRequestMessage() {
				return qsm;
			}
		};
	}

	public RESTProtocol getProtocol() {
		return RESTProtocol.HTTP;
	}

}
