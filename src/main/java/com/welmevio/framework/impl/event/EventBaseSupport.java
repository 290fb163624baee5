/*
 * A base event that holds a type, a context id, a creation timestamp and a generated unique id,
 * together with pooling state that activate and passivate toggle. toXMap stores the type name and
 * its enum class name, and fromXMap uses them, or the "class" key if "typeclass" is absent, to
 * look the type up again.
 */
package com.welmevio.framework.impl.event;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseSetter;
import com.welmevio.framework.spec.event.EventBaseType;

import net.dramerio.util.xmap.AbstractXMLMarshallable;

public abstract class EventBaseSupport extends AbstractXMLMarshallable implements EventBase, EventBaseSetter{
	/**
	 * A per-class key passed to IDGenerator when each instance gets its unique id.
	 */
	private static final long EVENT_BASE_SUPPORT = EventBaseSupport.class.hashCode();

	/**
	 * The type of this event
	 */
	protected EventBaseType type;
	/**
	 * The contextId this event
	 */
	protected String contextId;
	/**
	 * The timestamp in milliseconds.
	 */
	protected long timestamp;

	private boolean active;
	protected long uniqueID;
	long activation;
	long passivation;

	public EventBaseSupport(EventBaseType type){
		this.type = type;
		timestamp = System.currentTimeMillis();
		uniqueID = net.dramerio.util.IDGenerator.generateNewIdLong(EVENT_BASE_SUPPORT);
	}

	@Override
	public EventBaseType getType(){
		return type;
	}

	@Override
	public String getContextId(){
		// Falls back to the type's string, so a type must be set when no context id is given.
		return contextId!=null ? contextId : getType().toString();
	}

	@Override
	public void setType(EventBaseType type){
		this.type = type;
	}

	@Override
	public void setContextId(String contextId){
		this.contextId = contextId;
	}
	
	@Override
	public Object getSource(){
		return null;
	}

	public String getID(){
		return getType().toString();
	}

	@Override
	public void setTimeStamp(long l){
		this.timestamp = l;
	}

	@Override
	public long getTimeStamp(){
		return timestamp;
	}

	@Override
	public EventBase getPoolObject(){
		return this;
	}

	@Override
	public void passivate(){
		// Clears the fields that identify an event before it goes back to a pool; the unique id is
		// kept.
		contextId = null;
		timestamp = 0;
		type = null;
		active = false;
		passivation = System.currentTimeMillis();
	}

	@Override
	public void activate(){
		active = true;
		activation = System.currentTimeMillis();
	}

	@Override
	public boolean isActive(){
		return active;
	}

	@Override
	public long getCreation(){
		// Returns the time of the last activate(), not the constructor timestamp.
		return activation;
	}

	@Override
	public long getPassivation(){
		return passivation;
	}

	@Override
	public String toString(){
		return "type: "+type.toString();
	}

	@Override
	public java.util.Map toXMap(){
		java.util.Map result = super.toXMap();

		// The enum class name lets fromXMap resolve the type constant again.
		result.put("type",type.toString());
		// Add the correct type tag
		result.put("typeclass",type.getClass().getName());

		return result;
	}

	@Override
	public void fromXMap(java.util.Map m){
		super.fromXMap(m);

		String clazz = null;
		String t = null;

		// Recover the type information missing from the super class.
		if (m.containsKey("typeclass")){
			clazz = net.dramerio.util.xmap.XMLMarshallableUtil.getString(m,"typeclass");
			t = net.dramerio.util.xmap.XMLMarshallableUtil.getString(m,"type");
		}else{
			// Fall back to the class key
			clazz = net.dramerio.util.xmap.XMLMarshallableUtil.getString(m,"class");
			t = net.dramerio.util.xmap.XMLMarshallableUtil.getString(m,"type");
		}

		try{
			type = com.welmevio.util.EventUtil.lookUpType(clazz, t);
		}catch(Exception e){
			// Any lookup failure is rethrown unchecked, so an unresolvable type aborts
			// unmarshalling.
			throw new RuntimeException("CANNOT_PARSE_TYPE",e);
		}
	}
}
