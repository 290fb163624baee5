/*
 * Converts between the REST transport layer and framework messages: response messages become byte
 * or stream Representations, incoming request bodies become request messages chosen by sniffing
 * their content, request params are unwrapped into objects, maps, strings or bytes, and method
 * return values are wrapped into response messages. Text bodies that parse as a string map are
 * stored base64 encoded by fromRestRequest, and getParam and getXMapParam decode them again before
 * parsing. The static log, the perfDebug flag and the reserved-character table are the only shared
 * state.
 */
package com.welmevio.framework.util;

import com.welmevio.framework.spec.rest.RESTException;
import com.welmevio.framework.spec.rest.Representation;
import com.welmevio.framework.spec.rest.Request;
import com.welmevio.framework.spec.rest.msg.RESTBinaryWrapperMessage;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTGenericResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTRawResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTRawStreamResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTStringWrapperMessage;
import com.welmevio.util.MessageUtil;
import com.welmevio.util.MimeUtil;
import com.welmevio.util.ReflectionUtil;
import com.welmevio.util.datasource.InputStreamDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.util.ByteArrayDataSource;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.Base64;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.FileUtil;
import net.dramerio.util.IteratorUtil;
import net.dramerio.util.MapUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;
import net.dramerio.util.xmap.XMapDumpException;
import net.dramerio.util.xmap.XMapManager;
import net.dramerio.util.xmap.XMapParseException;
import net.dramerio.util.xmap.XMapUtil;

public class RESTUtil {

	private static final ClassLog log = ClassLog.getClassLog("RESTUtil");
	/**
	 * Read once when the class loads; when true, fromRestRequest logs how long reading the body
	 * and the whole conversion took.
	 */
	private static final boolean perfDebug = ConfigurationHelper.getGlobal()
			.getBoolean("DebugPerformance", false);

	/**
	 * Maps each XML entity to the character it stands for; getXMapParam uses it to unescape string
	 * values.
	 */
	private static final Map<String, String> xmlReservedCharacters = buildXmlReservedCharactersMap();

	private static Map buildXmlReservedCharactersMap(){
		// Insertion order matters because getXMapParam replaces entities in this order.
		HashMap<String, String> xmlReservedCharacters = new LinkedHashMap<>();
		xmlReservedCharacters.put("&quot;","\"");
		xmlReservedCharacters.put("&lt;","<");
		xmlReservedCharacters.put("&gt;",">");
		xmlReservedCharacters.put("&apos;","'");
		// Kept last so an escaped entity is unescaped only once: "&amp;lt;" contains no "&lt;", so
		// it first survives the earlier passes and only then becomes "&lt;" rather than "<".
		xmlReservedCharacters.put("&amp;","&");

		return xmlReservedCharacters;
	}

	/**
	 * Raw responses are dumped from their XMap, raw stream responses are passed through as
	 * octet-stream, and any other message is serialized by MessageUtil; every non-stream result is
	 * sent as application/xml bytes with a known length.
	 */
	public static Representation toRepresentation(RESTResponseMessage read) throws XMapDumpException, IOException {

		String s = null;
		if (read instanceof RESTRawResponseMessage) {
			Map m = read.toXMap();
			// A map with one top-level key, such as {"user": {...}}, uses that key as the root
			// element; otherwise the entries are wrapped in a "root" element.
			if (m.size() == 1) {
				String key = (String) IteratorUtil.getTheOnlyOne(m.keySet()
						.iterator());
				s = XMapManager.getDefaultParser().mapToString(key,
						(Map) m.get(key), true);
			} else {
				s = XMapManager.getDefaultParser().mapToString("root", m, true);
			}
		} else if (read instanceof RESTRawStreamResponseMessage) {
			RESTRawStreamResponseMessage raw = (RESTRawStreamResponseMessage) read;
			InputStream is = raw.getStream();
			int length = raw.getSize();
			// The length is given only when positive, so a zero or negative size yields a
			// Representation of unknown length.
			if (length > 0){
				return new Representation(
						new InputStreamDataSource(is, "application/octet-stream"), 
						length) {
				};
			}
			else{
				return new Representation(
						new InputStreamDataSource(is, "application/octet-stream")) {
				};
			}
		} else {
			s = MessageUtil.toString(read, true);
		}
		byte[] bb = s.getBytes();
		
		return new Representation(new ByteArrayDataSource(bb, "application/xml"), bb.length) {
		};
	}

