package net.dramerio.framework.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.NotifyReload;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * Creates the configured services and starts and stops them in order.
 */
public class ServiceManager extends InitializableBase implements NotifyReload
{
	private static final ClassLog log = ClassLogFactory.getLog("[SERVICE]");

	/**
	 * Created on the first getGlobal call from the class factory key "SERVICE_MANAGER" and reused
	 * afterwards.
	 */
	private static ServiceManager global_ = null;
	
	private Map<String, Service> services;
	/**
	 * Configuration maps of deferred services keyed by "name"; an entry is removed once its
	 * service is created.
	 */
	private Map<String, Map> lazyLoadingMap = new HashMap<String,Map>();
	private Set<String> loadedEagerly = new HashSet<String>(); // this will hold list of lazy loaded services that were loaded as eager to be ignored in the map above.
	/**
	 * Keyed by order value; TreeMap iterates keys ascending, so lower values run first. Names
	 * within one group follow HashSet order, which is unspecified.
	 */
	private Map<Integer, Set<String>> startOrder;
	private Map<Integer, Set<String>> stopOrder;
	private boolean startup;
	private boolean servicesRunning;
	private boolean debug;
	private boolean lazyLoading;
	private boolean forceShutdown; // set when a lazy service is loaded on demand, so stopServices runs anyway

	//{{{ public static synchronized ServiceManager getGlobal()
	public static synchronized ServiceManager getGlobal()
	{
		if (global_ == null) {
			global_ = (ServiceManager)ClassFactoryManager.getGlobal().getInstance("SERVICE_MANAGER");
		}
		return global_;
	}
	//}}}

	public boolean startingUp()
	{
		return this.startup;
	}
	
	//{{{ public synchronized void onInit()
	@Override
	public synchronized void onInit() {
		super.onInit();

		servicesRunning = false;
		
		this.services = new LinkedHashMap<String, Service>();
		this.startOrder = new TreeMap<Integer, Set<String>>();
		this.stopOrder = new TreeMap<Integer, Set<String>>();
	
		ConfigurationHelper ch = getConfigurationHelper();

		this.debug = ch.getBoolean("debug", false);
		this.lazyLoading = ch.getBoolean("lazyLoading",false);
		

	
		// Lists are processed in this order: base, core, 1, 2, x, y, z. Without lazy loading, the
		// first entry with a given name is kept and later ones are logged as duplicates.
		List servicesList = ch.getList("services", "service"); //load the base services first, then the additional lists.
		List core = ch.getList("services-core", "service");
		List s1 = ch.getList("services1", "service");
		List s2 = ch.getList("services2", "service");
		List sX = ch.getList("servicesx", "service");
		List sY = ch.getList("servicesy", "service");
		List sZ = ch.getList("servicesz", "service");

		//Append the additional lists after the base services
		if (servicesList == null) servicesList = new java.util.ArrayList();
		if (core != null) servicesList.addAll(core);
		if (s1 != null) servicesList.addAll(s1);
		if (s2 != null) servicesList.addAll(s2);
		if (sX != null) servicesList.addAll(sX);
		if (sY != null) servicesList.addAll(sY);
		if (sZ != null) servicesList.addAll(sZ);
		
		if (servicesList != null) {
			Iterator it=servicesList.iterator();
			while (it.hasNext()) {
				Map m=(Map)it.next();
				initService(m,this.lazyLoading);
			}
		}
		
	}
	//}}}
	
	private void initService(Map m, boolean lazyLoading) {
		// A running instance found by instanceId is reused if it is a Service. Otherwise
		// serviceclass is required, and with lazy loading only the configuration is stored.
		String instanceId=(String)m.get("instanceId");
		Object instance = null;
		if (!ObjectHelper.isVoid(instanceId)) {
			//find matching instance in the class factory
			instance = ClassFactoryUtil.getRunningInstanceById(instanceId);
		}
		String serviceclass=(String)m.get("serviceclass");
				
		if ((instance==null) || (!(instance instanceof Service))) {
			// Missing serviceclass fails initialization whether or not lazy loading is on.
			if (serviceclass==null) throw new RuntimeException("NOSERVICECLASS" + m);
			if (lazyLoading) {
				String key=(String)m.get("name");
				if (this.debug) log.info("ServiceManager() Added service(lazy-loading) "+key);
				lazyLoadingMap.put(key, m);
				return;
			}
		}
		if (instance==null) instance=ClassFactoryManager.getGlobal().getInstance(serviceclass);
		if (instance==null) {
			//this is error
			log.error("ServiceManager was not able to instantiate any object from Map: "+ m);
		} else {
			if (instance instanceof Service) {
				Service service  = (Service) instance; 
				
				//Initialize the service name with the key used to load it, then read it back through the getter
				((ServiceSetter) service).setKeyName((String)m.get("name"));
				// A null name means the service is discarded below, not registered.
				String name = service.getKeyName();
				
				//checks service name
				if (name==null) {
					log.error("ServiceManager() Added service without name (will be discarded) from Map: "+ m);				
				} else if ((services.containsKey(name))&&(!loadedEagerly.contains(name))) {
					//name exists
					log.warn("ServiceManager instantiated a service with a duplicated name (" + name + ") from Map: "+ m);				
				} else if (!services.containsKey(name)){
					if (this.debug) log.info("ServiceManager() Added service " + name + "/" + service.getServiceName());
					
					// Registered in both order maps so startServices and stopServices can find it
					// by name.
					services.put(name, service);

					/* store order */
					Set<String> s = startOrder.get(service.getStartOrder());
					if (s==null) {
						s = new HashSet<String>();
						startOrder.put(service.getStartOrder(), s);
					}
					s.add(name);
					
					s = stopOrder.get(service.getStopOrder());
					if (s==null) {
						s = new HashSet<String>();
						stopOrder.put(service.getStopOrder(), s);
					}
					s.add(name);
				}		
			}  else {
				log.error("ServiceManager was not able to instantiated a non service object from Map: "+ m);
			}			
			
		}
	}

