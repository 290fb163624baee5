/*
 * Gathers XML definition files for a list of relative paths and hands their data to a subclass in
 * a fixed phase order. For each path it reads every classpath resource with that name, then
 * same-named files under the deploy directory and the application deploy directory, and repeats
 * this for the application-prefixed name. Each parsed map goes through obtainData; each non-empty
 * result is filed under its load-order-scope with a numeric load-order. After everything is read,
 * each scope list is sorted and the scopes go to processData in LOS_TYPES order.
 */
package net.dramerio.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.xmap.XMapManager;
import net.dramerio.util.xmap.XMapParseException;

public abstract class ClasspathXmlImporter
{
   private static final String LOS_STARTUP = "startup";
	private static final String LOS_PHASE1 = "phase1";
	private static final String LOS_PHASE2 = "phase2";
	private static final String LOS_PHASE3 = "phase3";
	private static final String LOS_PHASE4 = "phase4";
	private static final String LOS_DEFAULT = "default";
	private static final String LOS_POST_DEFAULT = "post-default";
	/**
	 * Array order is the processing order: all startup files run before any phase1 file, and so on
	 * through post-default.
	 */
	private static final String[] LOS_TYPES = { LOS_STARTUP, LOS_PHASE1, LOS_PHASE2, LOS_PHASE3, LOS_PHASE4, LOS_DEFAULT, LOS_POST_DEFAULT };

	private static boolean log = (System.getProperty("systemlog","").equals("X"));

	static 
	{
		if(log)System.out.println(System.currentTimeMillis()+". ClasspathXmlImporter. KEONNDEPLOY: "+System.getProperty("KEONNDEPLOY"));
	}
   /**
    * The abstract methods run during superclass construction, so subclass field initializers have
    * not run yet when obtainData and processData are called.
    */
   public ClasspathXmlImporter(String pathbase, List paths)
   {
      process(pathbase,paths);
   }
   
   /**
    * Returns the file for pathbase + appname + "-" + path under the deploy directory without
    * checking that it exists; null when there is no application name or no KEONNDEPLOY property.
    */
   public static File getDeployFileWithName(String pathbase, String path)
	{
		String appname = ApplicationName.getApplicationName();
		if(appname != null)
		{
			return getDeployFileWithName(pathbase+appname+"-"+path);
		}
		return null;
	}

	private static File getDeployFileWithName(String resourceName)
	{
		File deployDir = getDeployDirectory();
		if(deployDir != null)
		{
			return new File(deployDir,resourceName);
		}
		return null;
	}
	
	public static File getDeployDirectory(){
		String deployPath = System.getProperty("KEONNDEPLOY");
		if(deployPath != null)
		{
			return new File(deployPath);
		}
		return null;
	}

   private void process(String pathbase, List paths)
   {
      // A LinkedHashMap keeps the scope keys in LOS_TYPES order, and pre-filling all of them means
      // a known scope name always finds a list.
      Map<String,List<LoadOrderAliases>> resourceAliases = new LinkedHashMap<String,List<LoadOrderAliases>>();
		for (int i = 0; i < LOS_TYPES.length; i++)
		{
			List<LoadOrderAliases> l = new ArrayList<LoadOrderAliases>();
			resourceAliases.put(LOS_TYPES[i],l);
		}
		Iterator pathIt = paths.iterator();
		while(pathIt.hasNext())
		{
			String path = (String) pathIt.next();
			loadResourceAliasesMap(pathbase+path,resourceAliases);
		}
		// Generic names are loaded before application-prefixed ones, so within one scope and
		// load-order the generic data is handed over first.
		String appname = ApplicationName.getApplicationName();
		if(appname != null)
		{
			Iterator appPathIt = paths.iterator();
			while(appPathIt.hasNext())
			{
				String path = (String) appPathIt.next();
				loadResourceAliasesMap(pathbase+appname+"-"+path,resourceAliases);
			}
			String deployDir = ApplicationName.getAppDeployDir();
			if(deployDir != null)
			{
				appPathIt = paths.iterator();
				while(appPathIt.hasNext())
				{
					String path = (String) appPathIt.next();
					loadResourceAliasesMap(deployDir+"/"+pathbase+appname+"-"+path,resourceAliases);
				}
			}
		}
		// Collections.sort is stable, so files with equal load-order keep discovery order. E.g. A
		// (default, 0), B (phase1, 10) and C (phase1, -1) are processed as C, B, A.
		Iterator<List<LoadOrderAliases>> it = resourceAliases.values().iterator();
		while(it.hasNext())
			Collections.sort(it.next());
			
		for (int i = 0; i < LOS_TYPES.length; i++)
		{
			addResourceAliasesMapForScope(LOS_TYPES[i],resourceAliases);
		}
   }
	
   
   private void addResourceAliasesMapForScope(String scope,Map<String,List<LoadOrderAliases>> resourceAliases)
	{
		List<LoadOrderAliases> l = resourceAliases.get(scope);
		if((l!=null)&&(!l.isEmpty()))
		{
			Iterator<LoadOrderAliases> it = l.iterator();
			while(it.hasNext())
			{
				LoadOrderAliases loa = it.next();
				Map al = loa.getAliasMap();
				if((al != null)&&(!al.isEmpty()))
				{
					String fname = loa.getFileName();
					if(log)System.out.println(System.currentTimeMillis()+". ClasspathXmlImporter. Loading aliases load-order-scope("+scope+") load-order("+loa.getLoadOrder()+") file("+fname+")");
					processData(al);
				}
			}
		}
	}
	
