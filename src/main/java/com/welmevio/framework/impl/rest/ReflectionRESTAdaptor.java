/*
 * Exposes an arbitrary object graph over REST by turning a request path into property lookups and
 * method calls through reflection. internalExecute and lookupObject normalise paths the same way:
 * literal dots become backslashes, slashes become dots and a trailing dot is dropped. Reads go
 * straight to internalExecute. Updates first resolve the addressed object with lookupObject and
 * try to unmarshal the parameters into it with applyUpdate. Only if that does not succeed do they
 * fall back to internalExecute in write mode, which also tries set-prefixed methods. Create and
 * delete answer null.
 */
package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTOKResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.util.RESTUtil;
import com.welmevio.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ExceptionUtil;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMapManager;
import net.dramerio.util.xmap.XMapUtil;

public class ReflectionRESTAdaptor extends RESTAdaptorSupport {

	/**
	 * Marks dots that belong inside a path segment once slashes have been turned into dots, so a
	 * request that already contains a backslash may be taken for an escaped dot, hence the
	 * warnings.
	 */
	private static final char SUBSTITUTE_CHAR = '\\';

	private static final ClassLog log = ClassLog.getClassLog("ReflectionRESTAdaptor");


	@Override
	public Class getTargetClass() {
		return Object.class;
	}

	@Override
	public RESTResponseMessage handleRead(Object target, String op, Object params, Map<String, Object> ctx) throws Exception {
		return internalExecute(target, op, params, true, ctx);
	}

