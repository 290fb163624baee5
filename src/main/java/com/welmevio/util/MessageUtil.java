/*
 * Converts framework Message objects to and from XMap maps, text, byte arrays, streams and
 * sockets, using the default XMap parser and the shared message factory. Parsing turns text or a
 * stream into a map and hands that map to the factory. Writing dumps msg.toXMap() under the
 * message's type. Socket traffic is framed as a 10-character decimal length followed by the
 * message text, and toSocket and fromInputStream must agree on that framing. Several entry points
 * report failure by returning an ExceptionMessage, an ErrorMessage or null instead of throwing.
 */
package com.welmevio.util;

import com.welmevio.serializable.ByteArrayContainer;
import com.welmevio.serializable.ByteArrayEncoderManager;
import com.welmevio.serializable.ByteArrayMarshallable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;

import net.dramerio.framework.message.DataSourceMessage;
import net.dramerio.framework.message.ErrorMessage;
import net.dramerio.framework.message.ExceptionMessage;
import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageException;
import net.dramerio.framework.message.MessageManager;
import net.dramerio.framework.message.OKMessage;
import net.dramerio.framework.util.LDUtil;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.MapUtil;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;
import net.dramerio.util.log.Log;
import net.dramerio.util.xmap.XMapDumpException;
import net.dramerio.util.xmap.XMapManager;
import net.dramerio.util.xmap.XMapParseException;

public class MessageUtil {
	protected static final ClassLog log = ClassLogFactory.getLog("welmevio.util");

	/**
	 * The stream is parsed without a header. Parse and I/O failures become an ExceptionMessage,
	 * while other runtime exceptions propagate.
	 */
	public static Message decodeDataSourceMessage(DataSourceMessage message) {
		InputStream is = message.getInternal();
		Exception ex;
		try {
			Map m = XMapManager.getDefaultParser().loadFromInputStream(is, false);
			return (Message)MessageManager.getMessageFactory().fromXMap(m);
		} catch (XMapParseException e) {
			e.printStackTrace();
			ex = e;
		} catch (IOException e) {
			e.printStackTrace();
			ex = e;
		}
		return prepareErrorMessage(ex);
	}

	public static Message prepareErrorMessage(Exception ex) {
		return new ExceptionMessage(ex);
	}
	
	public static Message prepareErrorMessage(String msg, Exception ex) {
		return new ExceptionMessage(msg, ex);
	}
	
	public static DataSourceMessage encodeDataSourceMessage(InputStream is) {
		DataSourceMessage msg = new DataSourceMessage();
		msg.setInternal(is);
		return msg;
	}
	
	public static DataSourceMessage encodeDataSourceMessage(byte[] bb) {
		return encodeDataSourceMessage(new ByteArrayInputStream(bb));
	}

	
	
	public static Message prepareErrorMessage(String msg) {
		return new ErrorMessage(msg);
	}

	/**
	 * Null input is parsed as empty text, and the bytes are decoded with the platform default
	 * charset. Any failure is logged and yields an ErrorMessage with empty text.
	 */
	public static Message prepareMessage(byte[] tmp) {
		try {
			String text = "";
			if(tmp!=null) {
				text = new String(tmp);
			}
			Map m = XMapManager.getDefaultParser().loadFromString(text, true);
			return (Message)MessageManager.getMessageFactory().fromXMap(m);
		}catch(InvalidFormatException e) {
			Log.error("InvalidMessageFormat receiving message: "+(tmp==null ? "" : new String(tmp)), e);
		} catch(Exception e) {
			e.printStackTrace();
			Log.error("Unhandled Exception receiving message: "+(tmp==null ? "" : new String(tmp)), e);
		}
		return prepareErrorMessage("");
	}
	
	public static Message parseMessage(Map map, boolean header) throws InvalidFormatException, XMapParseException, IOException {
		return (Message)MessageManager.getMessageFactory().fromXMap(map);
	}

