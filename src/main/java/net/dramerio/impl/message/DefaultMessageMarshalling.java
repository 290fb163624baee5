/*
 * Converts messages between their XMap text form and XMLMarshallable objects. Reading goes from a
 * string, a byte slice or a stream through the default XMapParser into a Map, which the global
 * message factory's fromXMap turns into a message. Writing goes from message.toXMap through
 * parser.mapToString. When the global UseByte setting is on and the message is a
 * ByteArrayMarshallable, writing uses the message's own byte array instead. Each method fetches
 * the default parser per call and reports null input and parse or dump failures as
 * InvalidFormatException. useHeader is private and never reassigned, so every parser call receives
 * false.
 */
package net.dramerio.impl.message;

import com.welmevio.serializable.ByteArrayMarshallable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageManager;
import net.dramerio.framework.message.MessageMarshalling;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMapDumpException;
import net.dramerio.util.xmap.XMapManager;
import net.dramerio.util.xmap.XMapParseException;
import net.dramerio.util.xmap.XMapParser;

public class DefaultMessageMarshalling extends InitializableBase implements MessageMarshalling {


	private static final ClassLog log = ClassLogFactory.getLog("net.dramerio.message.factory");

	/**
	 * Read once at class load from the global configuration, so changing the setting later has no
	 * effect here. The default false keeps every write on the XMap route.
	 */
	private static final boolean USE_BYTE_MARSHALLABLE=ConfigurationHelper.getGlobal().getBoolean("com.welmevio.message.UseByte",false);
	/**
	 * When true, elapsed milliseconds of each conversion step are printed to standard output
	 * rather than the class log.
	 */
	private static final boolean DEBUG=ConfigurationHelper.getGlobal().getBoolean("com.welmevio.message.Debug",false);

	private boolean useHeader=false;

	@Override
	public void onInit() {
		super.onInit();
	}


	/**
	 * Null input is rejected before any parsing. On a parse failure the whole input string is
	 * embedded in the exception message, so large payloads make large messages.
	 */
	public XMLMarshallable fromXMapString(String s) throws InvalidFormatException {
		if (s == null) { throw new InvalidFormatException("fromXMapString() String is null"); }
		XMapParser parser = XMapManager.getDefaultParser();
		Map map = null;
		try {
			map = parser.loadFromString(s,useHeader);
		} catch (XMapParseException e) {
			throw new InvalidFormatException("fromXMapString() Invalid message format. Unable to create map from xml: " + s,e);
		}
		return MessageManager.getMessageFactory().fromXMap(map);
	}

	/**
	 * Only the first length bytes are decoded, with the platform default charset. For example, a
	 * 1024-byte receive buffer holding a 300-byte datagram yields a 300-byte string and ignores
	 * the stale tail.
	 */
	public XMLMarshallable fromXMapByte(byte[] bb,int length) throws InvalidFormatException {

		return fromXMapString(new String(bb,0,length));
	}

	/**
	 * The type passed to mapToString is "xmlo" unless the object is a Message, in which case its
	 * getType() is used. The byte-array branch ignores type and decodes the message's bytes with
	 * the platform default charset.
	 */
	public String toXMapString(XMLMarshallable message) throws InvalidFormatException {
		if (message == null) { throw new InvalidFormatException("fromXMapString() Message is null"); }
		XMapParser parser = XMapManager.getDefaultParser();
		try {
			String type="xmlo";
			if (message instanceof Message)
				type=((Message)message).getType();
			long l=System.currentTimeMillis();
			String s ="";
			if (USE_BYTE_MARSHALLABLE && message instanceof ByteArrayMarshallable){
				ByteArrayMarshallable bam = (ByteArrayMarshallable)message;
				l=System.currentTimeMillis();
				byte[] bb=bam.toByteArray();
				if (DEBUG)
					System.out.println("Created byte array in: " +(System.currentTimeMillis()-l));
				// l is reset before each timed step, but on the XMap branch it is not reset, so
				// the second timing there covers the whole conversion.
				l=System.currentTimeMillis();
				s= new String(bb);
				if (DEBUG)
					System.out.println("Created string from byte in: "+ (System.currentTimeMillis()-l));

			}else{
				Map xmap = message.toXMap();
				if (DEBUG)
					System.out.println("Created xmap in: " +(System.currentTimeMillis()-l));
				s = parser.mapToString(type, xmap,useHeader);
				if (DEBUG)
					System.out.println("Created String (global time) in: "+ (System.currentTimeMillis()-l));
			}

			return s;
		} catch (XMapDumpException e) {
			throw new InvalidFormatException("fromXMapString() Invalid message format. Unable to create string from message: "+message ,e);
		}finally{
		}
	}

