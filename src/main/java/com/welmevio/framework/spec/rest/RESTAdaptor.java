/*
 * Declares how one target type handles read, update, create and delete calls, each returning a
 * REST response message and free to throw any exception back to its caller.
 */
package com.welmevio.framework.spec.rest;

import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;

import java.util.Map;

public interface RESTAdaptor {
	
	Class getTargetClass();
    
    public RESTResponseMessage handleRead(Object target,String cmd,Object content,Map<String, Object> parameters) throws Exception;
    public RESTResponseMessage handleUpdate(Object target,String cmd,Object content,Map<String, Object> parameters) throws Exception;
    public RESTResponseMessage handleCreate(Object target,String cmd,Object content,Map<String, Object> parameters) throws Exception;
    /**
     * Delete takes no content argument, unlike the other three handlers.
     */
    public RESTResponseMessage handleDelete(Object target,String cmd,Map<String, Object> parameters) throws Exception;

}