	public static Message parseMessage(String msg, boolean header) throws InvalidFormatException, XMapParseException, IOException {
		Map m = XMapManager.getDefaultParser().loadFromString(msg, header);
		return (Message)MessageManager.getMessageFactory().fromXMap(m);
	}

	public static Message parseMessage(InputStream inputStream, boolean header) throws InvalidFormatException, XMapParseException, IOException {
		return parseMessage(inputStream, header, false);
	}
	
	/**
	 * With removeEnclosure set, a map holding exactly one entry is replaced by what
	 * MapUtil.getTheOnlyOne returns for it before the factory builds the message.
	 */
	public static Message parseMessage(InputStream inputStream, boolean header, boolean removeEnclosure) throws InvalidFormatException, XMapParseException, IOException {
		Map m = XMapManager.getDefaultParser().loadFromInputStream(inputStream, header);
		if(m!=null && m.size() == 1 && removeEnclosure) 
			m = (Map)MapUtil.getTheOnlyOne(m);
		return (Message)MessageManager.getMessageFactory().fromXMap(m);
	}

	/**
	 * Reads the bytes twice. A generic container first extracts the "type" entry so the factory
	 * can create the right class, and that message then decodes the same byte range itself. A
	 * missing type, an unknown type or a class that is not ByteArrayMarshallable raises
	 * MessageException.
	 */
	public static Message parseMessageFromByteArray(byte [] content, int offset, int length) throws MessageException {
		ByteArrayContainer container = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
		container.fromByteArray(content, offset, length);
		String type = (String)container.get("type");
		if(type == null) {
			throw new MessageException("Cannot found message type");
		}
		Message m = MessageManager.getMessageFactory().newInstance(type);
		if(m==null) {
			throw new MessageException("Cannot instantiate message from type: "+type);
		}
		if(m instanceof ByteArrayMarshallable) {
			((ByteArrayMarshallable)m).fromByteArray(content, offset, length);
		}
		else
			throw new MessageException("Message: "+m.getClass().getName()+" does not implement ByteArrayMarshallable");
		return m;
	}
	
