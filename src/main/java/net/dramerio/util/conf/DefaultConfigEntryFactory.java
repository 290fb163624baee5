package net.dramerio.util.conf;

import net.dramerio.util.StringUtil;

public class DefaultConfigEntryFactory implements ConfigEntryFactory
{
	/**
	 * Esta Key viene con todo el path, la muestra solo con la ultima parte.
	 */
	public ConfigEntry createEntry(final String key,final Object jsone)
	{
		// A trailing "/" marks a folder, and only the last path part is kept. For example, "a/b/"
		// becomes folder "b".
		if(key.endsWith("/"))
		{
			String name=key.substring(0,key.length()-1); // removiendo el "/" del nombre del folder

			if(name.indexOf("/")!=-1) name=StringUtil.getLastPart(name,"/");
			return new FolderConfigEntry(name,null);
		}

		if(jsone!=null)
		{
			if(jsone instanceof Number || jsone instanceof Boolean)
			{
				return new StringConfigEntry(key,jsone.toString());
			}
			else if(jsone instanceof String)
			{
				return new StringConfigEntry(key,jsone.toString());
			}
			else
			{
				// Any other non-string value, such as a map or list, is kept as a JSON value.
				return new JsonConfigEntry(key,jsone);
			}
		}
		return null;
	}

}