	@Override
	public RESTResponseMessage handleUpdate(Object target, String op, Object params, Map<String, Object> ctx) throws Exception {
		// lookupObject reports failure as a returned RESTErrorMessage rather than an exception;
		// its PARAMETER_ERROR is replaced here by NO_RUNTIME_OBJECT_FOUND.
		Object obj = lookupObject(target, op);
		if (obj instanceof RESTErrorMessage) {
			return new RESTErrorMessage(op, RESTErrorMessage.Error.NO_RUNTIME_OBJECT_FOUND);
		}
		Exception updateEx = null;
		boolean updated = false;
		try {
			// An exception from unmarshalling is held instead of thrown, so the reflective
			// fallback still runs; if that fallback also fails, the exception's message and stack
			// are appended to its error.
			updated = applyUpdate(obj, params);
		} catch(Exception e) {
			e.printStackTrace();
			updateEx = e;
		}
		if (updated) {
			return new RESTOKResponseMessage();
		}
		
		
		// Write-mode execution against the original target and path, in which a segment may
		// resolve to a set-prefixed method.
		RESTResponseMessage ret = internalExecute(target, op, params, false, ctx);
		if (updateEx != null && ret instanceof RESTErrorMessage) {
			RESTErrorMessage err = (RESTErrorMessage)ret;
			err.setMsg(err.getMsg() + "::" + updateEx.getMessage());
			String stack = err.getStackTrace();
			if (ObjectHelper.isVoid(stack)) {
				err.setStackTrace(ExceptionUtil.stack2string(updateEx));
			} else {
				// Keeps the fallback's own stack and adds the update exception's stack after a
				// blank line.
				stack = stack + StringUtil.NEW_LINE + StringUtil.NEW_LINE + ExceptionUtil.stack2string(updateEx);
				err.setStackTrace(stack);
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns true only when every part of params was applied. A Collection is applied element by
	 * element and stops at the first element that fails, leaving earlier elements applied.
	 * Example: [mapA, "x"] on an XMLMarshallable target applies mapA through fromXMap, then
	 * returns false for the string.
	 */
	private boolean applyUpdate(Object target, Object params) throws Exception {
		if (params instanceof Collection) {
			for (Object param : ((Collection)params)) {
				if (!applyUpdate(target, param)) {
					return false;
				}
			}
			return true;
		} else if (params instanceof Map) {
			
			// A marshallable target takes the whole map at once; any other target gets each map
			// value applied recursively and the keys are ignored.
			if (target instanceof XMLMarshallable) {
				try {
					((XMLMarshallable)target).fromXMap((Map)params);
					return true;
				} catch(Exception e) {
					log.error("Error[" + e.getMessage() + "] unmarshalling request: " + params);
		            if (log.isDebugEnabled()) {
		               log.debug("", e);
		            }
		            throw e;
				}
			} else {
				for (Object param : ((Map)params).values()) {
					if (!applyUpdate(target, param)) {
						return false;
					}
				}
				return true;
			}
		} else if (target instanceof XMLMarshallable && params instanceof XMLMarshallable) {
			XMLMarshallable xmlTarget = (XMLMarshallable)target;
			// Types are compared by class name, so a params object of a subclass is rejected even
			// if its XMap would fit.
			if (!target.getClass().getName().equals(params.getClass().getName())) {
				log.warn("Incompatible types. Target object [" + target.getClass().getName() + "] parameters object [" + params.getClass().getName() + "]");
				return false;
			}
			xmlTarget.fromXMap(((XMLMarshallable)params).toXMap());
			return true;
		} else if (target instanceof XMLMarshallable && params instanceof Map) {
			XMLMarshallable xmlTarget = (XMLMarshallable)target;
			xmlTarget.fromXMap((Map)params);
			return true;
		}
		return false;
	}

	@Override
	public RESTResponseMessage handleCreate(Object target, String op, Object param, Map<String, Object> ctxs) throws Exception {
		return null;
	}

	@Override
	public RESTResponseMessage handleDelete(Object target, String op, Map<String, Object> ctx) throws Exception {
		return null;
	}

	/**
	 * Resolves the request path against the target and invokes the matching method.
	 */
	private RESTResponseMessage internalExecute(Object target, String op, Object param, boolean read, Map<String, Object> ctx) throws Exception {

		// Path normalisation, with an example: "users/a.b/name/" becomes "users.a\b.name", keeping
		// the dot of "a.b" inside one segment.
		if (StringUtil.containsChar(op, SUBSTITUTE_CHAR)) {
			log.warn("Found character " + SUBSTITUTE_CHAR + " in request " + op + ". The request may be altered.");
		}

		String effectiveOp = StringUtil.replaceChar(op, '.', SUBSTITUTE_CHAR);
		effectiveOp = StringUtil.replaceChar(effectiveOp, "/".charAt(0), '.');
		if (StringUtil.endsWith(effectiveOp, ".")) {
			effectiveOp = effectiveOp.substring(0, effectiveOp.length() - 1);
		}
		
		Object goal = null;
		List<Object> params = null;
		// A List is used as the argument list itself, any other non-null value becomes a
		// one-element list, and null stays null.
		if (param instanceof List) {
			params = (List)param;
		} else if (param != null) {
			params = new ArrayList<Object>();
			params.add(param);
		}

		try {
			
			// A single segment is tried first as a method called directly on the target with the
			// given arguments; a null result falls through to the later strategies.
			if (effectiveOp.indexOf('.') == -1) {
				goal = ReflectionUtil.execute(target, effectiveOp, params, true);
				if (goal != null) {
					return RESTUtil.toXMLMarshallable(effectiveOp, goal);
				}
			}

			
			// In read mode the whole path is then evaluated as a property chain on the target.
			if (read) {
				goal = ObjectHelper.invokeCall(target, effectiveOp, true, true, SUBSTITUTE_CHAR);
				if (goal != null) {
					return RESTUtil.toXMLMarshallable(effectiveOp, goal);
				}
			}
			
			int index = 0;
			int dotIndex1 = 0;
			int dotIndex2 = 0;
			// Segments whose prefix does not resolve to an object are collected here as leading
			// arguments. push adds at the head and segments are visited from the right end toward
			// the start, so the list keeps their left-to-right order.
			LinkedList<Object> paramsCandidate = new LinkedList<Object>();
			
			// Each pass splits the path at dotIndex2: the prefix before it is resolved as an
			// object and the segment up to dotIndex1 is the method candidate. When no earlier dot
			// exists, dotIndex2 becomes 0 and the first segment is the candidate; the loop stops
			// once dotIndex1 is -1.
			while (true) {
				if (dotIndex1 == 0) {
					dotIndex1 = StringUtil.getOcurrence(effectiveOp, ".", index, true);
				}
				index++;
				dotIndex2 = StringUtil.getOcurrence(effectiveOp, ".", index, true);
				if (dotIndex2 == -1) {
					dotIndex2 = 0;
				}
				if (dotIndex1 == -1 || dotIndex2 == -1) {
					break;
				}

				
				String path = effectiveOp.substring(0, dotIndex2);
				String methodCandidate;
				if (dotIndex2 != 0) {
					methodCandidate = effectiveOp.substring(dotIndex2 + 1, dotIndex1);
				} else {
					methodCandidate = effectiveOp.substring(0, dotIndex1);
				}
				
				
				goal = ObjectHelper.invokeCall(target, path, true, true, SUBSTITUTE_CHAR);
				if (goal != null) {
					List tmpParams = new ArrayList<Object>();
					tmpParams.addAll(paramsCandidate);
					if (params != null) {
						tmpParams.addAll(params);
					}
					// Arguments are tried first as the collected segments plus the request
					// parameters, then as the request parameters alone.
					ReflectionUtil.ReturnObject returnObj = ReflectionUtil.execute(goal, methodCandidate, tmpParams, true);
					if (returnObj == null || !returnObj.isValid()) {
						returnObj = ReflectionUtil.execute(goal, methodCandidate, params, true);
					}
					// The get- or set-prefixed name is tried only when the plain name returned
					// null, not when it returned an invalid result.
					if (returnObj == null && read && !methodCandidate.startsWith("get")) {
						String newMethodCandidate = ReflectionUtil.getMethodNameWithPrefix(methodCandidate, "get");
						returnObj = ReflectionUtil.execute(goal, newMethodCandidate, tmpParams, true);
						if (returnObj == null || !returnObj.isValid()) {
							returnObj = ReflectionUtil.execute(goal, newMethodCandidate, params, true);
						}
					} else if (returnObj == null && !read && !methodCandidate.startsWith("set")) {
						String newMethodCandidate = ReflectionUtil.getMethodNameWithPrefix(methodCandidate, "set");
						returnObj = ReflectionUtil.execute(goal, newMethodCandidate, tmpParams, true);
						if (returnObj == null || !returnObj.isValid()) {
							returnObj = ReflectionUtil.execute(goal, newMethodCandidate, params, true);
						}
					}
					
					// Only a valid result is returned; otherwise the split point moves one segment
					// left and the next shorter prefix is tried.
					if (returnObj != null && returnObj.isValid()) {
						return RESTUtil.toXMLMarshallable(methodCandidate, returnObj);
					}
					
				} else {
					// Restores literal dots inside the segment before it is used as an argument
					// value.
					methodCandidate = StringUtil.replaceChar(methodCandidate, SUBSTITUTE_CHAR, '.');
					paramsCandidate.push(methodCandidate);
				}
				dotIndex1 = dotIndex2;
			}
			
			
			
		} catch(Exception e) {
			// An exception from any strategy ends the search, and the caller gets the same
			// INVALID_REQUEST error as when nothing matched.
			log.error("handle() error processing request. Action[" + op + "] Eff.Action[" + effectiveOp + "] Target[" + target + "] Params: " + param + ". Message: " + e.getMessage());
            if (log.isDebugEnabled()) {
               log.debug("", e);
            }
            e.printStackTrace();
		}
		
		return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST);
	}
	
	
	/**
	 * Lookup the object that will handle the request.
	 * 
	 * @throws Exception 
	 */
	private Object lookupObject(Object target, String op) throws Exception {

		if (StringUtil.containsChar(op, SUBSTITUTE_CHAR)) {
			log.warn("Found character " + SUBSTITUTE_CHAR + " in request " + op + ". The request may be altered.");
		}

		// Same normalisation as internalExecute, so both resolve a request path to the same object
		// chain.
		op = StringUtil.replaceChar(op, '.', SUBSTITUTE_CHAR);
		op = StringUtil.replaceChar(op, "/".charAt(0), '.');
		if (StringUtil.endsWith(op, ".")) {
			op = op.substring(0, op.length() - 1);
		}
		
		Object goal = null;
		try {
			// Only the full path is evaluated, as a property chain, without method splitting or
			// parameters.
			goal = ObjectHelper.invokeCall(target, op, true, true, SUBSTITUTE_CHAR);
			if (goal != null) {
				return goal;
			}
		} catch(Exception e) {
			log.warn("lookupObject() error: " + e.getMessage());
            if (log.isDebugEnabled()) {
               log.debug("", e);
            }
			e.printStackTrace();
		}
		// Failure is returned as a value, which handleUpdate detects with instanceof.
		return new RESTErrorMessage(op, RESTErrorMessage.Error.PARAMETER_ERROR);
	}
	
	
	/**
	 * Standalone demo: adds two maps as repeated "entry" children and prints what the default XMap
	 * parser produces for them under "type"; it uses nothing else in this class.
	 */
	public static void main(String[] args) {
		try {
			Map m = new HashMap();
			m.put("a", "sdf sdf sdf");
			m.put("b", "nbxcv xmvb");
			
			Map m2 = new HashMap();
			m2.put("a", "2sdf sdf sdf");
			m2.put("b", "2nbxcv xmvb");
			
			Map res = new HashMap();
			XMapUtil.addMultipleChild(res, "entry", m);
			XMapUtil.addMultipleChild(res, "entry", m2);
			String s = XMapManager.getDefaultParser().mapToString("type", res, true);
			System.out.println(s);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
