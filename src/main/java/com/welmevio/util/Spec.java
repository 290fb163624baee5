/*
 * Describes a named parameter set: a class name plus Param entries. Each Param carries display and
 * typing attributes and converts to XML maps through XMLMarshallable. ParamSetter holds a single
 * value.
 */
package com.welmevio.util;

import java.util.List;

import net.dramerio.util.xmap.XMLMarshallable;

/***
 * Interface that represent a set of parameters
 * 
 *
 */
public interface Spec {

	public String getName();
	public String getClassname();
	public List<Param> getParams();

	
	public static interface Param extends XMLMarshallable {
		public String getName();
		public int getWidth();
		public String getLabel();
		public String getType();
		public String getTypedef();
		public boolean isCompatible(Class clazz);
		public Object getDefault();
		public List<Object> getOptions();
		
	}
	
	
	
	
	public static interface ParamSetter {
		public void setValue(Object value);
		public Object getValue();
	}
	
}
