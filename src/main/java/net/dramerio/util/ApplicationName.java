/*
 * Keeps the application name, version, deploy directory and base directory per thread, in one
 * holder stored in a ThreadLocal. A setter creates the holder for the calling thread on first use
 * and prints a warning to standard output when it replaces a value that is already set. A getter
 * returns null when its thread has never set anything. Values set on one thread are not seen by
 * another, and shutdown discards the current thread's holder so the thread starts empty again.
 */
package net.dramerio.util;

public class ApplicationName
{
   private final static ThreadLocal<ApplicationDataHolder> holders = new ThreadLocal<ApplicationDataHolder>();
   private final static ThreadLocal<String> deployDir = new ThreadLocal<String>();

   public static void setApplicationName(String name) {
      // The warning fires only when a non-null value is replaced, so a first set, or a set after
      // storing null, stays silent.
      ApplicationDataHolder s = holders.get();
      if (s!=null && s.name!=null) {
         System.out.println("[ApplicationName] WARNING: ALREADY SET APPNAME " + s + " OVERRIDING..");
      }
      // The holder is created lazily, so a thread that only reads never allocates one.
      if (s == null) {
         s = new ApplicationDataHolder();
         holders.set(s);
      }
      s.name = name;
   }

   public static String getApplicationName() {
      ApplicationDataHolder s = holders.get();
      if (s != null)
         return s.name;
      return null;
   }

   public static void setApplicationVersion(String version) {
      ApplicationDataHolder s = holders.get();
      if (s!=null && s.version!=null) {
         System.out.println("[ApplicationName] WARNING: ALREADY SET APP VERSION " + s + " OVERRIDING..");
      }
      if (s == null) {
         s = new ApplicationDataHolder();
         holders.set(s);
      }
      s.version = version;
   }

   public static String getApplicationVersion() {
      ApplicationDataHolder s = holders.get();
      if (s != null)
         return s.version;
      return null;
   }
   
   public static void setAppDeployDir(String name) {
      ApplicationDataHolder s = holders.get();
      if (s!=null && s.deployDir!=null) {
         System.out.println("[ApplicationName] WARNING: ALREADY SET DEPLOYDIR " + s + " OVERRIDING..");
      }
      if (s == null) {
         s = new ApplicationDataHolder();
         holders.set(s);
      }
      s.deployDir = name;
   }

   public static String getAppDeployDir() {
      ApplicationDataHolder s = holders.get();
      if (s != null)
         return s.deployDir;
      return null;
   }
   
   public static void setAppBaseDir(String baseDir) {
      ApplicationDataHolder s = holders.get();
      if (s!=null && s.baseDir!=null) {
         System.out.println("[ApplicationName] WARNING: ALREADY SET APP BASEDIR " + s + " OVERRIDING..");
      }
      if (s == null) {
         s = new ApplicationDataHolder();
         holders.set(s);
      }
      s.baseDir = baseDir;
   }

   public static String getAppBaseDir() {
      ApplicationDataHolder s = holders.get();
      if (s != null)
         return s.baseDir;
      return null;
   }

   /**
    * Clears both thread-locals for the calling thread only; other threads keep their holders.
    */
   public static void shutdown() {
      holders.remove();
      holders.set(null);
      deployDir.remove();
      deployDir.set(null);
   }

   /**
    * Plain mutable record of the four values. Fields start as null, and null means not set.
    */
   private static class ApplicationDataHolder {
      public String name;
      public String version;
      public String deployDir;
      public String baseDir;
   }
}
