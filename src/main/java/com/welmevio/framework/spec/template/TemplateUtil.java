/*
 * Takes a new instance from TemplateManager.GLOBAL and loads the given content into it before
 * returning it.
 */
package com.welmevio.framework.spec.template;

public class TemplateUtil {

	public static <T> TemplateInstance<T> compile(String content) {
		TemplateInstance<T> t = TemplateManager.GLOBAL.getInstance();
		// String.getBytes here uses the platform default charset.
		t.load(content.getBytes());
		return t;
	}

	public static <T> TemplateInstance<T> compile(byte[] content) {
		TemplateInstance<T> t = TemplateManager.GLOBAL.getInstance();
		t.load(content);
		return t;
	}

}
