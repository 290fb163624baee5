/*
 * Represents one user's editable configuration backed by a file. onInit picks the file, falling
 * back to file2 when the first path is a directory or exists read-only. load builds a tree rooted
 * at a FolderConfigEntry named Configuration by merging alias maps from the class factory with
 * values parsed from that file; the file's values win. save turns the tree back into a map, takes
 * the Configuration subtree, tags it with load-order values and writes it as aliases. save and
 * getConfigEntry both use the tree that load creates, so load must run first.
 */
package net.dramerio.util.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.FileUtil;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.NotifyReload;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;
import net.dramerio.util.xmap.XMapDumpException;
import net.dramerio.util.xmap.XMapManager;
import net.dramerio.util.xmap.XMapParser;

/**
 * This is the default UserConfigEntry implementation.
 *
 */
public class DefaultUserConfigEntry extends InitializableBase implements UserConfigEntry,NotifyReload
{
	public static ClassLog log=ClassLogFactory.getLog("[CONF]");

	private String user;

	private List<String> aliases;

	private File confFile;

	private List<String> hidden;
	private FolderConfigEntry configEntry;

	public void onInit()
	{
		super.onInit();
		final ConfigurationHelper ch=getConfigurationHelper();
		this.user=StringUtil.replaceSystemProperties(ch.getString("user"));

		// (1) verificando archivo de configuracion principal
		String fileName=StringUtil.replaceSystemProperties(parseFileName(ch.getString("file")));
		confFile=new File(fileName);

		// (2) verificando archivo de configuracion secundario
		if(confFile.isDirectory()||confFile.exists()&&!confFile.canWrite())
		{
			// The fallback is used even when it fails the same checks; step (3) only warns, and
			// the chosen file is kept either way.
			fileName=StringUtil.replaceSystemProperties(parseFileName(ch.getString("file2")));
			confFile=new File(fileName);
		}

		// (3) verificamos validez
		if(confFile.isDirectory())
		{
			log.warn("conf file: "+fileName+" is a directory.");
			log.warn("user configuration won't be saved.");
		}
		else if(confFile.exists()&&!confFile.canWrite())
		{
			log.warn("conf file: "+fileName+" cannot be written.");
			log.warn("user configuration won't be saved.");
		}

		aliases=StringUtil.toList(ch.getString("aliases"),",");
		// These keys become the root folder's invisible list, so fromMap skips them at every
		// depth.
		hidden=StringUtil.toList(ch.getString("hiddenProps"),",");
	}

	public File getConfigFile()
	{
		return confFile;
	}

	public String getUser()
	{
		return user;
	}

	private String parseFileName(final String fileName)
	{
		return fileName;
	}

	public void onNotifyReload()
	{
		super.onNotifyReload();
		onInit();
	}

	public synchronized void load()
	{
		// Merged source map: each alias name maps to that alias's instance map, and the file's
		// contents are overlaid on it afterwards.
		final Map m=new HashMap();

		// (1) creamos el nodo raiz de ConfigEdit
		this.configEntry=new FolderConfigEntry("Configuration",hidden);

		// (2) obtengo los mapas de los aliases
		for(String alias:aliases)
		{
			final Map m2=ClassFactoryManager.getGlobal().getInstanceMap(alias);
			if(m2==null)
			{
				// An alias without a map is skipped, so it appears only if the file supplies it.
				log.warn("User config["+user+"] aliases: "+alias+" not found.");
				log.warn("Check aliases configuration.");
				continue;
			}
			m.put(alias,m2);
		}

		// (3) Y del archivo de configuracion ahora joineamos objetos (sustituyen)
		if(confFile!=null&&confFile.exists())
		{
			InputStream is=null;
			Map m3=null;
			// A read or parse failure is logged, leaving m3 null. Only the alias values are
			// then used.
			try
			{
				is=new FileInputStream(confFile);
				m3=XMapManager.getDefaultParser().loadFromInputStream(is,true);
			}
			catch(Exception ex)
			{
				log.error("load() error reading user config file: "+confFile,ex);
			}
			finally
			{
				if(is!=null) try
				{
					is.close();
				}
				catch(Exception ex)
				{
					log.error("",ex);
				}
			}

			if(m3!=null)
			{
				try
				{
					joinHash(m,m3);
				}
				catch(Exception ex)
				{
					// A failure part-way through leaves m partly merged, and step (4) still loads
					// it into the tree.
					log.error("load() error joining hashes: "+m+System.getProperty("line.separator")+m3,ex);
				}
			}
		}

		// (4) traslado el Map final a la estructura ConfigEntry
		configEntry.fromMap(m);
	}

	private void joinHash(final Map org,final Map append)
	{
		final Iterator it=append.keySet().iterator();
		while(it.hasNext())
		{
			final String key=(String)it.next();
			final Object data=append.get(key);
			// Nested maps merge key by key; any other value, or a map meeting a non-map, replaces
			// the original. E.g. {a:{x:1,y:2}} merged with {a:{y:3},b:4} gives {a:{x:1,y:3},b:4}.
			if(data instanceof Map&&org.get(key) instanceof Map)
				joinHash((Map)org.get(key),(Map)data);
			else
			org.put(key,data);
		}
	}

	public void save()
	{
		// Saving is skipped with a warning when no file is set or
		// UserConfigManager.createDirectoryToFile reports failure.
		if(confFile==null||!UserConfigManager.createDirectoryToFile(confFile))
		{
			log.warn("Unable to write to file: "+confFile);
			log.warn("User configuration won't be saved.");
			return;
		}

		Map retval=new HashMap();
		// The root folder puts its children's map under its own name, which load sets to the value
		// of ROOT_NODE_NAME; the next step unwraps it.
		configEntry.toMap(retval);

		final XMapParser parser=XMapManager.getDefaultParser();
		try
		{
			retval=(Map)retval.get(UserConfigEntry.ROOT_NODE_NAME);

			// Added after unwrapping, so these two keys sit at the top level of the written map,
			// next to the alias names.
			retval.put("load-order-scope","default");
			retval.put("load-order","10000");

			final String rr=parser.mapToString("aliases",retval,true);

			FileUtil.stringToFile(confFile,rr);
		}
		catch(XMapDumpException e1)
		{
			// Only dump errors are caught here, and they are printed, not logged; the file is then
			// not written.
			e1.printStackTrace();
		}
	}

	public ConfigEntry getConfigEntry()
	{
		return configEntry;
	}
}