	/**
	 * Instantiates every deferred service and empties the map. Removing through the iterator
	 * avoids ConcurrentModificationException.
	 */
	public synchronized void loadAllServices() {
		Iterator<String> names=this.lazyLoadingMap.keySet().iterator();
		while (names.hasNext()) {
			String name=names.next();
			Map m=this.lazyLoadingMap.get(name);
			initService(m,false);
			names.remove();
		}
	}
	
	
	//{{{ public synchronized void startServices()
	public synchronized void startServices() {
		// startingUp() reports true from here until the loop completes; a RuntimeException from a
		// service leaves it set.
		this.startup = true;
		if (this.servicesRunning) {
			log.warn("startServices. Services already running. Stack trace follows" , new Exception("StartServicesStackTrace"));
			this.startup = false;
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Starting services...");
		}
		//start each service
		
		loadAllServices(); //force all the lazy loaded services to be created before running them.
		
	
		// Lazy services were loaded just above, so they are already in startOrder.
		Iterator<Integer> it = this.startOrder.keySet().iterator();
		while (it.hasNext()) {
			Integer order = it.next();
			//start each service in that group of order
			for (String id : this.startOrder.get(order)) {
				Service service = this.services.get(id);
				// Disabled services are skipped here and in stopServices alike.
				if (service.isDisabled()) {
					if (log.isDebugEnabled()) log.info("Service["+service.getServiceName()+"] is disabled.");
					continue;
				}
				try {
					service.start();
					servicesRunning = true;
				} catch (Exception ex) {
					log.fatal ("Exception starting service: "+ service.getKeyName() + "/" + service.getServiceName());
					if (log.isDebugEnabled()) {
						log.fatal("", ex);
					}					
					// A RuntimeException aborts the remaining starts and propagates; services
					// already started stay running. Other exceptions are only logged, and startup
					// continues.
					if (ex instanceof RuntimeException) {
						throw (RuntimeException)ex;
					}
				} 
			}	
		}
		if (log.isDebugEnabled()) {
			log.debug("Services started.");
		}
		// Set even if every service was disabled, so stopServices will still iterate.
		this.servicesRunning = true;
		this.startup = false;
	}
	//}}}

		//{{{ public synchronized void stopServices() {
		public synchronized void stopServices() {
			// forceShutdown lets services created on demand by getService be stopped even if
			// startServices never ran.
			if ((!this.servicesRunning) && (!forceShutdown)) {
				if (this.debug) log.warn("stopServices. Services are not running. Stack trace follows" , new Exception("StopServicesStackTrace"));
				return;
			}
			//stop each service
			Iterator<Integer> it = this.stopOrder.keySet().iterator();
			while (it.hasNext()) {
				Integer order = it.next();
				//stop each service in that group of order
				for (String id : this.stopOrder.get(order)) {
					Service service = this.services.get(id);
					if (service.isDisabled()) {
						if (log.isDebugEnabled()) log.info("Service["+service.getServiceName()+"] is disabled.");
						continue;
					}
					// A failing stop is logged, and the remaining services are still stopped.
					try {
						service.stop();	
					} catch (Exception ex) {
						log.error("Exception stopping service: "+ service.getKeyName() + "/" + service.getServiceName(), ex);
					} 
				}		
			}
			this.servicesRunning = false;
			this.forceShutdown = false;
		}
//}}}

	//{{{ public synchronized boolean servicesRunning()
	public synchronized boolean servicesRunning()
	{
		return this.servicesRunning;
	}
	//}}}

	//{{{ public synchronized Service getService(String keyName)
	public synchronized Service getService(String keyName) {
		// Returns null for unknown names or when a deferred configuration produced no service.
		Service s = this.services.get(keyName);
		//if it is null, it could be in the lazy loading map.
		if ((s==null)&&(lazyLoadingMap.containsKey(keyName))) {
			//then, initialize it.
			initService(lazyLoadingMap.get(keyName), false);
			s = this.services.get(keyName);
			// With the name both here and in services, a later configuration entry with this name
			// is ignored without a duplicate warning.
			loadedEagerly.add(keyName);
			lazyLoadingMap.remove(keyName);
			//mark this manager to force shutdown, so services loaded here are stopped too
			forceShutdown=true;
		}
		return s;
	}
	//}}}

		//{{{ public synchronized Collection<String> getServiceNames()
		public synchronized Collection<String> getServiceNames()
		{
			// Created services first, in registration order, then deferred ones; the set drops
			// repeated names.
			Collection<String> all = new LinkedHashSet<String>(services.keySet());
			all.addAll(lazyLoadingMap.keySet());
			return all;
		}
		//}}}
		
}
