/*
 * REST adaptor whose target class is Object and whose read, update, create and delete handlers
 * each return null without looking at target, action, parameters or context. Only the slave and
 * debug settings read by RESTAdaptorSupport.onInit are configured.
 */
package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;

import java.util.Map;

import net.dramerio.util.log.ClassLog;

public class AdvanNetConfRESTAdaptor extends RESTAdaptorSupport{
	private final static ClassLog log = ClassLog.getClassLog("[REST_SERVICE]");


	public Class getTargetClass(){
		return Object.class;
	}

	public RESTResponseMessage handleRead(Object target, String action, Object params, Map<String,Object> ctx) throws Exception{
		return null;
	}

	public RESTResponseMessage handleUpdate(Object target, String action, Object params, Map<String,Object> ctx) throws Exception{
		return null;
	}


	public RESTResponseMessage handleCreate(Object target, String action, Object params, Map<String,Object> ctx) throws Exception{
		return null;
	}


	public RESTResponseMessage handleDelete(Object target, String action, Map<String,Object> ctx) throws Exception{
		return null;
	}

}
