package net.dramerio.util.conf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;

/**
 * A BaseConfigEntry. Each instance is either external or internal.
 * Internal children are kept before external ones; external children are kept sorted by name.
 *
 */
public abstract class BaseConfigEntry implements ConfigEntry,ConfigEntrySetter
{
	/**
	 * Read once at class load from the system property named after this class, defaulting to "1".
	 * If parsing throws, the flag keeps Java's default of false.
	 */
	protected static boolean exportIfEmpty;

	static
	{
		try
		{
			exportIfEmpty=ObjectHelper.figureOutBoolean(System.getProperty(BaseConfigEntry.class.getName(),"1"),true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public BaseConfigEntry()
	{
	}

	/**
	 * The name is a complete name, with path parts joined by SEPARATOR (see getNewName).
	 */
	BaseConfigEntry(String name)
	{
		this(name,new ArrayList<String>());
	}

	BaseConfigEntry(String name,List<String> invisiblelist)
	{
		this.completeName=name;
		visible=true;
		external=true;

		// A null list keeps the empty default, so contains() calls on invisiblelist never see
		// null.
		if(invisiblelist!=null)
		{
			this.invisiblelist=invisiblelist;
		}
	}

	protected boolean visible;

	private boolean external=false;

	private List<ConfigEntry> children=new ArrayList<ConfigEntry>();

	/**
	 * Keeps the child order: internal entries first, in insertion order, then external entries
	 * sorted by name. An external entry goes before the first external child with a greater name,
	 * so equal names land after existing ones. With no such child, the entry is appended.
	 */
	public void addChild(final ConfigEntry ce)
	{
		// The parent is set before insertion, so the child can resolve parent-based paths and
		// visibility as soon as it is in the list.
		ce.setConfigParent(this);

		int len=children.size();
		for(int i=0;i<len;i++) // internal entries first, then external entries in name order
		{
			if(!ce.getExternal())
			{
				final ConfigEntry cex=children.get(i);
				if(cex.getExternal()) // internal elements go before external ones
				{
					children.add(i,ce);
					return;
				}
			}
			else
			{
				final ConfigEntry cex=children.get(i);
				// Internal children are skipped, so external names are only compared with other
				// external names.
				if(!cex.getExternal()) continue;
				if(ce.getName().compareTo(cex.getName())<0) // compare LEXICOGRAPHICALLY WHILE EXTERNAL
				{
					children.add(i, ce);
					return;
				}
			}
		}

		children.add(ce);
	}

	private ConfigEntry parent;

	public void setConfigParent(final ConfigEntry ce)
	{
		this.parent=ce;
	}

	public ConfigEntry getConfigParent()
	{
		return parent;
	}

	protected String completeName;

	/**
	 * FolderConfigEntry.fromMap stores children under getNewName(key) and reads them back by
	 * getName(). This must return that same key for toMap/fromMap to round-trip.
	 */
	public String getName()
	{
		return StringUtil.getLastPart(completeName,SEPARATOR);
	}

	public void setName(final String name)
	{
		completeName=name;
	}

	public String getDisplayName()
	{
		final ConfigurationDef def=getDefinition();
		if(def!=null)
		{
			return def.getNameLD();
		}
		else
		return getName();
	}

	public String getCompleteName()
	{
		return completeName;
	}

	public boolean isFolder()
	{
		return false;
	}

	public void fromMap(final Map<String,?> m)
	{
	}

	public void toMap(final Map m)
	{
	}

	public ConfigEntry getChild(final String name)
	{
		final Iterator<ConfigEntry> it=children.iterator();
		while(it.hasNext())
		{
			final ConfigEntry ce=it.next();
			// Matches on the short name from getName(), not on the complete name.
			if(name.equals(ce.getName())) return ce;
		}
		return null;
	}

	/**
	 * Returns a copy, so callers can change the list without touching this entry's children.
	 */
	public List<ConfigEntry> getChildrenList()
	{
		final ArrayList lst=new ArrayList<Object>();
		lst.addAll(children);
		return lst;
	}

	protected static final String SEPARATOR="___";

	/**
	 * Retorna la ruta completa hacia la definicion de LD.
	 */
	public String getCompleteLDPath()
	{
		return getCompletePathR("CONFIGEDIT_");
	}

	/**
	 * Retorna la ruta completa hacia la definicion de LD de la ayuda.
	 */
	public String getCompleteLDHelpPath()
	{
		return getCompletePathR("CONFIGEDIT_HELP_");
	}

	private String getCompletePathR(final String r)
	{
		final StringBuffer sb=new StringBuffer();
		getCompletePathReal(sb,this);
		return r+sb.toString();
	}

	/**
	 * Recurses to the root first, so names run root to leaf. For example, entries named A, B, C
	 * give "A_B_C", and "CONFIGEDIT_A_B_C" with the prefix.
	 */
	private void getCompletePathReal(final StringBuffer sb,final ConfigEntry ce)
	{
		if(ce.getConfigParent()!=null) getCompletePathReal(sb,ce.getConfigParent());
		if(sb.length()>0) sb.append('_');
		sb.append(ce.getName());
	}

	public boolean getVisible()
	{
		return visible;
	}

	public void setVisible(final boolean visible)
	{
		this.visible=visible;
	}

	protected ConfigEntry getChildWithName(final String name)
	{
		final Iterator it=children.iterator();
		while(it.hasNext())
		{
			final ConfigEntry ce=(ConfigEntry)it.next();
			if(ce.getName().equals(name)) return ce;
		}

		return null;
	}

	//Devuelve una lista con todos los hijos visibles de este entry
	public List<ConfigEntry> getVisibleChildrenList()
	{
		final List<ConfigEntry> lst=new ArrayList<ConfigEntry>();
		final Iterator it=children.iterator();
		while(it.hasNext())
		{
			final ConfigEntry ce=(ConfigEntry)it.next();
			if(ce.getVisible()) lst.add(ce);
		}

		return lst;
	}

	public boolean getExternal()
	{
		return external;
	}

	public boolean getEnableUpdate()
	{
		return true;
	}

	public void onUpdate()
	{
	}

	/**
	 * The list of invisible keys.
	 */
	protected List<String> invisiblelist=new ArrayList<String>();

	/**
	 * A key is hidden if this entry or any ancestor lists it. The check walks up to the root.
	 */
	public boolean getShouldBeVisible(final String key)
	{
		if(invisiblelist!=null && invisiblelist.contains(key)) return false;

		//revisar el parent
		final ConfigEntry ce=this.getConfigParent();
		if(ce!=null) return ce.getShouldBeVisible(key);

		return true;
	}

	protected String getNewName(final String relative)
	{
		return completeName+SEPARATOR+relative;
	}

	/**
	 * Tries the full name with SEPARATOR turned into '.', for example "a___b___c" becomes "a.b.c".
	 * It then falls back to the short name, so one relative definition serves every entry with
	 * that name.
	 */
	public ConfigurationDef getDefinition()
	{
		final String effectiveKey=StringUtil.replaceString(getCompleteName(),SEPARATOR,".");

		// 1er intento: buscando ruta absoluta completa
		// 2do intento: buscando ruta relativa
		ConfigurationDef def;
		def=ConfigurationConstants.getGlobal().getDefinition(effectiveKey);
		if(def!=null) return def;

		def=ConfigurationConstants.getGlobal().getDefinition(this.getName());// si no encontramos una definicion absoluta buscamos una posible definicion relativa
		return def;
	}
}
