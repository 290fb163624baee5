/*
 * Declares the object factory contract: creating instances from a class name, a name plus argument
 * map, or a property map; loading definitions from files or maps; finding running instances by
 * class or unique id; mapping Java class names to aliases; and reload notification.
 */
package net.dramerio.util;

import java.util.Collection;
import java.util.Map;

public interface ClassFactory
{
   public static String NAME_TAG = "__name__";

   public static String INSTANCE_UNIQUEID_KEY = "instance.unique-id";

   public Object getInstance(String classname);
   public Object getInstance(String classname, Map args);
   public Object getInstance(Map props);
   public Map getInstanceMap(String classname);
   public boolean isValidClass(String classname);
   public void addClassFactoryFile(String filename);
   public void addClassFactoryMap(Map xmap);
   public Collection<Object> getRunningInstances(String classname);
   public Object getRunningInstanceById(String uniqueId);
   public Collection<String> getRunningInstanceIds();
   public String getJavaClassnameAlias(String javaclassname);

   public void notifyReload();
}
