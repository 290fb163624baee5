/*
 * Fans each message out to several downstream MessageServices. Services come from two places: ids
 * looked up in the ServiceManager on every call, and services built inline from configuration.
 * processMessage sends to the id-referenced services first, in list order, then to the inline
 * ones. toXMap and fromXMap persist the ids as a comma-separated string and the inline services as
 * child maps.
 */
package com.welmevio.framework.impl.message;

import com.welmevio.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageService;
import net.dramerio.framework.service.ServiceManager;
import net.dramerio.impl.services.AbstractService;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;
import net.dramerio.util.xmap.XMapUtil;

public class ForkMessageService extends AbstractService implements MessageService{
	
	private List<MessageService> services = new ArrayList<MessageService>();
	private List<String> servicesById = new ArrayList<String>();
	
	public ForkMessageService(){
	}
	
	/**
	 * Each configured "service" entry with a serviceId is kept as an id; any other entry is
	 * instantiated. An entry that fails to instantiate is logged and skipped, so init still
	 * completes.
	 */
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		List<Map> l = ch.getList("services", "service");
		if (l != null){
			for (Map m:l){
				try{
					if (m.containsKey("serviceId")){
						servicesById.add((String)m.get("serviceId"));
					} else {
						services.add((MessageService)ClassFactoryManager.getGlobal().getInstance(m));
					}
				} catch (Exception e){
					log.error("oninit() invalid service: " + e.getMessage());
					if (log.isDebugEnabled()){
						log.debug("", e);
					}
				}				
			}
		}
	}
	
	/**
	 * Ids are resolved on each call, so a service registered after init is still found. An id with
	 * no service is skipped, with a warning logged at most once every 600000 ms (ten minutes). An
	 * exception from any downstream service propagates and stops the remaining deliveries.
	 */
	public void processMessage (Message message){
		for (String id:servicesById){
			MessageService ms = (MessageService)ServiceManager.getGlobal().getService(id);
			if (ms == null){
				if (LogUtil.shouldLogWithFrequency(getClass().getName()+"XX", 10*60*1000)){
					log.warn("Service[" +id+ "] is null");
				}
				continue;
			}
			ms.processMessage(message);
		}
		for (MessageService sm : services){
			sm.processMessage(message);
		}
	}

	/**
	 * Only inline services that implement XMLMarshallable are written out.
	 */
	public Map toXMap(){
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "serviceById", StringUtil.fromList(servicesById, ","));
		Map mm = new HashMap();
		for (MessageService ms:services){
			if (ms instanceof XMLMarshallable){
				XMapUtil.addMultipleChild(mm, "service", ((XMLMarshallable)ms).toXMap());
			}
		}
		m.put("services", mm);
		return m;
	}
	/**
	 * Ids are replaced only when the stored string is non-empty, while the inline services are
	 * always cleared and rebuilt.
	 */
	public void fromXMap (Map map){
		super.fromXMap(map);
		String s = XMLMarshallableUtil.getString(map, "serviceById");
		if (!ObjectHelper.isVoid(s)){
			servicesById = StringUtil.toList(s, ",");
		}
		services.clear();
		List<Map> l = XMapUtil.getMultipleChild(map, "services", "service");
		if (l != null){
			for (Map m:l){				
				services.add((MessageService)ClassFactoryManager.getGlobal().getInstance(m));
			}
		}
	}
}
