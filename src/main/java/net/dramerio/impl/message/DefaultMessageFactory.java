package net.dramerio.impl.message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageException;
import net.dramerio.framework.message.MessageFactory;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;
import net.dramerio.util.xmap.XMLMarshallable;

/**
 * This class is reponsible for instantiating the message objects that will be used to connect to the 
 * different front ends. A new object can be added to this factory by supplying the corresponding configuration
 * properties.
 * 
 */
public class DefaultMessageFactory 
extends InitializableBase implements MessageFactory {
	private static final ClassLog log = ClassLogFactory.getLog("net.dramerio.message.factory");	
	private Map <String, Class> classes;

	public void onInit() {
		super.onInit();
		classes = new HashMap<String, Class>();
		ConfigurationHelper ch = getConfigurationHelper();
		// Both key arrays are handed to getList together. Each currently holds ten entries.
		String[] baseKeys = { "mts", "xmts", "ymts", "zmts", "umts", "utilMessageTypes" , "messageTypes", "xmessageTypes", "ymessageTypes", "zmessageTypes" };
		String[] baseKeys2 = { "mt", "xmt", "ymt", "zmt", "umt", "messageTypes", "messageTypes", "xmessageTypes", "ymessageTypes", "zmessageTypes" };
		List<Map> l = ch.getList(baseKeys, baseKeys2);
		// Per-entry errors are logged inside processClassesList. A non-string class name
		// escapes to here and skips the remaining entries.
		try {
			// Iterate through the list to process the classess
			processClassesList(l);
		} catch (Exception ex) {
			log.fatal("Exception processing classes list for: " + l, ex);
		}
	}
	
	/**
	 * Registers every valid, instantiable Message class of the list under its type.
	 * 
	 * @param l the list of maps with "type" and "class" entries
	 */
	private void processClassesList(List<Map> l) {
		// A null list leaves the registry empty, so every newInstance(type) call fails.
		if (l != null) {
			Iterator<Map> it = l.iterator();
			while (it.hasNext()) {
				Map m = it.next();
				String type = (String) m.get("type");
				String classname = (String) m.get("class");
				try {
					// Get the class using the class loader
					Class clazz = Class.forName(classname);
					// Checks to see if this is a valid message class
					if (!Message.class.isAssignableFrom(clazz)) {
						log.fatal("Class " + clazz.getName() + " is not a valid Message class");
						continue;
					}
					// To check whether we can create a new instance we 
					// attempt to do so
					try {
						// The trial instance is discarded. A class without an accessible no-arg
						// constructor is never registered. A type repeated later in the list
						// replaces the earlier class.
						clazz.newInstance();
						classes.put(type, clazz);
					} catch (InstantiationException iex) {
						log.fatal("Can not create new instances from "
								+ clazz.getName()
								+ ". InstantiationException", iex);
					} catch (IllegalAccessException iaex) {
						log.fatal("Can not create new instances from "
								+ clazz.getName()
								+ ". IllegalAccessException", iaex);
					}
				} catch (ExceptionInInitializerError einerror) {
					log.fatal(
							"ExceptionInInitializerError checking class for map: "
									+ m, einerror);
				} catch (ClassNotFoundException cnfex) {
					log.fatal(
							"ClassNotFoundException checking class for map: "
									+ m, cnfex);
				} catch (RuntimeException rex) {
					log.fatal(
							"RuntimeException checking class for map: "
									+ m, rex);
				}
			}
		}
	}

	/**
	 * Generates an XMLMarshallable object from a Map. Internally it uses the type tag of 
	 * the map to create the corresponding object. If the second argument is true
	 * the method will force the instantiation of the object using the class name suppled. 
	 * This is not the recommended behaviour for the use of this factory. The class construction should be 
	 * based on the message type info rather than the class name.
	 * 
	 * @param m  the map that contains the message data.
	 * @param forceClassname whether to enforce the instantiation of the message class using the message classname
	 * @return   the XMLMarshallable object with the content of the map.
	 * @throws InvalidFormatException 
	 */
	public XMLMarshallable fromXMap(Map m, boolean forceClassname) throws InvalidFormatException {
		if (m == null)
			throw new NullPointerException("Map is null");
		XMLMarshallable result = null;
		String type = null;
		try {
			type = (String)m.get("type");
			String classname = (String) m.get("class");
			Class clazz = null;
			// With forceClassname, the class name is tried first, loaded without initialization.
			// If it is not found or not XMLMarshallable, the type lookup below is used instead.
			if (forceClassname) {
				// If we need to force the classname we instantiate now
				try {
					// A null class name throws NullPointerException, not ClassNotFoundException.
					// It skips the fallback and ends in the outer catch.
					clazz = Class.forName(classname, false, DefaultMessageFactory.class.getClassLoader());
					// Only XMLMarshallable classes can be built from the map
					if (!XMLMarshallable.class.isAssignableFrom(clazz)) {
						log.warn("fromXMap() class " + classname + " is not a valid XMLMarshallable class");
						clazz = null;
					}
				} catch (ClassNotFoundException ex) {
					// We have to proceed, and try to do it in the other way
				}
			}
			// The registry is consulted only when the class name gave no class.
			if (clazz == null && type != null) {
				clazz = classes.get(type);
				if (clazz == null)
					throw new InvalidFormatException(getClass().getName()
							+ ". Could not get message class for type : "
							+ type);
			}
			// Reached with a null class only when "type" is also null.
			if (clazz == null)
				throw new InvalidFormatException(getClass().getName()
						+ ". Could not get message class for type : " + type);
			result = (XMLMarshallable) clazz.newInstance();
			result.fromXMap(m);
		} catch (Exception ex) {
			if (ex instanceof InvalidFormatException)
				throw (InvalidFormatException) ex;
			throw new InvalidFormatException("Invalid message format. Type is: "
					+ type, ex);
		}
		return result;
	}

	/**
	 * This method returns an empty instance of a message from the type the user has passed in. 
	 * 
	 * @param type the message type. 
	 * @return A new instance of the Message object.
	 * @throws MessageException if the message type is not supported.
	 */
	public Message newInstance(String type) throws MessageException {
		Message result = null;
		// Gets the message class
		Class clazz =  classes.get(type);
		 // If there is not class the there is no the type of message
		if (clazz == null) {
			log.warn("newInstance() type " + type + " no supported.");
			throw new MessageException("Message type " + type + " no supported.");
		}
		try {
			// We get the new instance
			result = (Message) clazz.newInstance();
		} catch (Exception e) {
			// The cause is dropped; the message carries only the type.
			throw new MessageException("Unable to instantiate message type " + type + ".");
		}
		return result;
	}
	
	/**
	 * No type fallback here. The class comes only from classname, is loaded without
	 * initialization, and any failure is printed before being rethrown.
	 */
	public XMLMarshallable fromXMap( Map m, String classname ) throws InvalidFormatException {
		if (m == null)
			throw new NullPointerException( "Map is null" );
		XMLMarshallable result = null;
		try {
			Class clazz=null;
			clazz = Class.forName( classname, false, DefaultMessageFactory.class.getClassLoader() );
			if (!XMLMarshallable.class.isAssignableFrom(clazz))
				throw new InvalidFormatException( "Class " + classname + " is not a valid XMLMarshallable class" );
			result = (XMLMarshallable) clazz.newInstance();
			result.fromXMap( m );
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex instanceof InvalidFormatException)
				throw (InvalidFormatException) ex;
			throw new InvalidFormatException( "Invalid message format", ex );
		}
		return result;
	}
	
	/**
	 * The class is chosen by classname alone; the registry is not consulted. type appears only in
	 * the messages.
	 */
	public Message newInstance( String type, String classname ) throws MessageException {
		Message result = null;
		// Gets the message class
		Class clazz =null;
		try{
			clazz = Class.forName( classname, false, DefaultMessageFactory.class.getClassLoader() );
		}catch(ClassNotFoundException e1) {
			e1.printStackTrace();
			throw new MessageException( "Unable to instantiate message type " + type + "." );
		}
		
		 // If there is not class the there is no the type of message
		if (clazz == null) {
			log.warn("newInstance() type " + type + " no supported.");
			throw new MessageException("Message type " + type + " no supported.");
		}
		if (!Message.class.isAssignableFrom(clazz)) {
			log.warn("newInstance() class " + clazz.getName() + " is not a valid Message class");
			throw new MessageException("Unable to instantiate message type " + type + ".");
		}
		try {
			// We get the new instance
			result = (Message) clazz.newInstance();
		} catch (Exception e) {
			throw new MessageException("Unable to instantiate message type " + type + ".");
		}
		return result;
	}

	/**
	 * Passes false, so the class is chosen only from the map's "type" entry.
	 */
	public XMLMarshallable fromXMap( Map m) throws InvalidFormatException {
		// we call the fromXMap( ) without forcing the classname
		return fromXMap( m, false );
	}
}
