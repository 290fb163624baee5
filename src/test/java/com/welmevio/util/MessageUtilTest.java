/*
 * Round-trips five message types through their byte form and
 * MessageUtil.parseMessageFromByteArray. The bytes sit inside a larger array so the offset and
 * length arguments are exercised. A container with an unknown type must be rejected, with the type
 * named in the exception message.
 */
package com.welmevio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import com.welmevio.serializable.ByteArrayContainer;
import com.welmevio.serializable.ByteArrayEncoderManager;
import com.welmevio.serializable.ByteArrayMarshallable;

import net.dramerio.framework.message.DataSourceMessage;
import net.dramerio.framework.message.ErrorMessage;
import net.dramerio.framework.message.ExceptionMessage;
import net.dramerio.framework.message.InfoMessage;
import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageException;
import net.dramerio.framework.message.OKMessage;

import org.junit.jupiter.api.Test;

/**
 * L2: MessageUtil.parseMessageFromByteArray reads the message from its bytes at the offset.
 */
class MessageUtilTest
{
	/**
	 * Adds three zero bytes before the data and four after; for example, a 10-byte message becomes
	 * a 17-byte array with the message at positions 3..12.
	 */
	private static byte[] atOffset(byte[] bb)
	{
		byte[] framed = new byte[bb.length + 7];
		System.arraycopy(bb, 0, framed, 3, bb.length);
		return framed;
	}

	@Test
	void messagesComeBackFromTheirBytesAtTheOffset() throws Exception
	{
		OKMessage ok = new OKMessage();
		ok.setMsg("done");
		DataSourceMessage ds = new DataSourceMessage();
		ds.setStreamName("stream");
		// The message carries stream content, so its data part is serialised as well.
		ds.setInternal(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		for (Message m : new Message[] { new InfoMessage("hi"), new ErrorMessage("bad"), new ExceptionMessage(new Exception("x")), ok, ds })
		{
			byte[] bb = atOffset(((ByteArrayMarshallable) m).toByteArray());
			// bb.length - 7 is the message's own length, and the message type is used as the
			// failure message.
			assertEquals(m, MessageUtil.parseMessageFromByteArray(bb, 3, bb.length - 7), m.getType());
		}
		// A bare container holding only a type the parser doesn't know.
		ByteArrayContainer c = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
		c.put("type", "noSuchType");
		byte[] unknown = atOffset(c.toByteArray());
		assertTrue(assertThrows(MessageException.class, () -> MessageUtil.parseMessageFromByteArray(unknown, 3, unknown.length - 7))
				.getMessage().contains("noSuchType"));
	}
}
