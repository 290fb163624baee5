/*
 * Represents a leaf that holds any JSON-compatible object. It is parsed from a string with the
 * stringtree JSONReader and serialized back with JSONWriter for getValue and toMap; toMap leaves
 * out the entry while the value is null.
 */
package net.dramerio.util.conf;

import java.util.Map;

import org.stringtree.json.JSONReader;
import org.stringtree.json.JSONWriter;

public class JsonConfigEntry extends BaseConfigEntry implements ConfigEntrySetter
{
	private Object value;

	public JsonConfigEntry()
	{
	}

	JsonConfigEntry(final String name,final Object value)
	{
		super(name);
		this.value=value;
	}

	public String getValue()
	{
		return new JSONWriter().write(value);
	}

	public void setValue(final String value)
	{
		this.value=new JSONReader().read(value);
	}

	public boolean isFolder()
	{
		return false;
	}

	public void fromMap(final Map m)
	{
		value=new JSONReader().read((String)m.get(getName()));
	}

	public void toMap(final Map m)
	{
		if(value!=null) m.put(getName(),new JSONWriter().write(value));
	}

	@Override
	public String toString()
	{
		return "{"+getName()+":"+value+"} ";
	}

}