	/**
	 * Builds a request message from the body: plain text becomes a parsed message or a string
	 * wrapper, zip data becomes a binary wrapper, and any other content becomes an empty string
	 * wrapper.
	 */
	public static RESTRequestMessage fromRestRequest(Request request)
			throws InvalidFormatException, XMapParseException, IOException {
		long ts = 0;
		if (perfDebug)
			ts = System.currentTimeMillis();
		RESTRequestMessage req = null;
		// The whole body is read into memory, because the MIME check sniffs the bytes before any
		// parsing.
		byte data[] = FileUtil.inputStreamToByteArray(request.getInputStream());
		if (perfDebug)
			log.info("RESTUtil.fromRestRequest() read input stream has taken: "
					+ (System.currentTimeMillis() - ts));

		if (MimeUtil
				.matchMimeType(data, MimeUtil.MimeType.plain_text)) {
			String content = new String(data);
			try {
				// A message already attached to the request takes priority; the body is parsed
				// only when there is none.
				req = request.getRequestMessage();
				if (req == null)
					req = (RESTRequestMessage) MessageUtil.parseMessage(
							content, true);
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("fromRestRequest() error parsing request as a RESTMessage. Trying to parse it as a string map");
				}
				// Any failure while getting or parsing the message, including a cast failure,
				// falls back to wrapping the raw text.
				req = new RESTStringWrapperMessage();
				try {
					// Content that parses as a string map is wrapped base64 encoded
					XMapManager.getDefaultParser().loadFromString(
							content, false);
					((RESTStringWrapperMessage) req)
							.setEncoding("base64");
					// The content is replaced by its base64 form, which getParam and getXMapParam
					// decode before parsing.
					content = Base64.encodeBytes(content.getBytes());
				} catch (Exception e2) {
					if (log.isDebugEnabled()) {
						log.debug("fromRestRequest() error parsing request as a string map. Wrapping it as a plain string");
					}
				}
				((RESTStringWrapperMessage) req)
						.setContent(content);
			}
		}
		else if(MimeUtil.matchMimeType(data, MimeUtil.MimeType.application_zip)){
			System.out.println("RestUtil data length: " + data.length);
			req = new RESTBinaryWrapperMessage(data);
		}
		else {
			// The body of any other content type is dropped and an empty string is wrapped
			// instead.
			req = new RESTStringWrapperMessage();
			((RESTStringWrapperMessage) req).setContent("");
		}
		if (perfDebug)
			log.info("RESTUtil.fromRestRequest() has taken: "
					+ (System.currentTimeMillis() - ts));
		if (req != null){
			// The request's context path becomes the message action.
			req.setAction(request.getContextPath());
		}
		return req;
	}

	/**
	 * Each overload builds a RESTErrorMessage from the operation and error code, optionally with a
	 * text or an exception, and serializes it through toRepresentation.
	 */
	public static Representation getErrorRepresentation(String op,
			RESTErrorMessage.Error error) throws XMapDumpException, IOException {
		RESTErrorMessage m = new RESTErrorMessage(op, error);
		return toRepresentation(m);
	}

	public static Representation getErrorRepresentation(String op,
			RESTErrorMessage.Error error, String msg) throws XMapDumpException,
			IOException {
		RESTErrorMessage m = new RESTErrorMessage(op, error, msg);
		return toRepresentation(m);
	}

	public static Representation getErrorRepresentation(String op,
			RESTErrorMessage.Error error, RESTException e)
			throws XMapDumpException, IOException {
		RESTErrorMessage m = new RESTErrorMessage(op, error, e);
		return toRepresentation(m);
	}

	public static Object getParams(Object params) {
		return getParams(params, false);
	}

	/**
	 * A one-element collection is unwrapped to a single converted value, while larger collections
	 * become a list of converted values in iteration order; an empty collection gives an empty
	 * list.
	 */
	public static Object getParams(Object params, boolean loadXMap) {
		Object obj = null;
		if (params instanceof Collection) {
			Collection c = (Collection) params;
			if (c.size() == 1)
				return getParam(c.iterator().next(), loadXMap);
			obj = new ArrayList();
			Collection<Object> l = (Collection) params;
			for (Object param : l) {
				((List) obj).add(getParam(param, loadXMap));
			}
			return obj;
		}
		return getParam(params, loadXMap);
	}

	public static Object getParam(Object param) {
		return getParam(param, false);
	}

	/**
	 * Expects a collection holding exactly one string wrapper and returns its parsed XMap, with
	 * XML entities unescaped in the string values of the first top-level entry; any other input
	 * gives null.
	 */
	public static Map getXMapParam(Object param){
		if (param instanceof Collection) {
			Collection c = (Collection) param;
			if (c.size() == 1) {
				Object o = c.iterator().next();
				if (o instanceof RESTStringWrapperMessage) {
					String content = ((RESTStringWrapperMessage) o)
							.getContent();
					if ("base64"
							.equals(((RESTStringWrapperMessage) o)
									.getEncoding())) {
						try {
							byte[] decoded = Base64.decode(content);
							// An empty decode result leaves the content as it was.
							if (decoded.length > 0)
								content = new String(decoded);
						} catch (Exception e) {
							log.info("Unable to decode base64 stream from params: "
									+ e.getMessage());
						}
					}

					Map xmap = null;

					try {
						 xmap = XMapManager.getDefaultParser().loadFromString(content, false);
						 // Takes the first top-level value and casts it to a Map; an empty XMap
						 // makes get() throw NoSuchElementException, which is rethrown below as a
						 // RuntimeException.
						 Map request = (Map)xmap.values().stream().findFirst().get();
						 // Unescape XML entities in the string values of the first entry
						 for(String key: (Set<String>)request.keySet().stream().filter(k->request.get(k) instanceof String)
						 	.collect(Collectors.toSet())){
						 		for(String escapedSequence: xmlReservedCharacters.keySet()){
						 			// The entity keys hold no regex metacharacters and the
						 			// replacements hold no "$" or "\", so replaceAll acts as a
						 			// literal replacement here.
						 			request.put(
											key,
											((String)request.get(key)).replaceAll(
												escapedSequence,
												xmlReservedCharacters.get(escapedSequence)
										));
								}
						}

					} catch (RuntimeException e) {
						throw e;
					} catch (Exception e) {
						if (log.isDebugEnabled()) {
							log.debug("Unable to instantiate object from params: "
									+ content,e);
						}
						return null;
					}

					// The whole XMap is returned, not only the unescaped inner map.
					return xmap;
				} else if (o != null) {
					log.warn("Unknown REST request type: " + o.getClass().getName());
				}
			} else {
				log.warn("Expecting single REST request data. Received multiple: " + c.size());
			}
		}

		return null;
	}

	/**
	 * String wrappers are decoded, parsed into an XMap and turned into an object by the global
	 * class factory; binary wrappers yield their bytes, other request messages are returned
	 * unchanged, and anything else gives null.
	 */
	public static Object getParam(Object param, boolean loadXMap) {
		if (param instanceof RESTStringWrapperMessage) {
			String content = ((RESTStringWrapperMessage) param).getContent();
			if ("base64"
					.equals(((RESTStringWrapperMessage) param).getEncoding())) {
				try {
					byte[] decoded = Base64.decode(content);
					if (decoded.length > 0)
						content = new String(decoded);
				} catch (Exception e) {
					log.info("Unable to decode base64 stream from params: "
							+ e.getMessage());
				}
			}

			Map xmap = null;
			Object obj = null;

			try {
				xmap = XMapManager.getDefaultParser().loadFromString(content,
						false);
				XMapUtil.unescapeMap(xmap);
				obj = ClassFactoryUtil.getObject(
						ClassFactoryManager.getGlobal(), xmap, true);
				if (loadXMap && obj instanceof XMLMarshallable) {
					// Without a "class" key, a single-entry map such as {"user": {...}} is
					// unwrapped to its inner map before populating the object.
					if (!xmap.containsKey("class")
							&& xmap.size() == 1) {
						xmap = (Map) MapUtil.getTheOnlyOne(xmap);
					}
					((XMLMarshallable) obj).fromXMap(xmap);
				}

			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("Unable to instantiate object from params: "
							+ content, e);
				}
			}

			// Returns the most processed form that succeeded: the object, else the parsed map,
			// else the decoded text.
			if (obj != null)
				return obj;
			if (xmap != null)
				return xmap;
			return content;
		} else if (param instanceof RESTBinaryWrapperMessage) {
			return  ((RESTBinaryWrapperMessage) param).getContent();
		} else if (param instanceof RESTRequestMessage) {
			return param;
		} else if (param != null) {
			log.warn("Unknown REST request type: " + param.getClass().getName());
		}

		return null;
	}

	/**
	 * A ReturnObject in error becomes an INTERNAL_ERROR message carrying its throwable; otherwise
	 * its wrapped value is converted recursively, and any other value is converted with
	 * XMLMarshallableUtil and wrapped in a "response" message.
	 */
	public static RESTResponseMessage toXMLMarshallable(String op, Object goal) {
		if (goal instanceof ReflectionUtil.ReturnObject) {
			ReflectionUtil.ReturnObject ro = (ReflectionUtil.ReturnObject) goal;
			if (ro.isInError) {
				return new RESTErrorMessage(op,
						RESTErrorMessage.Error.INTERNAL_ERROR, ro.th);

			} else
				return toXMLMarshallable(op, ro.obj);
		} else {
			final XMLMarshallable xml = XMLMarshallableUtil
					.toXMLMarshallable(goal);
			RESTGenericResponseMessage response = new RESTGenericResponseMessage(
					"response", op, null) {

				// Returns the value converted when this response was built, so later changes to
				// the goal object do not change it.
				@Override
				protected XMLMarshallable getContent() {
					XMLMarshallable xml_aux = xml;
					return xml;
				}

			};
			return response;

		}
	}
}
