/*
 * Tests byte templates in which each $ marks a placeholder filled in order: from byte arrays into
 * a stream, from an exporter into a ByteBuffer, from a FileBasedTemplateInstance loaded from
 * bytes, and with a $ at the start, at the end, or two in a row.
 */
package com.welmevio.framework.impl.template;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.framework.spec.template.TemplateInstance;
import com.welmevio.framework.spec.template.TemplateUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** L20 byte templates. */
class TemplateTest {

	@Test
	void placeholdersAreFilledInOrder() throws Exception {
		TemplateInstance<String[]> t = TemplateUtil.compile("<a>$</a><b>$</b>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// export returns the bytes written: 14 bytes of fixed text plus 1 and 2 for the arguments
		// gives 17.
		assertEquals(17, t.export(new byte[][] {"1".getBytes(), "22".getBytes()}, out));
		assertEquals("<a>1</a><b>22</b>", out.toString());
		ByteBuffer bb = ByteBuffer.allocate(64);
		// The exporter gets the placeholder index, the arguments and the buffer, writes argument i
		// itself and returns its length.
		t.export((i, args, buf) -> { buf.put(args[i].getBytes()); return args[i].length(); }, new String[] {"x", "y"}, bb);
		assertEquals("<a>x</a><b>y</b>", new String(bb.array(), 0, bb.position()));
		FileBasedTemplateInstance<Object> end = new FileBasedTemplateInstance<>();
		end.load("v=$".getBytes());
		out.reset();
		end.export(new byte[][] {"9".getBytes()}, out);
		assertEquals("v=9", out.toString());
		out.reset();
		TemplateUtil.compile("$=1").export(new byte[][] {"x".getBytes()}, out);
		assertEquals("x=1", out.toString());
		out.reset();
		// Two adjacent $ are two placeholders, not an escape for a literal $.
		TemplateUtil.compile("id:$$;").export(new byte[][] {"A".getBytes(), "7".getBytes()}, out);
		assertEquals("id:A7;", out.toString());
		out.reset();
		TemplateUtil.compile("a$$").export(new byte[][] {"B".getBytes(), "C".getBytes()}, out);
		assertEquals("aBC", out.toString());
	}
}
