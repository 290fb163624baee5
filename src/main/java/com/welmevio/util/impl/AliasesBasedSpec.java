/*
 * Builds a parameter specification from configuration. onInit reads a name, a target class name
 * and a list of parameter entries, and creates each entry through the global class factory as a
 * Param. It then appends the params of any specs named under "parts". SpecParam holds one
 * parameter; when it names a type definition, it loads that Java class and turns its default and
 * option strings into objects of that class. Both classes convert to and from string maps through
 * toXMap and fromXMap, and the spec nests each param's own map under params/param.
 */
package com.welmevio.util.impl;

import com.welmevio.util.ReflectionUtil;
import com.welmevio.util.Spec;
import com.welmevio.util.alias.TypeDefinition;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;
import net.dramerio.util.xmap.XMapUtil;

public class AliasesBasedSpec extends InitializableBase implements Spec, XMLMarshallable
{
	private final static ClassLog log = ClassLog.getClassLog("[CORE]");
	
	private String classname;
	private String name;
	private boolean useSuperClass;
	/**
	 * Filled in order: configured params first, then each part's params. getParams returns this
	 * same list, so changes made by callers show up here.
	 */
	private List<Param> params = new ArrayList<Param>();

	// Touch the SPEC_PARAM and SPEC aliases in the class factory when the class is loaded
	static
	{
		ClassFactoryUtil.getObject("SPEC_PARAM");
		ClassFactoryUtil.getObject("SPEC");
	}
	@Override
	public void onInit() 
	{
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		classname = ch.getString("classname");
		name = ch.getString("name");
		useSuperClass = ch.getBoolean("useSuperClass", false);
		// With no name configured, the class name doubles as the name, so a spec declared only
		// with classname "X" reports name "X".
		if(ObjectHelper.isVoid(name))
			name = classname;
		// Four container names and four element names are passed, so params may be declared under
		// any of these pairs.
		List<Map>l = ch.getList(new String[] { "params", "xparams", "yparams", "zparams" }, new String[] { "param", "xparam", "yparam", "zparam"});
		
		if(l != null)
		{
			for(Map m : l)
			{
				// Each entry has its own try, so a bad entry is logged and skipped while the
				// remaining entries are still added.
				try
				{
					params.add((Param)ClassFactoryManager.getGlobal().getInstance(m));
				}
				catch(Exception e)
				{
					log.error("Error parsing param: "+e.getMessage(),e);
				}
			}
		}
		// "parts" is a comma-separated list of spec aliases whose params are appended after this
		// spec's own params.
		String tmp = ch.getString("parts");
		if(!ObjectHelper.isVoid(tmp))
		{
			loadParts(StringUtil.toList(tmp,","));
		}
	}
	
	private void loadParts(List<String> parts) 
	{
		// One try covers the whole loop, so the first part that fails to load or cast stops the
		// rest, while params already copied are kept. With parts "A,B" and A failing, none of B's
		// params are added.
		try 
		{
			for(String part:parts)
			{
				// Each part is resolved by alias through the global factory and must be a Spec.
				// Its Param objects are added to this list by reference, not cloned.
				Spec spec = (Spec)ClassFactoryManager.getGlobal().getInstance(part);
				params.addAll(spec.getParams());
			}
			
		} 
		catch (Exception e) 
		{
			log.error("Error loading parts", e);
		}
	}
	public boolean useSuperClass()
	{
		return useSuperClass;
	}
	public String getName()
	{
		return name;
	}

	public String getClassname()
	{
		return classname;
	}

	public List<Param> getParams() 
	{
		return params;
	}

	/**
	 * A single parameter. Its display attributes come straight from configuration, while default
	 * and options become typed objects only when "typedef" names a TypeDefinition alias.
	 */
	public static class SpecParam extends InitializableBase implements Param,ParamSetter
	{
		private String name;
		private int width;
		private String type;
		private String classname;
		private String hide;
		private String htmlClassName;
		private String onClickFunction;
		/**
		 * Typed default built from the "default" string. It stays null when there is no typedef or
		 * no default.
		 */
		private Object def;
		private Object value;
		private List<Object> options;
		/**
		 * Flattened copy of this param's settings, filled only when the typedef resolves. Width is
		 * included only when it is positive.
		 */
		private Map<String, Object> export = new HashMap<String, Object>();
		private String label;
		private String profile;
		private String hint;
		private String placeholder;
		private String description;

