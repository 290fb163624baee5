/*
 * Base for configured services. onInit copies the service's name, enabled flag, order, debug
 * switches and start/stop order from its configuration. start and stop only flip running and log.
 * toXMap exposes a subset of these settings, and fromXMap applies it, calling start or stop when
 * the new enabled value differs from running. getParamDefault and getParamOptions look up
 * per-parameter entries in the map returned by getParamSpecMap.
 */
package net.dramerio.impl.services;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.framework.service.Service;
import net.dramerio.framework.service.ServiceSetter;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public abstract class AbstractService extends 
	InitializableBase implements Service,ServiceSetter,XMLMarshallable
{
	protected static final ClassLog log=ClassLogFactory.getLog("[SERVICE]");
	private String keyName;
	private String serviceName;
	protected boolean enabled;
	protected boolean running;
	protected boolean debug;
	protected boolean verbose;
	protected boolean silent;
	protected boolean debugStats;
	protected boolean debugPerf;
	private int startOrder;
	private int stopOrder;
	protected int order;

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch=getConfigurationHelper();
		this.keyName=ch.getString("__name__");	
		this.enabled=ch.getBoolean("enabled",true);
		// order defaults to -1 when absent, while startOrder and stopOrder default to
		// Integer.MIN_VALUE, which is what their getters return when the keys are missing.
		this.order=ch.getInt("order",-1);
		this.debugPerf=ch.getBoolean("debugPerf", false);
		this.debug=ch.getBoolean("debug",false);
		this.debugStats=ch.getBoolean("debugStats",true);
		this.verbose=ch.getBoolean("verbose",false);
		this.silent=ch.getBoolean("silent",false);
		this.startOrder=ch.getInt("startOrder",Integer.MIN_VALUE);
		this.stopOrder=ch.getInt("stopOrder",Integer.MIN_VALUE);
		String serviceName=ch.getString("serviceName");
		// serviceName overrides the key name only when configured. For example, __name__ "mailer"
		// with no serviceName gives both names "mailer".
		if (serviceName!=null){
			this.serviceName=serviceName;
		}else{
			this.serviceName=keyName;
		}
	}

	public String getKeyName(){
		return keyName;
	}

	public void setKeyName(String name){
		this.keyName=name;
	}

	public String getServiceName(){
		return serviceName;
	}

	protected void setServiceName(String serviceName){
		this.serviceName=serviceName;
	}

	public void start(){
		if(log.isDebugEnabled())
			log.debug(getServiceName()+" starting...");
		this.running=true;
	}

	public void stop(){
		if(log.isDebugEnabled())
			log.debug(getServiceName()+" stopping...");
		this.running=false;
	}

	public boolean isDisabled() {
		return !this.enabled;
	}

	public boolean isRunning() {
		return running;
	}

	public int getStartOrder() {
		return startOrder;
	}

	public int getStopOrder() {
		return stopOrder;
	}

	/**
	 * Attribute names added through addHiddenAttribute(s); being a HashSet, adding the same name
	 * twice keeps one entry.
	 */
	protected Collection<String> hidden=new HashSet<String>();

	/**
	 * Entries are written in insertion order (LinkedHashMap): class alias, name, enabled, order,
	 * debug, verbose. fromXMap reads back only enabled, order, debug and verbose.
	 */
	public Map toXMap() {
		Map m=new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "class",ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
		XMLMarshallableUtil.setString(m,"name", this.keyName);
		XMLMarshallableUtil.setBoolean(m,"enabled", this.enabled);
		XMLMarshallableUtil.setInt(m,"order", this.order);
		XMLMarshallableUtil.setBoolean(m,"debug", this.debug);
		XMLMarshallableUtil.setBoolean(m,"verbose", this.verbose);
		return m;
	}

	/**
	 * Expects the spec map to hold a "params" map whose "param" entry is a list of maps, each with
	 * a non-null "name". The first entry whose name equals paramName wins; null is returned when
	 * none matches.
	 */
	public String getParamDefault(String paramName){
		if (paramName==null)
			return null;
		for (Object p:((List)((Map)getParamSpecMap().get("params")).get("param"))){
			Map param=(Map)p;
			if (param.get("name").equals(paramName)){
				return (String)param.get("default");
			}
		}
		return null;
	}

	public String getParamOptions(String paramName){
		if (paramName==null)
			return null;
		for (Object p:((List)((Map)getParamSpecMap().get("params")).get("param"))){
			Map param=(Map)p;
			if (param.get("name").equals(paramName)){
				return (String)param.get("options");
			}
		}
		return null;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		// A missing "enabled" counts as false, so applying a map without it stops a running
		// service. With enabled true on a stopped service, start() runs before the flag is stored.
		boolean tmp=XMLMarshallableUtil.getBoolean(m, "enabled", false);
		if(tmp && !isRunning()){
			start();
		}else if (!tmp && isRunning()) {
			stop();
		}
		this.enabled=tmp;
		// Integer.MIN_VALUE marks "order absent", so the current order is kept in that case. debug
		// and verbose, by contrast, are reset to false when absent.
		int i=XMLMarshallableUtil.getInt(m, "order", Integer.MIN_VALUE);
		if (i!=Integer.MIN_VALUE){
			this.order=i;
		}
		this.debug=XMLMarshallableUtil.getBoolean(m, "debug", false);
		this.verbose=XMLMarshallableUtil.getBoolean(m, "verbose", false);
	}

	public void addHiddenAttribute(String att) {
		hidden.add(att);
		
	}

	public void addHiddenAttributes(Collection<String> atts) {
		hidden.addAll(atts);
		
	}

	public int getOrder() {
		return order;
	}

}
