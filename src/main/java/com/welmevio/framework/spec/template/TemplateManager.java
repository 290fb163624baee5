/*
 * GLOBAL returns a new FileBasedTemplateInstance on every getInstance call, so no instance is
 * shared.
 */
package com.welmevio.framework.spec.template;

import com.welmevio.framework.impl.template.FileBasedTemplateInstance;

/**
 * Provides new template instances.
 */
public enum TemplateManager {
	
	GLOBAL;
	
	public TemplateInstance getInstance() {
		return new FileBasedTemplateInstance();
	}
}