		@Override
		public void onInit()
		{
			super.onInit();
			ConfigurationHelper ch = getConfigurationHelper();
			name = ch.getString("name");
			width = ch.getInt("width",0);
			label = ch.getString("label");
			htmlClassName = ch.getString("htmlClassName");
			onClickFunction = ch.getString("onClickFunction");
			hide = ch.getString("hide");
			profile = ch.getString("profile");
			if(ObjectHelper.isVoid(label))
				label = name;
			type = ch.getString("type");
			
			
			// The configured value stays a raw String here; only fromXMap converts value into the
			// typedef's class.
			value = ch.getString("value");

			classname = ch.getString("typedef");

			String defaultValue = ch.getString("default");
			String s= ch.getString("options","");
			List<String> l = StringUtil.toList(s,",");
			String op = ""; 
			// Without a typedef, def and options stay null and export stays empty.
			if(!ObjectHelper.isVoid(classname))
			{
				try 
				{
					TypeDefinition typdef = (TypeDefinition)ClassFactoryManager.getGlobal().getInstance(classname);
					// Loading the Java class first makes a missing class fail before any field is
					// set. The catch then logs the error and leaves def, options and export unset.
					Class.forName(typdef.getJavaClass());
					def = getObject(typdef,defaultValue);	
					options = generateOptions(typdef,l);
					// Joins the options with commas and trims the trailing comma: options [a, b]
					// give "a,b," and then "a,b".
					StringBuffer ops = new StringBuffer("");
					for (Object ob : options
					) {
						ops.append(ob.toString() + ",");
					}
						op = ops.toString();
						if(StringUtil.endsWith(ops.toString(), "," ))
							op = ops.substring(0, op.length() -1);
					
						Map optionsMap = new HashMap();
						// Each option becomes an "option" child in the map stored under export's
						// "options" key.
						XMapUtil.createMultipleChildMap(optionsMap,"option",options);
						export.put("name", name);
						if(width > 0)
						export.put("width", width);
						export.put("label", label);
						export.put("profile", profile);
						export.put("typedef", this.classname);
						export.put("type", type);

						// A null default is exported as an empty string rather than left out.
						export.put("default", ((def!=null)?def.toString():""));
					export.put("options",optionsMap);
					
				} catch (Exception e) 
				{
					log.error("Error parsing param: "+e.getMessage(),e);
				}
			}
		
			hint= ch.getString("hint");
			placeholder= ch.getString("placeholder");
			description = ch.getString("description");
		}

		/**
		 * Creates one object of the typedef's class per option string through ReflectionUtil, in
		 * list order; a void list yields an empty list. It also assigns the result to the options
		 * field before returning it. Any failure propagates and abandons the remaining strings.
		 */
		private List<Object> generateOptions(TypeDefinition typdef, List<String> l) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, ClassNotFoundException
		{
			 
			Class<?> clazz = Class.forName(typdef.getJavaClass());
			options = new ArrayList<Object>();
			if(!ObjectHelper.isVoid(l))
			{
				for(String ss:l)
				{
					Object o = ReflectionUtil.instantiate(clazz,ss);
					options.add(o);
				}
			}
			return options;
		}
		
		/**
		 * Converts a default or value string into the typedef's class. A void string yields null
		 * without calling ReflectionUtil, but the class is still loaded, so an unknown class
		 * throws even then.
		 */
		private Object getObject(TypeDefinition typdef,String defaultValue) throws ClassNotFoundException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
		{
			Class<?> clazz = Class.forName(typdef.getJavaClass());

			Object obj = null;
			if(!ObjectHelper.isVoid(defaultValue))
				obj = ReflectionUtil.instantiate(clazz,defaultValue);
			return obj;
		}
		
		public String getName() 
		{
			return name;
		}

		public int getWidth()
		{
			return width;
		}
		public String getType() 
		{
			return type;
		}
		public String getTypedef() 
		{
			return classname;
		}

		public String getLabel() 
		{
			return label;
		}
	
		/**
		 * Checks the default object, not the declared type, against the given class's name.
		 */
		public boolean isCompatible(Class clazz)
		{
			return ReflectionUtil.implementsClassOrInterface(def,clazz.getName());
		}

		public Object getDefault()
		{
			return def;
		}

		public List<Object> getOptions()
		{
			return options;
		}
		
		public Object getValue() 
		{
			return value;
		}
		
		public void setValue(Object value) 
		{
			this.value = value;
		}

		public String getHint() 
		{
			return hint;
		}


		public void setHint(String hint) 
		{
			this.hint = hint;
		}

		public String getPlaceholder() 
		{
			return placeholder;
		}

