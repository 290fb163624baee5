package net.dramerio.util.xmap;

import com.welmevio.os.OSUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.log.Log;

/**
 * <p/>
 * This utility class consolidates the following:
 * 
 * <ul>
 * <li>Load data from XMap files (from a URL)</li>
 * <li>Store data into XMap files (also from a URL)</li>
 * <li>Perform a series of dynamic digging operations on XML maps to simplify
 * wrapping them into XMLMarshallable interface implementations</li>
 * 
 * </p>
 */
public class XMapUtil
{
	/**
	 * Maps each XML entity to the character it stands for; unescape() uses it.
	 */
	private static final Map< String, String > xmlReservedCharacters = buildXmlReservedCharactersMap();

	private static Map buildXmlReservedCharactersMap()
	{
		HashMap< String, String > xmlReservedCharacters = new LinkedHashMap< String, String >(); // "&amp;" goes last
		xmlReservedCharacters.put( "&quot;", "\"" );
		xmlReservedCharacters.put( "&lt;", "<" );
		xmlReservedCharacters.put( "&gt;", ">" );
		xmlReservedCharacters.put( "&apos;", "'" );
		xmlReservedCharacters.put( "&amp;", "&" );
		
		return xmlReservedCharacters;
	}

	/**
	 * This method traverses a Map instance (which could have been obtained from
	 * an XMap stream) looking for String objects to "unescape" XML reserved
	 * characters (<, >, ', ", &amp;)
	 * 
	 * @param value
	 *            The map to traverse and substitute XML reserved characters
	 *            (<, >, ', ", &amp;). If the map is null it leaves it as is.
	 */
	public static void unescapeMap( Map value )
	{
		if ( value != null )
			unescapeObject( value );
	}

	/**
	 * This method handles Map and List instances, to replace XML reserved
	 * character entities with their real characters.
	 * 
	 * @param value
	 *            The object to handle, which can be a Map, a List or anything
	 *            else. The former two options will be handled recursively.
	 */
	private static void unescapeObject( Object value )
	{
		// Maps and Lists are changed in place, and nested Maps and Lists are walked recursively.
		if ( value instanceof Map )
		{
			Map retval = ( Map ) value;
			for ( Object key : retval.keySet() )
			{
				Object content = retval.get( key );
				if ( content instanceof String )
				{
					// put on a key that is already present does not change the key set, so the
					// keySet loop can keep iterating.
					retval.put( key, unescape( ( String ) content ) );
				}
				else
					unescapeObject( content );
			}

		}
		else if ( value instanceof List )
		{
			List l = ( List ) value;
			for ( int i=0; i<l.size(); i++ )
			{
				Object o=l.get(i);
				if ( o instanceof String ) {
					// Replacing by index keeps the list size, so the index loop stays valid.
					l.set(i, unescape((String)o)); 
				} else
					unescapeObject(o);
			}
			
		}
		else if ( value != null )
		{
			// Values that are neither Map nor List (numbers and the like) are only logged and left
			// unchanged.
			Log.warn( XMapUtil.class.getName() + ": Invalid type: " + value.getClass() + ". Leaving untouched: " + value);
		}
	}
	
	/**
	 * Traverses the list of xml reserved characters and returns a new String
	 * with each XML entity replaced by the character it stands for.
	 */
	public static String unescape(String value)
	{
		// value must not be null. The entity strings and their replacements contain no regex or
		// replacement metacharacters, so replaceAll matches them literally.
		for ( String escapedSequence : xmlReservedCharacters.keySet() )
			value = value.replaceAll(escapedSequence, xmlReservedCharacters.get(escapedSequence));		
		return value;
	}


	/**
	 * Adds childs that can be repeated N number of times (for XML
	 * availability).
	 */
	public static void addMultipleChild(Map ht, String key, Object obj)
	{
		// The first value for a key is stored directly. A second value turns the entry into a list
		// of both, and later values are appended. For example, adding "x" and then "y" stores
		// ["x","y"].
		if (ht.containsKey(key)) {
			Object old=ht.get(key);
			if (old instanceof List)
			{
				List lst=(List) old;
				lst.add(obj);
			} else {
				List lst=new ArrayList();
				lst.add(old);
				lst.add(obj);
				ht.put(key, lst);
			}
		} else {
			ht.put(key, obj);
		}
	}
	
	/**
	 * Get multiple childs and return a child of each main child. 
	 */
	public static List getMultipleChild(Map ht, String key, String subkey) {
		// Returns a new empty list when key is missing or its value is not a Map. Otherwise the
		// lookup of subkey may rewrite the sub map (see below).
		if (ht.containsKey(key)) {
			Object o=ht.get(key);
			if (o instanceof Map) {
				return getMultipleChild((Map) o, subkey);
			}
		}
		return new ArrayList();
	}


	/**
	 * Return a multiple child of list.
	 */
	@SuppressWarnings("unchecked")
	public static List getMultipleChild(Map ht, String key)
	{
		// A single value is wrapped in a list and written back, so later calls and
		// addMultipleChild see that same list. For a missing key, the returned list is not stored
		// in the map.
		if (ht.containsKey(key)) {
			Object old=ht.get(key);
			if (old instanceof List)
			{
				List lst=(List) old;
				return lst;
			} else {
				List lst=new ArrayList();
				lst.add(old);
				ht.put(key, lst);
				return lst;
			}
		} else {
			return new ArrayList();
		}
	}

