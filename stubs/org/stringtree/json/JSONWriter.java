/*
 * Stub standing in for org.stringtree.json.JSONWriter from the Stringtree JSON library, which
 * Maven Central does not serve. Only write(Object), the member the project calls, is given; it
 * hands on to com.welmevio.util.JSONUtil.
 */
package org.stringtree.json;

import com.welmevio.util.JSONUtil;

public class JSONWriter {

	public String write(Object object) {
		return JSONUtil.toJSON(object);
	}
}