		public void setPlaceholder(String placeholder) 
		{
			this.placeholder = placeholder;
		}

		
		public Map toXMap()
		{
			Map m = new LinkedHashMap();
			XMLMarshallableUtil.setString(m,"class",ClassFactoryUtil.getJavaClassnameAlias("PARAM_SPEC"));
			XMLMarshallableUtil.setString(m,"name",name);
			XMLMarshallableUtil.setInt(m,"width",width);
			XMLMarshallableUtil.setString(m,"type",type);
			XMLMarshallableUtil.setString(m,"typedef",classname);
			XMLMarshallableUtil.setString(m,"profile",profile);
			XMLMarshallableUtil.setString(m,"label",label);
			XMLMarshallableUtil.setString(m,"hide",hide);
			XMLMarshallableUtil.setString(m,"htmlClassName",htmlClassName);
			XMLMarshallableUtil.setString(m,"onClickFunction",onClickFunction);
			XMLMarshallableUtil.setString(m,"default",((def!=null)?def.toString():""));
			// Options are written back as one comma-joined string, the same format that onInit and
			// fromXMap split.
			XMLMarshallableUtil.setString(m,"options",StringUtil.fromList(options,","));

			XMLMarshallableUtil.setString(m,"hint",hint);
			XMLMarshallableUtil.setString(m,"placeholder",placeholder);

			XMLMarshallableUtil.setString(m,"description",description);

			return m;

		}
		
		public void fromXMap(Map m) throws InvalidFormatException 
		{
			name = XMLMarshallableUtil.getString(m,"name");
			width = XMLMarshallableUtil.getInt(m,"width",0);
			profile = XMLMarshallableUtil.getString(m,"profile");
			label = XMLMarshallableUtil.getString(m,"label");
			type = XMLMarshallableUtil.getString(m,"type");
			classname = XMLMarshallableUtil.getString(m,"typedef");
			hide = XMLMarshallableUtil.getString(m,"hide");
			htmlClassName = XMLMarshallableUtil.getString(m,"htmlClassName");
			onClickFunction = XMLMarshallableUtil.getString(m,"onClickFunction");

			// The typedef alias is resolved outside the try, so anything thrown here propagates
			// out of fromXMap.
			TypeDefinition typdef = (TypeDefinition)ClassFactoryManager.getGlobal().getInstance(classname);
			// Failures while building def or options are printed and swallowed, and those fields
			// keep their earlier values.
			try
			{
				def = getObject(typdef,XMLMarshallableUtil.getString(m,"default"));
				String tmp = XMLMarshallableUtil.getString(m,"options");
				// Missing options give an empty list, never null.
				if(!ObjectHelper.isVoid(tmp))
					options  = generateOptions(typdef,StringUtil.toList(tmp,","));
				else
					options = new ArrayList<Object>();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// The value is converted only when its key is present. Conversion errors are rethrown
			// unchecked, unlike the errors for default and options.
			if(m.containsKey("value"))
			{	try
				{
					value = getObject(typdef,XMLMarshallableUtil.getString(m,"value"));
				}
				catch(Exception e)
				{
					throw new RuntimeException(e);
				}
			}

			hint = XMLMarshallableUtil.getString(m,"hint");
			placeholder = XMLMarshallableUtil.getString(m,"placeholder");
			description = XMLMarshallableUtil.getString(m,"description");


		}
		
		/**
		 * No-op: hidden attributes are not tracked.
		 */
		public void addHiddenAttribute(String att)
		{
		}


		public void addHiddenAttributes(Collection<String> atts)
		{
		}
		
	}



	public Map toXMap()
	{
		Map m = new LinkedHashMap();
		// Writes name, classname and a params element that holds one param child per param.
		XMLMarshallableUtil.setString(m,"class",ClassFactoryUtil.getJavaClassnameAlias("SPEC"));
		m.put("name", name);
		m.put("classname",classname);
		List<XMLMarshallable> tmp = new ArrayList<XMLMarshallable>();
		for(Param p : getParams())
		{
			// Every param must also be XMLMarshallable, or this cast throws ClassCastException.
			tmp.add((XMLMarshallable)p);
		}
		XMLMarshallableUtil.setMapOfMarshallables(m,"params","param",tmp);
		return m;
	}
	

	public void fromXMap(Map m) throws InvalidFormatException 
	{
		name = XMLMarshallableUtil.getString(m,"name");
		classname = XMLMarshallableUtil.getString(m,"classname");
		// Existing params are dropped first, so the map replaces the list rather than merging with
		// it.
		params.clear();
		Collection<? extends XMLMarshallable> l = XMLMarshallableUtil.getMapOfMarshallables(m,"params","param");
		
		for(XMLMarshallable xml : l)
		{
			// Each unmarshalled entry must implement Param.
			params.add((Param)xml);
		}
	}	

	public void addHiddenAttribute(String att)
	{
	}


	public void addHiddenAttributes(Collection<String> atts)
	{
	}
}