	/**
	 * Each match is read from three places in this order: every classpath resource with the name,
	 * then the file under KEONNDEPLOY, then the file under the application deploy directory.
	 */
	private void loadResourceAliasesMap(String resourceName,Map<String,List<LoadOrderAliases>> resourceAliases)
	{
	 Enumeration<URL> resources = null;
      InputStream is = null;
		try
		{
			// getResources can return several URLs when jars or directories on the classpath share
			// the name; each one becomes its own entry.
			resources = getClass().getClassLoader().getResources(resourceName);
			while(resources.hasMoreElements())
         {
            URL url = resources.nextElement();
            String fname = url.toString();
            try
            {
               is = new BufferedInputStream(url.openStream());
               if(log)System.out.println(System.currentTimeMillis()+". ClasspathXmlImporter. Loading classloader resource config from: "+fname);
               loadFromInputStream(is,fname,resourceAliases);
            }
            catch(IOException ioex)
            {
				   System.out.println(System.currentTimeMillis()+". ClasspathXmlImporter. IOException getting stream from: "+fname);
				   ioex.printStackTrace();
  			   }
         }
      }
      catch(IOException ioex)
      {
			System.out.println("IOException getting resources from name: "+resourceName);
         ioex.printStackTrace();
      }
      
      // Kept outside the try so the application deploy step can compare against it.
      File deployFileWithName = null;
      
      try
		{
			deployFileWithName = getDeployFileWithName(resourceName);
			if(deployFileWithName!= null && deployFileWithName.exists())
			{
			   is = new FileInputStream(deployFileWithName);
			   if(log)System.out.println(System.currentTimeMillis()+". ClasspathXmlImporter. Loading deploy directory config from file: "+deployFileWithName.getAbsolutePath());
			   loadFromInputStream(is,deployFileWithName.getAbsolutePath(),resourceAliases);
			}
      }
      catch(IOException exx)
      {
			System.out.println(System.currentTimeMillis()+". ClasspathXmlImporter. IOException getting resources from local: "+resourceName);
         exx.printStackTrace();
      }
      
      String appDeploy = ApplicationName.getAppDeployDir();
   	if(!ObjectHelper.isVoid(appDeploy)){
   		 try
   			{
   				File file = new File(appDeploy,resourceName);
   				// skip the application deploy file when it is the same file already loaded from the deploy directory
   				if(file!= null && ( deployFileWithName == null || !deployFileWithName.getCanonicalPath().equals(file.getCanonicalPath()) ) && file.exists())
   				{
   				   is = new FileInputStream(file);
   				   if(log)System.out.println(System.currentTimeMillis()+". ClasspathXmlImporter. Loading application deploy config from file: "+file.getAbsolutePath());
   				   loadFromInputStream(is,file.getAbsolutePath(),resourceAliases);
   				}
   	      }catch(IOException exx){
      			System.out.println(System.currentTimeMillis()+". ClasspathXmlImporter. IOException getting resources from local: "+resourceName);
               exx.printStackTrace();
            }
   	}
      
   }

