/*
 * Base class for REST services that converts a raw request into a message, routes it by operation
 * to one of four overridable handlers and returns the handler's response as a representation.
 * Subclasses override only the operations they support. The defaults answer with an
 * UNKNOWN_OPERATION error message instead of throwing. Error messages returned by a handler are
 * logged on every call and also traced at a limited rate. Thrown exceptions are logged and
 * rethrown as RESTException. A global flag in APIRESTContext is raised for the span of each call
 * and lowered again in the finally block.
 */
package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.rest.RESTException;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.framework.spec.rest.Representation;
import com.welmevio.framework.spec.rest.Request;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.util.RESTUtil;
import com.welmevio.util.LogUtil;

import java.io.IOException;
import java.util.Map;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.FileUtil;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;

public abstract class RESTServiceSupport extends InitializableBase implements RESTService {

	private static final ClassLog log = ClassLog.getClassLog("[REST_SERVICE]");
	/**
	 * Read once when the class loads, so changing DebugPerformance takes effect only on reload;
	 * when set, handle() logs the elapsed milliseconds after request conversion and again at exit.
	 */
	private static final boolean perfDebug = ConfigurationHelper.getGlobal().getBoolean("DebugPerformance", false);

	protected boolean debug;

	
	
	@Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        // Per-instance flag taken from this service's own configuration, unlike the global
        // perfDebug above.
        debug = ch.getBoolean("debug", false);
    }
    
	
	@Override
	public String getContextPath() {
		return null;
	}


	@Override
	public Representation handle(Operation op, Request request, Map<String, Object> ctx) throws RESTException {
		long ts = 0;
		if (perfDebug) {
			ts = System.currentTimeMillis();
		}
		
		// Set before conversion and cleared in finally, so it is true for exactly the span of this
		// call whether it returns, returns an error or throws.
		APIRESTContext.getGlobal().setIsCall(true);
		try {
			RESTRequestMessage msg = RESTUtil.fromRestRequest(request);
			if (perfDebug) {
				log.info("RESTServiceSupport.handle() request " + request.getContextPath() + " has taken: " + (System.currentTimeMillis() - ts) + " in RESTUtil.fromRestRequest()");
			}
			
			RESTResponseMessage res = null;
			// For READ the converted message is cast to RESTReadMessage; if the converter produced
			// another type, the ClassCastException is caught below and rethrown as RESTException.
			if (RESTService.Operation.READ.equals(op)) {
				res = read((RESTReadMessage) msg, ctx);
				if (res instanceof RESTErrorMessage) {
					traceError((RESTErrorMessage) res, op, request, ctx);
					// The representation built here is consumed by toString() for the log line;
					// the return statement builds its own with a second toRepresentation call.
					log.warn("Error msg[" + ctx.get("CTX_REQUEST_ID") + "] " + toString(RESTUtil.toRepresentation(res)));
				}
				return RESTUtil.toRepresentation(res);
				
			} else if (RESTService.Operation.CREATE.equals(op)) {
				res = create(msg, ctx);		
				if (res instanceof RESTErrorMessage) {
					traceError((RESTErrorMessage) res, op, request, ctx);
					log.warn("Error msg[" + ctx.get("CTX_REQUEST_ID") + "] " + toString(RESTUtil.toRepresentation(res)));
				}
				return RESTUtil.toRepresentation(res);
				
			} else if (RESTService.Operation.UPDATE.equals(op)) {
				res = update(msg, ctx);		
				if (res instanceof RESTErrorMessage) {
					traceError((RESTErrorMessage) res, op, request, ctx);
					log.warn("Error msg[" + ctx.get("CTX_REQUEST_ID") + "] " + toString(RESTUtil.toRepresentation(res)));
				}
				return RESTUtil.toRepresentation(res);
				
			} else if (RESTService.Operation.DELETE.equals(op)) {
				res = delete(msg, ctx);		
				if (res instanceof RESTErrorMessage) {
					traceError((RESTErrorMessage) res, op, request, ctx);
					log.warn("Error msg[" + ctx.get("CTX_REQUEST_ID") + "] " + toString(RESTUtil.toRepresentation(res)));
				}
				return RESTUtil.toRepresentation(res);
			}
			
			// An operation outside the four known ones yields null rather than an error
			// representation.
			return null;
			
		} catch(Exception e){
			log.error("handle() error: " + e.getMessage(), e);
			log.error("handle() request: " + request.getContextPath());
			if (log.isDebugEnabled()) {
				log.error("handle() CTX: " + ctx);
			}
			
			// Failures in conversion, in a handler or in the error logging all end here, with the
			// cause kept inside the RESTException.
			throw new RESTException(e.getMessage(), e);
			
		} finally {
			if (perfDebug) {
				log.info("RESTServiceSupport.handle() request " + request.getContextPath() + " has taken: " + (System.currentTimeMillis() - ts));
			}
			APIRESTContext.getGlobal().setIsCall(false);
		}
		
	}
	
	
	/**
	 * Drains the representation's input stream into a string; used only to build log lines.
	 */
	private String toString(Representation r) throws IOException{
		return FileUtil.inputStreamToString(r.getInputStream());
	}
	
	
	/**
	 * The rate-limit key joins the concrete subclass name, the operation and the context path, so
	 * each service, operation and path gets its own 600000 ms window.
	 */
	private void traceError(RESTErrorMessage res, Operation op, Request request, Map<String, Object> ctx) {
        
        // Rate-limited: at most one log per operation/path every 10 minutes
        if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "" + op + "." + request.getContextPath(), 600000L)){
            log.warn("Error processing REST " + op.toString() + " query[" + ctx.get("CTX_REQUEST_ID") + "]: " + request.getContextPath() + " error[" + res.getError() + "]: " + res.getMsg() + ". Exception stack trace: " + res.getStackTrace());
            if (log.isDebugEnabled()){
                log.info("REST query context: " + ctx);
            }
        }
    }
	
	/**
	 * Default handler, like the three below: it answers with an UNKNOWN_OPERATION error naming the
	 * request action, which handle() then traces and logs as an error response.
	 */
	public RESTResponseMessage read(RESTReadMessage request, Map<String, Object> ctx) throws Exception {
		return new RESTErrorMessage(request.getAction(), RESTErrorMessage.Error.UNKNOWN_OPERATION, "Read operation not allowed.");
	}
	
	
	public RESTResponseMessage update(RESTRequestMessage request, Map<String, Object> ctx) throws Exception {
		return new RESTErrorMessage(request.getAction(), RESTErrorMessage.Error.UNKNOWN_OPERATION, "Update operation not allowed.");
	}
	
	
	public RESTResponseMessage create(RESTRequestMessage request, Map<String, Object> ctx) throws Exception {
		return new RESTErrorMessage(request.getAction(), RESTErrorMessage.Error.UNKNOWN_OPERATION, "Create operation not allowed.");
	}
	
	
	public RESTResponseMessage delete(RESTRequestMessage request, Map<String, Object> ctx) throws Exception {
		return new RESTErrorMessage(request.getAction(), RESTErrorMessage.Error.UNKNOWN_OPERATION, "Delete operation not allowed.");
	}

}
