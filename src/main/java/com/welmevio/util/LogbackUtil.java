/*
 * Reconfigures Logback at runtime by reflection, so this class needs neither SLF4J nor Logback at
 * compile time, and it reports failure as false instead of throwing.
 */
package com.welmevio.util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.dramerio.util.log.Log;

public class LogbackUtil {

    /**
    * Loads a Logback configuration file through reflection, doing the equivalent of:
    * LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
    * JoranConfigurator configurator = new JoranConfigurator();        
    * configurator.setContext(lc);
    * lc.reset();
    * configurator.doConfigure(f);
    * @param logbackFile the Logback configuration file
    * @return true if the configuration was loaded
    */
	public static boolean loadConfig(File logbackFile) {
	    	try {
	    		Class factory = Class.forName("org.slf4j.LoggerFactory");
	    		Method method = factory.getDeclaredMethod("getILoggerFactory");
	    		Object context = method.invoke(null, (Object[]) null);
	    		Object config = Class.forName("ch.qos.logback.classic.joran.JoranConfigurator").newInstance();
	    		List<Object> l = new ArrayList<Object>();
	    		l.add(context);
	    		// setContext comes first so that doConfigure applies the file to the current
	    		// LoggerContext; a null result from ReflectionUtil.execute counts as failure and
	    		// stops the sequence.
	    		if (ReflectionUtil.execute(config, "setContext", l) == null) {
	                System.out.println("LogbackUtil. Cannot execute setContext.");
	    			return false;
	    		}
	    		// Clearing the context before doConfigure keeps the previous configuration's
	    		// loggers and appenders from mixing with the new file.
	    		if (ReflectionUtil.execute(context, "reset", null) == null) {
	                System.out.println("LogbackUtil. Cannot execute reset.");
	    			return false;
	    		}
	    		l.clear();
	    		l.add(logbackFile);
	    		if (ReflectionUtil.execute(config, "doConfigure", l) == null) {
	                System.out.println("LogbackUtil. Cannot execute doConfigure.");
	    			return false;
	    		}
	    		return true;
	    	} catch (ClassNotFoundException e) {
    			if (Log.isDebugEnabled()) {
    				System.out.println("Log sub-system is not using org.slf4j.LoggerFactory logger. Stopping LogBack configuration.");
    			}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	return false;
	}
}
