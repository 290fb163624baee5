/*
 * Round-trips messages through the MessageManager marshaller, to an XML string and back, and
 * compares class and equality. DataSourceMessage also carries an input stream, whose bytes are
 * checked after the trip, including a stream made of two parts. A second test checks the sync flag
 * survives in both states.
 */
package net.dramerio.framework.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.jupiter.api.Test;

/**
 * J4: every message type of MESSAGE_FACTORY goes to XML and back through MessageManager.
 */
class MessageModelTest
{
	/**
	 * Marshals to an XML string and parses it back with the same marshaller; the cast assumes the
	 * result is a Message.
	 */
	private static Message roundTrip(Message m) throws Exception
	{
		String xml = MessageManager.getMessageMarshalling().toXMapString(m);
		return (Message) MessageManager.getMessageMarshalling().fromXMapString(xml);
	}

	@Test
	void eachFactoryTypeSurvivesXml() throws Exception
	{
		OKMessage ok = new OKMessage();
		ok.setMsg("fine");
		DataSourceMessage ds = new DataSourceMessage();
		ds.setStreamName("stream");
		ds.setDataSourceId("src1");
		// Three bytes; after the trip available() must report all 3, so the stream's content
		// travels with the XML.
		ds.setInternal(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		Message[] all = { new ErrorMessage("broken"), new InfoMessage("note"), new ExceptionMessage("boom", new RuntimeException("boom")), ok, ds };
		for (Message m : all)
		{
			Message back = roundTrip(m);
			assertEquals(m.getClass(), back.getClass());
			assertEquals(m, back);
		}
		// ExceptionMessage reports type "exception" after the trip.
		assertEquals("exception", roundTrip(all[2]).getType());
		assertEquals("src1", ((DataSourceMessage) roundTrip(ds)).getDataSourceId());
		assertEquals(3, ((DataSourceMessage) roundTrip(ds)).getInternal().available());
		// A SequenceInputStream of two parts, so readAllBytes checks that all three bytes, not
		// just the first part, come back.
		ds.setInternal(new SequenceInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }), new ByteArrayInputStream(new byte[] { 3 })));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((DataSourceMessage) roundTrip(ds)).getInternal().readAllBytes());
	}

	@Test
	void syncFlagIsWrittenAsSet() throws Exception
	{
		InfoMessage m = new InfoMessage("x");
		// Unset, sync reads back false; once set, it reads back true.
		assertFalse(((AbstractMessage) roundTrip(m)).isSync());
		m.setSync(true);
		assertTrue(((AbstractMessage) roundTrip(m)).isSync());
	}
}