	/**
	 * A null message gives null. On a dump failure, the type and map are printed before the
	 * exception is rethrown.
	 */
	public static String toString(Message msg, boolean header) throws XMapDumpException {
		if(msg==null) return null;
		try {
			return XMapManager.getDefaultParser().mapToString(msg.getType(), msg.toXMap(), header);
		}catch(XMapDumpException e) {
			System.out.println("Error converting Message["+msg.getType()+"] to String. Message");
			System.out.println(msg.toXMap());
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * A null stream writes nothing and returns 0. The text is encoded with the default charset,
	 * and the returned count is in bytes, not characters.
	 */
	public static int toOutputStream(Message msg, OutputStream os, boolean includeHeader) throws XMapDumpException, IOException {
		if(os==null) {
			log.warn("toOutputStream() invalid output stream");
			return 0;
		}
		String s = toString(msg, includeHeader);
		byte[] bb = s.getBytes();
		os.write(bb,0,bb.length);
		os.flush();
		return bb.length;
	}

	/**
	 * Same encoding as the stream version but without a flush. The buffer needs enough remaining
	 * space for the whole encoding.
	 */
	public static int toOutputStream(Message msg, java.nio.ByteBuffer buffer, boolean includeHeader) throws XMapDumpException, IOException {
		if(buffer == null) {
			log.warn("toOutputStream() invalid output stream");
			return 0;
		}
		String s = toString(msg, includeHeader);
		byte[] bb = s.getBytes();
		buffer.put(bb,0,bb.length);
		return bb.length;
	}

	public static Message prepareOKMessage(String msg) {
		OKMessage m = new OKMessage();
		m.setMsg(msg);
		return m;
	}
	
	public static byte[] toByteArray(Message m) {
		return MessageManager.getMessageMarshalling().toXMapByteArray(m);
	}
	
	public static byte[] toByteArray(Message m, String charset) throws UnsupportedEncodingException {
		return MessageManager.getMessageMarshalling().toXMapByteArray(m, charset);
	}
	

	public static byte[] toByteArray(Message m, String charset, boolean header) throws UnsupportedEncodingException, XMapDumpException {
		return XMapManager.getDefaultParser().mapToBinary(m.getType(), m.toXMap(), charset, header);
	}
	
	public static Message fromInputStream(InputStream is, boolean header) throws IOException, XMapParseException {
		return fromInputStream(is, header, false); 
	}

	/**
	 * With hasLength, the first 10 characters give the body length in characters, as written by
	 * toSocket; for example, "0000000042" means 42 characters. The body is read in chunks of up to
	 * 8192. A short prefix, a negative length or an early end of stream returns null. Without
	 * hasLength, the raw stream is parsed directly.
	 */
	public static Message fromInputStream(InputStream is, boolean header, boolean hasLength) throws IOException, XMapParseException {
		BufferedReader reader = new BufferedReader( new InputStreamReader(is));
		Map m;
		if(hasLength) {
			char[] cc = new char[10];
			int i = reader.read(cc);
			// A single read may return fewer than 10 characters, and that also ends here with
			// null.
			if(i!=10) {
				log.warn("fromSocket() unable to read message length.");
				return null;
			}
			int length = Integer.parseInt(new String(cc));
			if(length<0) {
				log.warn("fromSocket() invalid message length.");
				return null;
			}
			char[] buf = new char[Math.min(length, 8192)];
			StringBuilder sb = new StringBuilder(buf.length);
			int remaining = length;
			while(remaining>0) {
				i = reader.read(buf, 0, Math.min(buf.length, remaining));
				if(i<0)
					break;
				sb.append(buf, 0, i);
				remaining -= i;
			}
			if(remaining!=0) {
				log.warn("fromSocket() invalid message length.");
				return null;
			}
			m = XMapManager.getDefaultParser().loadFromString(sb.toString(), true);
		}
		else
		  m = XMapManager.getDefaultParser().loadFromInputStream(is, true);
		return (Message)MessageManager.getMessageFactory().fromXMap(m);
	}
	
	public static void toSocket(Message message, Socket socket) throws IOException, XMapDumpException {
		if(message==null) return;
		BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( socket.getOutputStream() ) );
		String s = toString(message, true);
		System.out.println("TOSOCKET: "+s);
		// The prefix counts characters of s, not bytes, which matches how fromInputStream counts
		// through its reader.
		String length = StringUtil.expandString(""+s.length(), 10, '0', 0);
		writer.write(length);
		writer.write(s);
		// The writer is flushed but not closed, so the socket stays open for the reply that
		// fromSocket reads.
		writer.flush();
	}
	
	public static Message fromSocket(Socket socket) throws IOException, XMapParseException {
		return fromInputStream(socket.getInputStream(), true, true);
	}
	
	/**
	 * One request and reply over a new connection: the message is sent with length framing, the
	 * framed reply is read, and the socket is closed in finally. Host lookup and connect failures
	 * throw IOException, while failures during the exchange are printed and yield null.
	 */
	public static Message fromSocket(Message m, String host, int port) throws IOException {
		InetAddress address = InetAddress.getByName(host);
		Socket s = new Socket(address, port);
		if(s!=null&&s.isConnected()) {
			try {
				toSocket(m, s);
				return fromSocket(s);
			}catch(Exception e) {
				e.printStackTrace();
			}finally{
				try {
					s.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * A null response gives the localized NULL_MESSAGE text. ExceptionMessage and ErrorMessage
	 * give their own text, and any other type gives null.
	 */
	public static String getErrorMessage(Message response) {
		if(response == null) return LDUtil.getLD("NULL_MESSAGE");
		if(response instanceof ExceptionMessage) {
			return ((ExceptionMessage)response).getMessage();
		}
		else if(response instanceof ErrorMessage) {
			return ((ErrorMessage)response).getMessage();
		}
		return null;
	}
}
