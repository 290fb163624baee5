/*
 * Stub standing in for org.stringtree.json.JSONReader from the Stringtree JSON library, which
 * Maven Central does not serve. Only read(String), the member the project calls, is given; it
 * hands on to com.welmevio.util.JSONUtil.
 */
package org.stringtree.json;

import com.welmevio.util.JSONUtil;

public class JSONReader {

	public Object read(String string) {
		return JSONUtil.fromJSON(string);
	}
}
