/*
 * Helpers for enum-based Param definitions. They decide whether a parameter can be written, check
 * a value against a ParamRange, convert parameter values to and from XMLMarshallable maps keyed by
 * each parameter's string form, and find a Param by its id. The two kinds of check report failure
 * differently: isWriteable returns false on an error, while validateParam throws ParamException
 * with a numeric code.
 */
package com.welmevio.framework.util;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.ParamHandler;
import com.welmevio.framework.spec.ParamNotFoundException;
import com.welmevio.framework.spec.ParamRange;
import com.welmevio.util.Constants;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.EnumUtil;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class ParamUtil {

	/**
	 * A TRUE read-only flag means not writable. With no condition the param is writable. Otherwise
	 * ObjectHelper interprets the condition param's value in the map as a boolean, and any
	 * exception from that yields false.
	 */
	public static boolean isWriteable(Param param, Map<Param, Object> params) {
		if (Constants.TRUE_FALSE_MAYBE.TRUE.equals(param.getReadOnlyParameter())) {
			return false;
		} else if (param.getCondition() == null) {
			return true;
		} else {
			Object obj = params.get(param.getCondition());
			try {
				return ObjectHelper.figureOutBoolean(obj, false, false);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	/**
	 * Same rule as the map version, but the condition value is read from the handler. A
	 * ParamException from that lookup propagates, because it sits outside the try.
	 */
	public static boolean isWriteable(Param param, ParamHandler handler) throws ParamException {
		if (Constants.TRUE_FALSE_MAYBE.TRUE.equals(param.getReadOnlyParameter())) {
			return false;
		} else if (param.getCondition() == null) {
			return true;
		} else {
			Object obj = handler.getParameter(param.getCondition());
			try {
				return ObjectHelper.figureOutBoolean(obj, false, false);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}		
	}
	
	/**
	 * Checks run in order: class match (code 3), null acceptance (4), minimum (1), maximum (1),
	 * then allowed values (2). A null param or range skips validation. A non-null value that is
	 * not Comparable passes with no further check.
	 */
	public static <T> void validateParam(Param param, Object value, ParamRange<T> range) throws ParamException {
		if (param != null && range != null) {
			if (param.getClazz().equals(range.getClazz()) == false) {
				throw new ParamException("PARAM_CLASS_MISMATCH", 3);
			} else {
				if (value == null) {
					if (range.acceptsNullValue()) {
						return;
					} else {
						throw new ParamException("NULL_VALUE_NOT_VALID", 4);
					}
				} else if (value instanceof Comparable) {
					@SuppressWarnings("unchecked")
					Comparable c = (Comparable) value;
					if (range.getMinValue() != null) {
						// With minimum 10, value 5 compares below it, and the exception carries 10
						// as the allowed value.
						if (c.compareTo(range.getMinValue()) < 0) {
							ParamException pe = new ParamException("VALUE_LESS_THAN_MINIMUM value: " + value + " minimum: " + range.getMinValue(),
									1);
							pe.setAllowedParamValue(range.getMinValue());
							throw pe;
						}
					}
					if( range.getMaxValue() != null ){
						// For RF_READ_POWER and RF_WRITE_POWER, a true
						// com.welmevio.validate.DisableReadPower system property returns here. That
						// skips the maximum and allowed-value checks, but the minimum has already
						// been checked. An error while reading the property is printed, and
						// validation goes on.
						if ( "RF_READ_POWER".equals(param.toString()) || "RF_WRITE_POWER".equals(param.toString())){
							try { 
								if( ObjectHelper.figureOutBoolean(System.getProperty("com.welmevio.validate.DisableReadPower"), false)){
									return;
								}
							} catch(Exception e){
								e.printStackTrace();
							}
						}
						// With maximum 100, value 120 compares above it, and the exception carries
						// 100 as the allowed value.
						if (c.compareTo(range.getMaxValue()) > 0) {
							ParamException pe = new ParamException("VALUE_MORE_THAN_MAXIMUM value: " + value + " maximum: " + range.getMaxValue(), 1);
							pe.setAllowedParamValue(range.getMaxValue());
							throw pe;
						}
					}
					if( range.getAllowedValues() != null ){
						boolean found = false;
						for( T t : range.getAllowedValues() ){
							// Membership uses value.equals, so an Integer 5 never matches a Long 5
							// in the allowed list.
							if( value.equals(t)){
								found = true;
								break;
							}
						}
						if( found == false ){
							throw new ParamException("VALUE_NOT_ALLOWED", 2);
						}
					}
				}
			}
		}
	}

	/**
	 * Add parameters to the XMap.
	 * Also loads param options if necessary
	 * @param paramEnum
	 * @param handler
	 * @return
	 * @throws ParamException
	 */
	public static Map toNiceXML(Class<? extends Enum> paramEnum, ParamHandler handler) throws ParamException {
		// LinkedHashMap keeps the entries in the enum's declaration order.
		Map xmap = new LinkedHashMap();
		for (Enum e : paramEnum.getEnumConstants()) {
			Param p = (Param) e;
			Object obj = null;
			// A missing parameter is left null and skipped. Other ParamExceptions from the handler
			// propagate.
			try {
				obj = handler.getParameter(p);
			} catch (ParamNotFoundException pe) {
				// Don't care
			}
			if (obj != null) {
				Map m = new LinkedHashMap();
				if( obj instanceof BigDecimal ){
					BigDecimal bd = (BigDecimal) obj;
					// BigDecimals are rounded half-up to one decimal place: 2.45 becomes 2.5 and
					// 2.44 becomes 2.4.
					bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
					m.put("result", bd);
				} else {
					m.put("result", obj);
				}
				m.put("read-only", p.getReadOnlyParameter());
				// Only params whose read-only state is MAYBE export their condition's value.
				if (Constants.TRUE_FALSE_MAYBE.MAYBE.equals(p.getReadOnlyParameter())) {
					if (p.getCondition() != null) {
						XMLMarshallableUtil.setString(m, "condition", p.getCondition().getValue());
					}
				}
				//load/add options
				Object[] options = handler.getParameterOptions(p);
				if (options != null) {
					XMLMarshallableUtil.setArray(m, "options", options);
				}
				//set the conversion to XMLMarshallable
				XMLMarshallableUtil.setObject(xmap, p.toString(), XMLMarshallableUtil.toXMLMarshallable(m));
			}
		}
		return xmap;
	}

	/**
	 * Add parameters to the XMap.
	 */
	public static Map toNiceXML(Class<? extends Enum> paramEnum, Map<? extends Param, Object> params) throws ParamException {
		Map xmap = new LinkedHashMap();
		for (Enum e : paramEnum.getEnumConstants()) {
			Param p = (Param) e;
			Object obj = params.get(p);
			if (obj != null) {
				Map m = new LinkedHashMap();
				m.put("result", obj);
				m.put("read-only", p.getReadOnlyParameter());
				if (Constants.TRUE_FALSE_MAYBE.MAYBE.equals(p.getReadOnlyParameter())) {
					if (p.getCondition() != null) {
						XMLMarshallableUtil.setString(m, "condition", p.getCondition().getValue());
					}
				}
				XMLMarshallableUtil.setObject(xmap, p.toString(), XMLMarshallableUtil.toXMLMarshallable(m));
			}
		}
		return xmap;
	}

	/**
	 * Names with no matching enum constant, or whose value is not a map, are skipped. An exception
	 * on one entry is printed, and the loop goes on to the next.
	 */
	public static Map<Param, Object> fromNiceXML(Map<String, Map> params, Class<? extends Enum> paramClass) {
		Map<Param, Object> l = new HashMap<Param, Object>();
		for (String paramName : params.keySet()) {
			try {
				Param p = (Param) EnumUtil.getEnumForString(paramClass, paramName);
				Object obj = params.get(paramName);
				if (p != null && obj instanceof Map) {
					Object value = XMLMarshallableUtil.fromXMap((Map) obj);
					// A comma-separated paramName.options string becomes the param's options
					// array; for example, "a,b" sets the options to a and b.
					String s = (String) ObjectHelper.invokeCall(params, paramName + ".options");
					//implementation for possible param options
					if( s != null ){
						List<String> options = StringUtil.toList(s, ",");
						p.setOptions(options.toArray());
					}
					l.put(p, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return l;
	}

	/**
	 * Returns the first constant whose getValue equals id, or null if none does.
	 */
	public static Param getParamForId(Class<? extends Param> clazz, String id) {
		for (Param p : clazz.getEnumConstants()) {
			if (p.getValue().equals(id)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Classes are searched in array order, so an id found in several enums resolves to the first
	 * one. An empty array gives null.
	 */
	public static Param getParamForId(Class<? extends Param>[] clazzes, String id) {
		Param p = null;
		for(Class<? extends Param> clazz : clazzes){
			p = getParamForId(clazz, id);
			if( p != null ){
				return p;
			}
		}
		return p;
	}
}
