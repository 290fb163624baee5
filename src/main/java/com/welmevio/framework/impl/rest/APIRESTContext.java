/*
 * Keeps two per-thread request flags in one shared instance: whether the current call is an API
 * call and whether it is a persist operation.
 */
package com.welmevio.framework.impl.rest;

import java.util.HashMap;
import java.util.Map;

public class APIRESTContext{
	private static APIRESTContext _global = new APIRESTContext();



	/**
	 * Each thread lazily gets its own map, so flags set on one thread are invisible to others, and
	 * unset flags read as false.
	 */
	private  ThreadLocal<Map<String,Object>> ctx = new ThreadLocal<Map<String,Object>>()
	{
		@Override protected Map<String,Object> initialValue()
		{
			return new HashMap<String,Object>();
		}
	};

	private APIRESTContext(){

	}



	public static APIRESTContext getGlobal(){
		return _global;
	}

	public void setIsCall(boolean value){
		ctx.get().put("IS_API_CALL", value);
	}

	public boolean isCall(){
		Boolean value = (Boolean)ctx.get().get("IS_API_CALL");
		if(value != null){
			return value;
		}
		return false;
	}

	public void setIsPersistOp(boolean value){
		ctx.get().put("IS_PERSIST_OP", value);
	}

	public boolean isPersistOp(){
		Boolean value = (Boolean)ctx.get().get("IS_PERSIST_OP");
		if(value != null){
			return value;
		}
		return false;
	}
}
