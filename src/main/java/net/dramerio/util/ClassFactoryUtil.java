/*
 * Static helpers over the global factory from ClassFactoryManager: building objects from
 * definition maps with fallbacks, following alias chains to a final class name, and finding
 * running instances by name or Class, retrying with the resolved class name when the direct lookup
 * finds nothing.
 */
package net.dramerio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class ClassFactoryUtil
{
	static final ClassLog log =  ClassLogFactory.getLog("net.dramerio.util");

	
	
	public static Object getObject(String classname)
	{
		return ClassFactoryManager.getGlobal().getInstance(classname);
	}

	public static Object getObject(ClassFactory cf, Map m)
	{
		return getObject(cf,m,false);
	}

	/**
	 * Tries in turn: the whole map if it has a "class" key; then, for a single-entry map, its key
	 * as a class name with the map as arguments; then its only value, if that value is a map with
	 * "class", recursively.
	 */
	public static Object getObject(ClassFactory cf, Map m,boolean removeWrapperEntry)
	{
		Object obj = null;
		List<Exception> ex = new ArrayList<Exception>();
		try
		{
			if(m.containsKey("class"))
			{
				obj = cf.getInstance(m);
			}
		}
		catch(Exception e)
		{
			ex.add(e);
		}
   	if((obj == null) && (m.size() == 1))
		{
			String classname = (String) MapUtil.getTheOnlyKey(m);
			try
			{
				if(cf.isValidClass(classname))
					obj = cf.getInstance(classname,m);
			}
			catch(Exception e)
			{
				ex.add(e);
			}
			if(obj == null)
			{
				Object o = MapUtil.getTheOnlyOne(m);
				if((o instanceof Map)&&(((Map)o).containsKey("class")))
				{
					// Returning here discards the exceptions collected so far without printing or
					// rethrowing them.
					return ClassFactoryUtil.getObject(cf,(Map)o,true);
				}
			}
		}
		if((obj == null) && (ex.size() > 0))
			ExceptionUtil.printException(ex,System.out);
		
		// Checked exceptions are only printed, and only when no object was built; the first
		// RuntimeException collected is rethrown whether or not obj is set.
		for (Exception e : ex) {
			if(e instanceof RuntimeException)
				throw (RuntimeException)e;
		}
		
		return obj;
	}

	public static String getJavaClassnameAlias(String javaclassname)
	{
		String s = ClassFactoryManager.getGlobal().getJavaClassnameAlias(javaclassname);
		return (s != null ? s : javaclassname);
	}

	public static String getJavaClassnameAlias(Object obj)
	{
		return getJavaClassnameAlias(obj.getClass().getName());
	}

	public static Collection<String> getRunningInstanceIds()
	{
		return ClassFactoryManager.getGlobal().getRunningInstanceIds();
	}
	
	public static Object getRunningInstance(String classname)
	{
		Collection<Object> set = ClassFactoryManager.getGlobal().getRunningInstances(classname);
		// A null or empty result triggers a retry with the class name resolved through the alias
		// chain.
		if((set == null)||(set.size() == 0))
		{
			classname = getClassname(classname);
			if(classname!=null)
				set = ClassFactoryManager.getGlobal().getRunningInstances(classname);
			if((set == null)||(set.size() == 0))
				return null;
		}
		// With several matches only a warning is logged, and the first in the collection's
		// iteration order is returned.
		if(set.size() > 1)
		{
			log.warn("getRunningInstance() more than one running object for class: "+classname);
			for (Object val : set) {
				log.info("getRunningInstance() object: "+val.getClass().getName());
			}
		}
		return set.iterator().next();
	}

	/**
	 * Follows aliases until a name has no non-empty instance map, e.g. "db" maps to class "pool",
	 * "pool" maps to class "x.Pool", and "x.Pool" has no map, so the result is "x.Pool".
	 */
	public static String getClassname(String aliasesname)
	{
		Map m = ClassFactoryManager.getGlobal().getInstanceMap(aliasesname);
		if(m == null) return null;
		String classname = (String)m.get("class");
		if(classname !=null)
		{
			m = ClassFactoryManager.getGlobal().getInstanceMap(classname);
			if(m!=null&&m.size()>0)
				return getClassname(classname);
		}
		
		return classname;
	}

	public static <T> T getRunningInstance(Class<T> clazz)
	{
		Object obj = getRunningInstance(clazz.getName());
		if(obj == null)
			return null;
		return (T)obj;
	}

	public static Collection<Object> getRunningInstances(String classname)
	{
		return ClassFactoryManager.getGlobal().getRunningInstances(classname);
	}

	public static <T> Collection<T> getRunningInstances(Class<T> clazz)
	{
		Collection<Object> set = ClassFactoryManager.getGlobal().getRunningInstances(clazz.getName());
		// Unlike the single-instance lookup, this falls back only on null, so an empty collection
		// is returned as is.
		if(set == null) {
			String classname = getClassname(clazz.getName());
			if(classname!=null)
				set = ClassFactoryManager.getGlobal().getRunningInstances(classname);
			if(set == null)
				return Collections.emptySet();
		}
		// Each element goes through an unchecked cast, so a wrong element type surfaces only where
		// the caller uses it as T.
		return new TransformCollection<T>(set)
		{
			@Override
			public T transform(Object obj)
			{
				return (T) obj;
			}
		};
	}

	public static Object getRunningInstanceById(String uniqueId){
		return ClassFactoryManager.getGlobal().getRunningInstanceById(uniqueId);
	}
}