	/**
	 * Only data that obtainData returns non-empty is stored; files that fail to parse give a null
	 * map and are dropped.
	 */
	private void loadFromInputStream(InputStream is, String fname,Map<String,List<LoadOrderAliases>> resourceAliases)
	{
		Map m = loadMapFromInputStream(is,fname);
		if(m != null)
		{
			Map al = obtainData(m);
			if((al != null)&&(!al.isEmpty()))
			{
				String loadOrderScope = (String) m.get("load-order-scope");
				List<LoadOrderAliases> scopeList = resourceAliases.get(loadOrderScope);
				// A missing or unknown load-order-scope falls back to "default".
				if(scopeList == null)
				{
					loadOrderScope = LOS_DEFAULT;
					scopeList = resourceAliases.get(loadOrderScope);
				}
				String str = (String) m.get("load-order");
				int loadOrder = 0;
				if(str != null)
				{
					try
					{
						loadOrder = Integer.parseInt(str);
					}
					catch(NumberFormatException nfex)
					{
						// An unparsable load-order is reported and left at 0, the same as when it
						// is absent.
						System.out.println(System.currentTimeMillis()+". ClasspathXmlImporter. Exception parsing load-order on aliases file: "+str);
					}
				}
				LoadOrderAliases loa = new LoadOrderAliases(fname,al,loadOrder);
				scopeList.add(loa);
			}
		}
	}
	
	/**
	 * Returns null on an IOException or parse error; the stream is always closed, either right
	 * after parsing or in finally.
	 */
	private Map loadMapFromInputStream(InputStream is, String fname)
	{
		Map m = null;
		if(is != null)
		{
			try
			{
				m = XMapManager.getDefaultParser().loadFromInputStream(is,true);
				is.close();
				is = null;
			}
			catch(IOException ioex)
			{
				System.out.println(System.currentTimeMillis()+". ClasspathXmlImporter. IOException loading aliases file from name: "+fname);
				ioex.printStackTrace();
			}
			catch(XMapParseException xmlex)
			{
				System.out.println(System.currentTimeMillis()+". ClasspathXmlImporter. XMapParseException loading aliases file from name: "+fname);
				xmlex.printStackTrace();
			}
			catch(RuntimeException xmlex)
			{
				System.out.println(System.currentTimeMillis()+". ClasspathXmlImporter. RuntimeException loading aliases file from name: "+fname);
				xmlex.printStackTrace();
				throw xmlex;
			}
			finally
			{
				if(is != null)
					try { is.close(); } catch(IOException ex2) {}
			}
		}
		return m;
	}

	
	/**
	 * Extracts the part of a parsed file to keep; returning null or an empty map skips the file.
	 */
	protected abstract Map obtainData(Map map);
	/**
	 * Receives each stored map once, in scope order and then ascending load-order.
	 */
	protected abstract void processData(Map data);
	
	/**
	 * Pairs a file's data with its source name and load-order so that scope lists can be sorted.
	 */
	private class LoadOrderAliases implements Comparable<LoadOrderAliases>
	{
		private String fname;
		private Map m;
		private int loadOrder;

		LoadOrderAliases(String fname, Map m, int loadOrder)
		{
			this.fname = fname;
			this.m = m;
			this.loadOrder = loadOrder;
		}

		/**
		 * Orders ascending by load-order, so lower numbers are processed first; ties compare
		 * equal.
		 */
		@Override
		public int compareTo(LoadOrderAliases other)
		{
			if(loadOrder < other.loadOrder)
				return -1;
			if(loadOrder > other.loadOrder)
				return 1;
			return 0;
		}

		public Map getAliasMap()
		{
			return m;
		}
		
		public String getFileName()
		{
			return fname;
		}
		
		public int getLoadOrder()
		{
			return loadOrder;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("[LoadOrderAliases - Name: ").append(getFileName());
			sb.append(" LoadOrder: ").append(loadOrder);
			sb.append(" Map: ").append(m).append("]");
			return sb.toString();
		}
	}
}
