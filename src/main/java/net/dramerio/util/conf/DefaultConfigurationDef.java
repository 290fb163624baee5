/*
 * Builds a definition from its configuration properties in onInit, and rebuilds it on reload by
 * running onInit again. The key comes from key, or from relativeKey when key is absent, and in
 * that case the definition is marked non-absolute. Labels, example and bounds are kept as raw
 * strings. The type is resolved by class name, and the allowed values are split on commas.
 */
package net.dramerio.util.conf;

import java.util.List;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.NotifyReload;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class DefaultConfigurationDef extends InitializableBase implements ConfigurationDef,NotifyReload
{
	public static ClassLog log=ClassLogFactory.getLog("net.dramerio.util.conf");

	private String key;
	private boolean isAbsolute=true; // set to false at onInit() when only a relativeKey is configured
	private String nameLD,descriptionLD;
	private String example,min,max;

	private Class<?> type;
	private String unitLD;
	private List<String> values;

	public void onInit()
	{
		final ConfigurationHelper ch=getConfigurationHelper();
		this.key=ch.getString("key");
		// Reset on every init, so a reload that now supplies key restores absolute mode.
		isAbsolute=true;
		if(key==null)
		{
			this.key=ch.getString("relativeKey");
			// If both properties are missing, key stays null and the definition counts as
			// non-absolute.
			isAbsolute=false;
		}

		this.nameLD=ch.getString("name");
		this.descriptionLD=ch.getString("desc");
		this.unitLD=ch.getString("unit");

		this.example=ch.getString("example");

		this.min=ch.getString("min");
		this.max=ch.getString("max");

		final String typeName=ch.getString("type");
		if(typeName==null)
		{
			log.warn("ConfigurationDef null type. Please configure property type.");
		}
		else
		{
			try
			{
				// When the class name is unknown, only a warning is logged, and type keeps its
				// previous value, which is null on the first init.
				type=Class.forName(typeName);
			}
			catch(ClassNotFoundException e)
			{
				log.warn("ConfigurationDef. Unable to create class for type: "+typeName);
			}
		}

		final String valuesStr=ch.getString("values");
		// Only a non-void string replaces values, so a reload without the property keeps the
		// earlier list.
		if(!ObjectHelper.isVoid(valuesStr)) values=StringUtil.toList(valuesStr,",");
	}

	@Override
	public void onNotifyReload()
	{
		super.onNotifyReload();
		onInit();
	}

	public void setKey(final String key)
	{
		this.key=key;
	}

	public String getKey()
	{
		return key;
	}

	public void setNameLD(final String nameLD)
	{
		this.nameLD=nameLD;
	}

	public String getNameLD()
	{
		return nameLD;
	}

	public void setDescriptionLD(final String descriptionLD)
	{
		this.descriptionLD=descriptionLD;
	}

	public String getDescriptionLD()
	{
		return descriptionLD;
	}

	public void setExample(final String example)
	{
		this.example=example;
	}

	public String getExample()
	{
		return example;
	}

	public void setMin(final String min)
	{
		this.min=min;
	}

	public String getMin()
	{
		return min;
	}

	public void setMax(final String max)
	{
		this.max=max;
	}

	public String getMax()
	{
		return max;
	}

	public void setType(final Class<?> type)
	{
		this.type=type;
	}

	public Class<?> getType()
	{
		return type;
	}

	public void setUnitLD(final String unitLD)
	{
		this.unitLD=unitLD;
	}

	public String getUnitLD()
	{
		return unitLD;
	}

	public void setValues(final List<String> values)
	{
		this.values=values;
	}

	public List<String> getValues()
	{
		return values;
	}

	public boolean isAbsoluteKey()
	{
		return isAbsolute;
	}
	
	@Override
	public String toString()
	{
		// Shows only the key in brackets, e.g. [db.url].
		return "["+key+"]";
	}
}
