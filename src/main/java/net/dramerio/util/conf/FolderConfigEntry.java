/*
 * Represents a folder node that builds its subtree from a nested map and writes it back in the
 * same shape. fromMap turns nested maps into child folders and strings into string entries,
 * skipping invisible keys and keys that already have a child. toMap writes the children into a new
 * map stored under the folder's own name. Folders carry no value and report getEnableUpdate as
 * false.
 */
package net.dramerio.util.conf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FolderConfigEntry extends BaseConfigEntry
{
	public FolderConfigEntry()
	{
	}

	FolderConfigEntry(final String name,final List<String> hidden)
	{
		super(name,hidden);
	}

	public boolean isFolder()
	{
		return true;
	}

	public void fromMap(final Map<String,?> m)
	{
		final Iterator<String> it=m.keySet().iterator();
		while(it.hasNext())
		{
			final String mKey=(String)it.next();

			if(invisiblelist.contains(mKey)) continue; // salteo los nodos que figuran invisibles

			final Object mms=m.get(mKey);

			final ConfigEntry ce=getChildWithName(getNewName(mKey));
			if(ce==null)
			{
				Map rr=null;
				// Values that are neither maps nor strings, such as numbers, create no child.
				if(mms instanceof Map)
				{
					rr=(Map)mms;
					// The child shares this folder's invisible list, so hidden keys are skipped at
					// every depth.
					final ConfigEntry child=new FolderConfigEntry(getNewName(mKey),invisiblelist);
					child.fromMap(rr);
					addChild(child);
				}
				else if(mms instanceof String)
				{
					final String str=(String)mms;
					final StringConfigEntry child=new StringConfigEntry(getNewName(mKey),str);
					if(invisiblelist.contains(mKey)) child.setVisible(false);
					child.fromMap(m);
					addChild(child);
				}
			}
		}
	}

	public void toMap(final Map m)
	{
		final Map mm=new HashMap();

		// Child maps nest under folder names, e.g. folder db holding url=x writes {db:{url:x}}
		// into m.
		m.put(getName(),mm);

		final Iterator it=getChildrenList().iterator();
		while(it.hasNext())
		{
			final ConfigEntry ce=(ConfigEntry)it.next();
			ce.toMap(mm);
		}
	}

	public boolean getEnableUpdate()
	{
		return false;
	}

	@Override
	public String toString()
	{
		final StringBuffer sb=new StringBuffer("Folder["+getName()+": ");

		final List<ConfigEntry> childs=getVisibleChildrenList();
		for(ConfigEntry ce:childs)
		{
			sb.append(ce);
		}

		sb.append("]");
		return sb.toString();
	}

	public String getValue()
	{
		return null;
	}

	public void setValue(final String value)
	{
	}
}
