/*
 * Offers the same name, version, deploy directory and base directory accessors as ApplicationName,
 * but backed by one holder shared by every thread that uses this class. Setters print a warning to
 * standard output when they overwrite a non-null value and then store the new one. Getters return
 * null for values never set.
 */
package net.dramerio.util;

public class ApplicationNameStatic
{
   /**
    * Created once at class load and never replaced, so values persist until they are overwritten.
    */
   private final static ApplicationDataHolder holder = new ApplicationDataHolder();

   public static void setApplicationName(String name) {
      // Storing null is allowed, and a later set after a null gives no warning.
      if (holder.name!=null) {
         System.out.println("[ApplicationName] WARNING: ALREADY SET APPNAME " + holder + " OVERRIDING..");
      }
      holder.name = name;
   }

   public static String getApplicationName() {
      if (holder != null)
         return holder.name;
      return null;
   }

   public static void setApplicationVersion(String version) {
      if (holder.version!=null) {
         System.out.println("[ApplicationName] WARNING: ALREADY SET APP VERSION " + holder + " OVERRIDING..");
      }
      holder.version = version;
   }

   public static String getApplicationVersion() {
      if (holder != null)
         return holder.version;
      return null;
   }
   
   public static void setAppDeployDir(String name) {
      if (holder.deployDir!=null) {
         System.out.println("[ApplicationName] WARNING: ALREADY SET DEPLOYDIR " + holder + " OVERRIDING..");
      }
      holder.deployDir = name;
   }

   public static String getAppDeployDir() {
      if (holder != null)
         return holder.deployDir;
      return null;
   }
   
   public static void setAppBaseDir(String baseDir) {
      if (holder.baseDir!=null) {
         System.out.println("[ApplicationName] WARNING: ALREADY SET APP BASEDIR " + holder + " OVERRIDING..");
      }
      holder.baseDir = baseDir;
   }

   public static String getAppBaseDir() {
      if (holder != null)
         return holder.baseDir;
      return null;
   }

   private static class ApplicationDataHolder {
      public String name;
      public String version;
      public String deployDir;
      public String baseDir;
   }
}
