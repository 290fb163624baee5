/*
 * Forwards each incoming message to a configured processor object by calling one of its methods by
 * reflection. It can pass a value taken from the message instead of the message itself. onInit
 * reads the processor, the optional "message-method" and the method name; processMessage then
 * makes a one-argument call.
 */
package com.welmevio.impl.service;

import com.welmevio.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.List;

import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageService;
import net.dramerio.framework.service.ServiceConfigurationError;
import net.dramerio.impl.services.AbstractService;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class AliasesProcessorService extends AbstractService implements MessageService {
	protected final static ClassLog log = ClassLogFactory.getLog("AliasesProcessorService");

	protected Object processor;
	private String messageMethod;
	private String method;


	@Override
	public void onInit() {
		try {
			super.onInit();
			ConfigurationHelper ch = getConfigurationHelper();
			processor = ch.getObject("processor");
			messageMethod = ch.getString("message-method");
			// The method name comes from the same "processor" map that getObject builds the
			// processor from.
			method = (String) ch.getMap("processor").get("method");
		} catch (Exception ex) {
			throw new ServiceConfigurationError(getClass().getName() + " configuration error", ex);
		}
	}

	@Override
	public void processMessage(Message message) {
		if(message == null) return;
		Object param = message;
		if(messageMethod != null) {
			// When message-method is set, the value it returns is passed in place of the message.
			param = ObjectHelper.invokeCall(message, messageMethod, false, true);
		}
		List<Object> params = new ArrayList<Object>();
		params.add(param);
		try {
			ReflectionUtil.ReturnObject ret = ReflectionUtil.execute(processor, method, params);
			// Errors thrown by the target method come back in the result rather than as
			// exceptions; both kinds are logged, never rethrown.
			if(ret.isInError) {
				log.error("Error processing message: " + ret.th.getMessage());
				ret.th.printStackTrace();
				if(log.isDebugEnabled()) log.debug("", ret.th);
			}
		} catch (Exception e) {
			log.error("processMessage() Error processing method: " + method + " with params: " + params + " in processor: " + processor);
			if(log.isDebugEnabled()) log.debug("", e);	
		}
	}
	
}