	/**
	 * Same branching as toXMapString, but returns bytes: the XMap text is encoded with the
	 * platform default charset, while the byte-array branch returns the message's own bytes
	 * untouched.
	 */
	public byte[] toXMapByteArray(XMLMarshallable message) throws InvalidFormatException {
		if (message == null) { throw new InvalidFormatException("fromXMapString() Message is null"); }
		XMapParser parser = XMapManager.getDefaultParser();
		try {
			String type="xmlo";
			if (message instanceof Message)
				type=((Message)message).getType();
			long l=System.currentTimeMillis();
			byte[] bb;
			if (USE_BYTE_MARSHALLABLE && message instanceof ByteArrayMarshallable){
				ByteArrayMarshallable bam = (ByteArrayMarshallable)message;
				l=System.currentTimeMillis();
				bb=bam.toByteArray();
				if (DEBUG)
					System.out.println("Created byte array in: " +(System.currentTimeMillis()-l));

			}else{
				Map xmap = message.toXMap();
				if (DEBUG)
					System.out.println("Created xmap in: " +(System.currentTimeMillis()-l));
				String s = parser.mapToString(type, xmap,useHeader);
				bb=s.getBytes();
				if (DEBUG)
					System.out.println("Created String (global time) in: "+ (System.currentTimeMillis()-l));
			}

			return bb;
		} catch (XMapDumpException e) {
			throw new InvalidFormatException("fromXMapString() Invalid message format. Unable to create string from message: "+message ,e);
		}finally{
		}
	}

	/**
	 * charset only affects the XMap branch; ByteArrayMarshallable output is returned as produced.
	 * An unknown charset name raises UnsupportedEncodingException from getBytes after the map is
	 * already built.
	 */
	public byte[] toXMapByteArray(XMLMarshallable message, String charset) throws InvalidFormatException, UnsupportedEncodingException {
		if (message == null) { throw new InvalidFormatException("fromXMapString() Message is null"); }
		XMapParser parser = XMapManager.getDefaultParser();
		try {
			String type="xmlo";
			if (message instanceof Message)
				type=((Message)message).getType();
			long l=System.currentTimeMillis();
			byte[] bb;
			if (USE_BYTE_MARSHALLABLE && message instanceof ByteArrayMarshallable){
				ByteArrayMarshallable bam = (ByteArrayMarshallable)message;
				l=System.currentTimeMillis();
				bb=bam.toByteArray();
				if (DEBUG)
					System.out.println("Created byte array in: " +(System.currentTimeMillis()-l));

			}else{
				Map xmap = message.toXMap();
				if (DEBUG)
					System.out.println("Created xmap in: " +(System.currentTimeMillis()-l));
				String s = parser.mapToString(type, xmap,useHeader);
				bb=s.getBytes(charset);
				if (DEBUG)
					System.out.println("Created String (global time) in: "+ (System.currentTimeMillis()-l));
			}

			return bb;
		} catch (XMapDumpException e) {
			throw new InvalidFormatException("fromXMapString() Invalid message format. Unable to create string from message: "+message ,e);
		}finally{
		}
	}

	/**
	 * IOException from reading the stream propagates unchanged; only parse errors are wrapped as
	 * InvalidFormatException, without the input content.
	 */
	public XMLMarshallable fromInputStream(InputStream is) throws InvalidFormatException, IOException {
		if (is == null) { throw new InvalidFormatException("fromInputStream() InputStream is null"); }
		XMapParser parser = XMapManager.getDefaultParser();
		Map map = null;
		try {
			map = parser.loadFromInputStream(is,useHeader);
		} catch (XMapParseException e) {
			throw new InvalidFormatException("fromInputStream() Invalid message format. Unable to create map from inputStream.",e);
		}
		return MessageManager.getMessageFactory().fromXMap(map);

	}

}
