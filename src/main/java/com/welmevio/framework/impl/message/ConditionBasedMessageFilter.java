/*
 * Filters messages against a configured Condition tree. onInit reads the condition and
 * failOnError, which defaults to true. accept evaluates the tree recursively: And and Or combine
 * their child lists, and KeyCondition leaves compare attribute values pulled from the message.
 * failOnError decides the outcome both when the condition is false and when an attribute is
 * missing. toXMap and fromXMap persist the two settings.
 */
package com.welmevio.framework.impl.message;

import com.welmevio.util.LogUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.dramerio.framework.condition.And;
import net.dramerio.framework.condition.Condition;
import net.dramerio.framework.condition.Equals;
import net.dramerio.framework.condition.KeyCondition;
import net.dramerio.framework.condition.NotEquals;
import net.dramerio.framework.condition.Or;
import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageFilter;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class ConditionBasedMessageFilter extends InitializableBase implements MessageFilter {
	
	
	
	protected static final ClassLog log = ClassLogFactory.getLog("condition.ConditionBasedMessageFilter");
	
	private Condition cond;
	private boolean failOnError;
	
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		cond = (Condition)ch.getObject("condition");
		failOnError = ch.getBoolean("failOnError", true);
		
	}
	

	/**
	 * When failOnError is false this returns true for every message. When it is true, only
	 * messages whose condition holds pass.
	 */
	public boolean  accept(Message message) {
		if (evaluateCondition(cond, message)){
			return true;
		}
		return !failOnError;
	}
	
	/**
	 * A null condition counts as true. An empty And is true and an empty Or is false, and both
	 * stop at the first deciding child. An unsupported type is logged and counts as false.
	 */
	private boolean evaluateCondition(Condition c, Message m){
		if (c == null){
			return true;
		}
		if (c instanceof KeyCondition){
			return evaluateKeyCondition((KeyCondition)c, m);
		} else if (c instanceof And){
			List<Condition> l = ((And)c).getList();
			Iterator i = l.iterator();
			while (i.hasNext()){
				Condition cond = (Condition)i.next();
				if (!(evaluateCondition(cond, m))){
					return false;
				}
			}
			return true;
		} else if (c instanceof Or){
			List<Condition> l = ((Or)c).getList();
			Iterator i = l.iterator();
			while (i.hasNext()){
				Condition cond = (Condition)i.next();
				if (evaluateCondition(cond, m)){
					return true;
				}
			}
			return false;
		} else {
			log.warn("evaluateCondition() unsupported condition type: " + c);
		}
		return false;
	}
	
	/**
	 * Every value of the named attribute is collected into a set, and each one must pass. Equals
	 * needs every value's string to equal the condition value, and NotEquals needs none to. Any
	 * other key condition is a regex find, so the value "ab" matches "xaby". An exception counts
	 * as false.
	 */
	private boolean evaluateKeyCondition (KeyCondition c, Message m){
		try {
			String attName = c.getKey();
			String value = c.getValue();
			
			Set<Object> objs = new HashSet<Object>();
			ObjectHelper.invokeCallMultiple(m, attName, objs);
			
			if ((objs == null) || (objs.size() == 0)){
				if (log.isDebugEnabled()){
					LogUtil.logWithFrequency("KEYCONDITION_" + c.getKey() + "_" + c.getValue(), 200,log, "evaluateKeyCondition() unable to find the value for attribute: " + c.getKey() + " .Ignoring condition. Message: " + m, 3);
				}
				// With the default failOnError=true this returns false, so a missing attribute
				// rejects the message.
				return !failOnError;
			}
			if (c instanceof Equals){
				for (Object obj:objs){
					if (!value.equals(obj.toString())){
						return false;
					}
				}
				return true;
			} else if (c instanceof NotEquals){
				for (Object obj:objs){
					if (value.equals(obj.toString())){
						return false;
					}
				}
				return true;
			} else {// default: regular expression match
				Pattern p = Pattern.compile (value);
				for (Object obj:objs){
					if (!p.matcher(obj.toString()).find()){						
						return false;
					}
				}
				return true;
			}		
		} catch (Exception e){
			e.printStackTrace();
//		ignore exceptions by default
			return false;
		}
	}
	

	public String getName() {
		return "ConditionBasedMessageFilter";
	}

	/**
	 * The class alias is written along with the settings. fromXMap reads back only failOnError and
	 * condition, and any failure in either method is rethrown as a RuntimeException.
	 */
	public Map toXMap(){
		try {
			Map m =new LinkedHashMap();			
			
			XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
			
			XMLMarshallableUtil.setBoolean(m, "failOnError", failOnError);
			XMLMarshallableUtil.setObject(m, "condition", cond);
			
			return m;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException(e); 
		}
	}

	
	public void fromXMap(Map m) throws InvalidFormatException{
		try {
			
			failOnError = XMLMarshallableUtil.getBoolean(m, "failOnError");
			cond = (Condition)XMLMarshallableUtil.getObject(m, "condition");
			
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException(e); 
		}
	}
	
	
	protected Collection<String> hidden = new HashSet<String>();	
	public void addHiddenAttribute(String att){
		hidden.add(att);
	}
	public void addHiddenAttributes(Collection<String> atts){
		hidden.addAll(atts);
	}
}
