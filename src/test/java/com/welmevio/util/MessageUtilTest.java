package com.welmevio.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmevio.serializable.ByteArrayContainer;
import com.welmevio.serializable.ByteArrayEncoderManager;

import net.dramerio.framework.message.MessageException;

import org.junit.jupiter.api.Test;

/**
 * L2: MessageUtil.parseMessageFromByteArray reads the type from the container at the offset.
 */
class MessageUtilTest
{
	private static byte[] atOffset(String type)
	{
		ByteArrayContainer c = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
		c.put("type", type);
		byte[] bb = c.toByteArray();
		byte[] framed = new byte[bb.length + 7];
		System.arraycopy(bb, 0, framed, 3, bb.length);
		return framed;
	}

	@Test
	void typeIsReadFromTheContainerAtTheOffset()
	{
		byte[] info = atOffset("info");
		// info is a known type, but InfoMessage has no byte form
		assertTrue(assertThrows(MessageException.class, () -> MessageUtil.parseMessageFromByteArray(info, 3, info.length - 7))
				.getMessage().contains("does not implement ByteArrayMarshallable"));
		byte[] unknown = atOffset("noSuchType");
		assertTrue(assertThrows(MessageException.class, () -> MessageUtil.parseMessageFromByteArray(unknown, 3, unknown.length - 7))
				.getMessage().contains("noSuchType"));
	}
}
