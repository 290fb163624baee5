/*
 * Represents a leaf holding a plain string value, which is read from a map and written back under
 * the entry's short name.
 */
package net.dramerio.util.conf;

import java.util.Map;

public class StringConfigEntry extends BaseConfigEntry implements ConfigEntrySetter
{
	private String value;

	public StringConfigEntry()
	{
	}

	StringConfigEntry(final String name,final String value)
	{
		super(name);
		this.value=value;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(final String value)
	{
		this.value=value;
	}

	public boolean isFolder()
	{
		return false;
	}

	public void fromMap(final Map m)
	{
		value=(String)m.get(getName());
	}

	public void toMap(final Map m)
	{
		// exportIfEmpty is read from a system property when the class loads. When it is true, null
		// is written as an empty string; when it is false, blank values are left out, e.g. "  " is
		// dropped.
		if(exportIfEmpty)
		{
			if(value==null)
				m.put(getName(),"");
			else
			m.put(getName(),value);
		}
		else
		{
			if(value==null||value.trim().equals("")) return;
			m.put(getName(),value);
		}
	}

	@Override
	public String toString()
	{
		return "{"+getName()+":"+value+"} "+getDefinition();
	}
}
