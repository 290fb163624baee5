/*
 * Converts specs to and from XML maps and checks a value against a parameter's typedef. Both
 * toXMap forms return null for null input and throw RuntimeException unless the spec is
 * XMLMarshallable. fromXMap always builds an AliasesBasedSpec.
 */
package com.welmevio.util;

import com.welmevio.util.alias.TypeDefinition;
import com.welmevio.util.impl.AliasesBasedSpec;

import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.xmap.XMLMarshallable;

public class SpecifiableUtil {

	
	
	public static Map toXMap(Specifiable spec) {
		if (spec == null) {
			return null;
		}
		Spec s = spec.getParamSpec();
		// A null result from getParamSpec also throws here, since instanceof is false for null.
		if (!(s instanceof XMLMarshallable)) {
			throw new RuntimeException("INVALID_CLASS_TYPE");
		}
		return ((XMLMarshallable)s).toXMap();		
	}
	
	public static Spec fromXMap(Map xmap) {
		AliasesBasedSpec dummy = new AliasesBasedSpec();
		dummy.fromXMap(xmap);
		return dummy;
	}
	
	public static Map toXMap(Spec spec) {
		if (spec == null) {
			return null;
		}
		if (!(spec instanceof XMLMarshallable)) {
			throw new RuntimeException("INVALID_CLASS_TYPE");
		}
		return ((XMLMarshallable)spec).toXMap();		
	}
	
	/**
	 * The TypeDefinition is looked up by the param's typedef in the global ClassFactoryManager,
	 * and its Java class is loaded. The value passes only if ReflectionUtil.instantiate builds a
	 * non-null object from it. Any exception gives false, and the stack trace is printed only when
	 * showError is set.
	 */
	public static boolean verifyValue(Spec.Param param, Object value, boolean showError) {
		try {
			TypeDefinition typedef = (TypeDefinition)ClassFactoryManager.getGlobal().getInstance(param.getTypedef());
			if (typedef == null) {
				return false;
			}
			Class clazz = Class.forName(typedef.getJavaClass());
			if (clazz == null) {
				return false;
			}
			return ReflectionUtil.instantiate(clazz, value) != null;
		} catch (Exception any) {
			if (showError) {
				any.printStackTrace();
			}
			return false;
		}
	}
	
}
