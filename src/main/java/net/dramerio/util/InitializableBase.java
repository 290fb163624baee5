/*
 * Base for configurable objects: it holds a property map set from outside and an optional
 * Configuration, and getConfigurationValue asks the Configuration first, falling back to the map.
 * It also lazily builds a Spec from the map's "__spec" entry and caches it until setParamSpecMap
 * replaces that entry.
 */
package net.dramerio.util;

import com.welmevio.util.Spec;
import com.welmevio.util.Specifiable;

import java.util.Collections;
import java.util.Map;

public class InitializableBase implements ClassFactoryInitialization , Configuration , Specifiable{

	/**
	 * Read once at class load; only the value "X" of the systemlog property turns on reload
	 * logging.
	 */
	private static boolean doLog = System.getProperty( "systemlog", "" ).equals( "X" );
	protected Map properties;
	private Configuration conf;
	
	private Spec __spec__;

	@Override
	public synchronized void setProperties( Map properties ) {
		this.properties = properties;
	}
	
	/**
	 * setProperties must have supplied a map first, since the entries are added to it in place; a
	 * null argument is ignored after printing a blank line.
	 */
	public synchronized void addProperties( Map properties ) {
	  if ( properties == null ){
	    System.out.println( "" );
	    return;
	  }
	    this.properties.putAll( properties );
	}
	
	public Map getProperties(){
		if ( properties != null ){
			return Collections.unmodifiableMap( properties );
		}else{
			return Collections.unmodifiableMap( Collections.EMPTY_MAP );
		}
	}

	@Override
	public void onInit() {
		
	}

	@Override
	public synchronized Object getConfigurationValue( String key ){
		if ( this.conf != null ){
			Object obj = this.conf.getConfigurationValue( key );
			if ( obj != null ){
				return obj;
			}
		}

		if ( properties == null ) {
			return null;
		}
		
		
		return properties.get( key );
	}
	
	public ConfigurationHelper getConfigurationHelper(){
		return new ConfigurationHelper(this);
	}
	
	public void onNotifyReload() {
		if( doLog )
	  		System.out.println("[RELOAD]" + this.getClass().getName());
	}
	
	@Override
	public String toString() {
		return "[" + super.toString() + "][" + this.getClass().getName() + ":" + (properties == null ? "" : properties.toString()) + "]";
	}
	
	
	/* SPECIFIABLE */
	@Override
	public Spec getParamSpec(){
		// On first use the spec is created from the "__spec" map through ClassFactoryManager and
		// cached; it stays null while no such entry exists.
		if ( __spec__ == null ){
			synchronized( this ) {
				if ( this.properties != null && this.properties.containsKey( "__spec" ) ) {
					this.__spec__ = (Spec)ClassFactoryManager.getGlobal().getInstance( (Map)this.properties.get( "__spec" ) );
				}
			}
		}
		return __spec__;
	}

	@Override
	public Map getParamSpecMap() {
		Map specMap = (Map) this.properties.get( "__spec" );
		if ( specMap == null ){
			return null;
		}
		return Collections.unmodifiableMap( specMap );
	}

	@Override
	public void setParamSpec( Spec spec ) {
		this.__spec__ = spec;
	}

	@Override
	public void setParamSpecMap( Map m ) {
		this.properties.put( "__spec", m );
		// Clearing the cache makes the next getParamSpec rebuild the spec from the new map.
		this.__spec__ = null;
	}
}
