package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.rest.RESTAdaptor;
import com.welmevio.framework.spec.rest.msg.QueryStringMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.util.RESTUtil;

import java.util.Map;

import net.dramerio.framework.service.ServiceManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.MapUtil;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;

/**
 * Hands each request to its RESTAdaptor ("adaptor") on one object of the program: the configured
 * "target", or the ServiceManager when none is set. The command is the request path after the
 * service's own first segment, so "sm/serviceNames" gives "serviceNames". A read passes the query
 * string, if any, as its one parameter; the other operations pass the request body (for an XML
 * body, the content of its root element).
 */
public class ReflectionRESTService extends RESTServiceSupport
{
	private RESTAdaptor adaptor;
	private Object target;

	@Override
	public void onInit()
	{
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		adaptor = (RESTAdaptor) ch.getObject("adaptor");
		target = ch.getObject("target");
	}

	private Object getTarget()
	{
		// Looked up on each request: the ServiceManager is still being built when this service is.
		return target != null ? target : ServiceManager.getGlobal();
	}

	private String getCommand(RESTRequestMessage request)
	{
		String action = StringUtil.removeIfStartsWith(request.getAction(), "/");
		String cmd = StringUtil.truncateFirstPart(action, "/");
		return cmd.equals(action) ? "" : cmd;
	}

	@Override
	public RESTResponseMessage read(RESTReadMessage request, Map<String, Object> ctx) throws Exception
	{
		String qs = (request instanceof QueryStringMessage) ? ((QueryStringMessage) request).getQueryString() : null;
		return adaptor.handleRead(getTarget(), getCommand(request), ObjectHelper.isVoid(qs) ? null : qs, ctx);
	}

	@Override
	public RESTResponseMessage update(RESTRequestMessage request, Map<String, Object> ctx) throws Exception
	{
		Object params = RESTUtil.getParams(request);
		// An XML body is read with its root element as the only key: its content is the update.
		if (params instanceof Map && ((Map) params).size() == 1 && MapUtil.getTheOnlyOne((Map) params) instanceof Map)
			params = MapUtil.getTheOnlyOne((Map) params);
		return adaptor.handleUpdate(getTarget(), getCommand(request), params, ctx);
	}

	@Override
	public RESTResponseMessage create(RESTRequestMessage request, Map<String, Object> ctx) throws Exception
	{
		RESTResponseMessage res = adaptor.handleCreate(getTarget(), getCommand(request), RESTUtil.getParams(request), ctx);
		return res != null ? res : super.create(request, ctx);
	}

	@Override
	public RESTResponseMessage delete(RESTRequestMessage request, Map<String, Object> ctx) throws Exception
	{
		RESTResponseMessage res = adaptor.handleDelete(getTarget(), getCommand(request), ctx);
		return res != null ? res : super.delete(request, ctx);
	}
}
