/*
 * Message service that accepts messages and drops them; its init runs only the base setup and
 * fetches a configuration helper that it never reads.
 */
package com.welmevio.impl.service;

import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageService;
import net.dramerio.impl.services.AbstractService;

/**
 * Message service that discards every message it receives.
 * 
 */
public class LogMessagingService extends AbstractService implements MessageService {

	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}

	@Override
	public void processMessage(Message message) {

	}
}