	/**
	 * Every entry of taggroup must be a Map. Insertion order follows the group. A repeated name
	 * keeps the position of its first entry but ends up holding the last entry's map.
	 */
	public static Map getKeyListAsMap(Map m, String taggroup, String tagkey) {
		Map hm=new LinkedHashMap();
		List l=XMapUtil.getMultipleChild(m, taggroup);
		for (Iterator iterator = l.iterator(); iterator.hasNext();) {
			Map field = (Map) iterator.next();
			String name=(String) field.get(tagkey);
			
			hm.put(name, field);
		
		}
		return hm;
	}

	@SuppressWarnings("unchecked")
	public static void createMultipleChildMap(Map map, String key, Collection<?> options) {
		// XMLMarshallable options are converted with toXMap(), so the map holds plain maps rather
		// than the objects themselves.
		for (Object obj: options) {
			if (obj instanceof XMLMarshallable) {
				XMapUtil.addMultipleChild(map, key, ((XMLMarshallable) obj).toXMap());
			} else {
				XMapUtil.addMultipleChild(map, key, obj);
			}
		}
	}	
	
	public static void loadFromURL(URL url, XMLMarshallable xml) throws IOException, XMapParseException {
		InputStream is = url.openConnection().getInputStream();

		Map xmap = XMapManager.getDefaultParser().loadFromInputStream(is, true);
		xml.fromXMap(xmap);
	}

	
	public static XMLMarshallable loadFromURL(URL url) throws IOException, XMapParseException {
		Map xmap = loadMapFromURL(url);
		// The class comes from ClassFactoryManager based on the map contents. The cast fails if
		// that instance is not XMLMarshallable.
		return (XMLMarshallable) ClassFactoryManager.getGlobal().getInstance(xmap);
	}
	
	@SuppressWarnings("unchecked")
	public static Map loadMapFromURL(URL url) throws IOException, XMapParseException {
		InputStream is = url.openConnection().getInputStream();
		return XMapManager.getDefaultParser().loadFromInputStream(is, true);
	}
	
	public static void storeToURL(URL url, XMLMarshallable xml, String type) throws XMapDumpException, FileNotFoundException, IOException, URISyntaxException {
		storeToURL(url, xml, type, null);
	}
	
	public static void storeToURL(URL url, XMLMarshallable xml, String type, String mapKey) throws XMapDumpException, FileNotFoundException, IOException, URISyntaxException {
		storeToURL(url, xml.toXMap(), type, mapKey);
	}

	/**
	 * Stores a map into a URL, optionally using a type and a sub map.
	 * @param url The URL to write the file to
	 * @param xmap The map to store
	 * @param type The type of root container to use (null to not embed the map within another) 
	 * @param mapKey If specified the submap of this type that will be stored 
	 * @throws XMapDumpException .
	 * @throws FileNotFoundException .
	 * @throws IOException .
	 * @throws URISyntaxException .
	 */
	@SuppressWarnings("unchecked")
	public static void storeToURL(URL url, Map xmap, String type, String mapKey) throws XMapDumpException, FileNotFoundException, IOException, URISyntaxException {
		Map realMap=null;
		// A null or empty mapKey, or a key that is not present, stores the whole map.
		if (ObjectHelper.isVoid(mapKey) || (!xmap.containsKey(mapKey))) {
			realMap=xmap;
		} else {
			// The value under mapKey must be a Map, or this cast fails.
			realMap=(Map) xmap.get(mapKey);
		}

		// The URL has to convert to a file: URI. File(URI) rejects other schemes with
		// IllegalArgumentException.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(url.toURI())));
		try {
			XMapManager.getDefaultParser().mapToStream(type, realMap, bos, "utf-8", true);
			bos.flush();
		} finally {
			bos.close();
		}

		// On Linux ARM, sync pushes data still held in OS buffers out to storage after the file is
		// closed.
		if (OSUtil.IS_LINUX_ARM) 
		{
			System.out.println("Running sync...");
			OSUtil.runOSCommandX("sync");
		}
	}
	
	/**
	 * A dotted key walks nested maps, so "a.b" replaces entry "b" of the map stored at "a". A
	 * leading dot (ind 0) is treated as part of a plain key. The call returns false when a step is
	 * not a Map.
	 */
	public static boolean replaceValue(Map xmap, String key, Object value) {
		int ind = key.indexOf(".");
		if (ind > 0) {
			String prop = key.substring(0, ind);
			String prop2 = key.substring(ind + 1);
			Object container = xmap.get(prop);
			if (container instanceof Map) {
				return replaceValue((Map)container, prop2, value);
			} else
				return false;
		} else {
			// Only an existing key is replaced, and only with a compatible value. A String slot
			// takes any non-Map, non-Collection value via toString(). A Map slot takes only a Map,
			// and a List slot takes only a List.
			if (xmap.containsKey(key)) {
				Object original = xmap.get(key);
				if (original instanceof String) {
					if ((value instanceof Map) || (value instanceof Collection))
						return false;
					else {
						xmap.put(key, value.toString());
						return true;
					}
				} else if (original instanceof Map) {
					if (value instanceof Map) {						
						xmap.put(key, (Map)value);
						return true;
					}
				} else if (original instanceof List) {
					if (value instanceof List) {						
						xmap.put(key, (List)value);
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Reads the keys from source map object and add all the keys that don't exists in target object.
	 */
	public static void overrideMissing(Map<String, Object> target, Map<String,Object> source) {
		
		// Keys already present in target win, even when they map to null. Copied entries share the
		// same value objects as source.
		for (String key: source.keySet()) {
			if (!target.containsKey(key)) {
				target.put(key, source.get(key));
			}
		}
		
	}

}
