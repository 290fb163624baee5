/*
 * Serves one REST request. It normalizes the context path, resolves the target service through the
 * locator of the global REST management, checks and translates the raw request through subclass
 * hooks, and returns the service's representation. A missing service or a RESTException becomes an
 * error representation rather than an exception; other failures are wrapped in RESTException.
 * Per-request timing is logged when performance debugging is on.
 */
package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.ObjectResolved;
import com.welmevio.framework.spec.rest.RESTConnector;
import com.welmevio.framework.spec.rest.RESTException;
import com.welmevio.framework.spec.rest.RESTManager;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.framework.spec.rest.RESTServiceResolver;
import com.welmevio.framework.spec.rest.Representation;
import com.welmevio.framework.spec.rest.Request;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.util.RESTUtil;
import com.welmevio.util.LogUtil;

import java.io.IOException;
import java.util.Map;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.xmap.XMapDumpException;

/**
 * Base connector: resolves the service for a context path and hands it the translated request.
 */
public abstract class RESTConnectorSupport extends InitializableBase implements RESTConnector {

	private static final ClassLog log = ClassLog.getClassLog("RESTConnectorSupport");

	/**
	 * Read once when the class loads, so later changes to DebugPerformance do not affect this
	 * class.
	 */
	private static final boolean perfDebug = ConfigurationHelper.getGlobal().getBoolean("DebugPerformance", false);

    public RESTConnectorSupport() {
	}

    @Override
    public void onInit() {
    	super.onInit();
    	
    	getConfigurationHelper();
    	
    }

	public Representation handle(RESTService.Operation op, String contextPath, Object request, Map<String,Object> ctx) throws RESTException {
		String effectiveContextPath = null;
		if (contextPath == null)
			effectiveContextPath = "";
		else
			effectiveContextPath = contextPath;


		long ts = 0;
		if (perfDebug)
			ts = System.currentTimeMillis();

		//remove trailing "/"
		if (effectiveContextPath.endsWith("/"))
			effectiveContextPath = effectiveContextPath.substring(0, effectiveContextPath.length() - 1);

		//resolve the service
		RESTServiceResolver locator = RESTManager.getGlobal().getManagement().getServiceLocator();
		// Only one trailing slash is removed before lookup, so "a/" resolves like "a" but "a//" is
		// looked up as "a/".
		ObjectResolved resolved = locator.resolveRaw(effectiveContextPath);

		if (resolved == null) {
			if (! "/favicon.ico".equals(effectiveContextPath)) {
				// The warning is rate-limited per connector class and path, and favicon requests
				// are never logged.
				if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + effectiveContextPath, 600000))
					log.warn("handle() no service found for context: " + effectiveContextPath);				
			}
			//reply with a representation of the error rather than throwing

			try {
				return RESTUtil.getErrorRepresentation(effectiveContextPath, RESTErrorMessage.Error.NO_CONTEXT_FOUND);
			} catch (Exception e) {
				throw new RESTException(e.getMessage(), e);
			}
		} else {

			RESTService service = (RESTService) resolved.getObject();
			// A match whose object is null is treated the same as no match.
			if (service == null) {
				if (! "/favicon.ico".equals(effectiveContextPath)) {
					if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + effectiveContextPath, 600000))
						log.warn("handle() no service found for context: " + effectiveContextPath);
				}

				//reply with a representation of the error rather than throwing

				try {
					return RESTUtil.getErrorRepresentation(effectiveContextPath, RESTErrorMessage.Error.NO_CONTEXT_FOUND);
				} catch (Exception e) {
					throw new RESTException(e.getMessage(), e);
				}
			}

			// Runs outside the try, so a rejected request type propagates as a RESTException
			// instead of becoming an error representation.
			validateRequest(request);

			Request restRequest = null;
			try {
				restRequest = translateRequest(request, op, effectiveContextPath);

				// ctx must be non-null; a null one ends in the generic catch below. The path
				// beyond the matched service reaches the service under LAST_PART.
				ctx.put("LAST_PART", resolved.getRelativeContext());
				Representation r = service.handle(op, restRequest, ctx);
				// Timing covers the whole call from the start of handle and is logged only on
				// success.
				if (perfDebug)
					log.info("RESTConnectorSupport.handle() request " + effectiveContextPath + " has taken: " + (System.currentTimeMillis() - ts));
				return r;

			} catch (RESTException e) {
				// RESTExceptions from translation or from the service are answered with an
				// INTERNAL_ERROR representation that includes the exception.
				log.error("handle() error serving request " + effectiveContextPath, e);
				try {
					return RESTUtil.getErrorRepresentation(effectiveContextPath, RESTErrorMessage.Error.INTERNAL_ERROR, e);
				} catch (XMapDumpException e1) {
					throw new RESTException(e1.getMessage(), e1);
				} catch (IOException e1) {
					throw new RESTException(e1.getMessage(), e1);
				}

			} catch (Exception e) {
				// Any other failure, such as an IOException while translating, is rethrown wrapped
				// in RESTException.
				log.error("handle() error translating request.", e);
				throw new RESTException(e.getMessage(), e);
			}
		}
	}

	protected abstract void validateRequest(Object request) throws RESTException;
	protected abstract Request translateRequest(Object request, RESTService.Operation op, String contextPath) throws Exception;

}
