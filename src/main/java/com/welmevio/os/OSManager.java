/*
 * Reads this component's configuration once in onInit and picks the entry for the running OS in
 * each of the keyboard, os, network, gpio, audio and tasks sections. It builds the chosen OS,
 * network, GPIO and audio implementations through the global class factory and collects named
 * command lists per task id. Getters return what onInit built, so they return null until it has
 * run or when no entry matched. The keyboard is created lazily, and GPIO managers are cached by
 * class name. executeTasks runs a named command list, and shutdown runs the SHUTDOWN list.
 */
package com.welmevio.os;

import com.welmevio.os.io.GPIOManagement;
import com.welmevio.os.spec.AudioManagement;
import com.welmevio.os.spec.Keyboard;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.ExceptionUtil;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StreamUtil;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.xmap.XMapUtil;

public class OSManager extends InitializableBase {
    
    public static final String TASKS_SHUTDOWN = "SHUTDOWN";
    public static final String TASKS_STARTUP = "STARTUP";

    /**
     * The shared instance is obtained from the class factory under the key OS_MANAGER rather than
     * constructed here, and getGlobal returns it.
     */
    private static OSManager _global = (OSManager) ClassFactoryManager.getGlobal().getInstance("OS_MANAGER");
    
    private final ClassLog log = ClassLog.getClassLog("[OS_MANAGER]");

    /**
     * Only the keyboard definition is kept here; the Keyboard object is built on the first
     * getKeyboard call.
     */
    private Map keyboardDefMap;
    private Keyboard keyboard;
    private NetworkManagement netManagement;
    private OSManagement osManagement;
    private GPIOManagement gpioManagement;
    private AudioManagement audioManagement;
    
    /**
     * Keyed by implementation class name; onInit seeds it with the am335x manager under its
     * "class" value, so requesting that name later returns the same instance.
     */
    private Map<String,GPIOManagement> gpios = new HashMap();
    
    /**
     * Maps a task id, such as SHUTDOWN or STARTUP, to its commands in configuration order.
     */
    private Map<String,List<String>> tasks = new HashMap();
    private boolean ignoreCommandsOutput;

    public void onInit() {
	super.onInit();

	ConfigurationHelper config = getConfigurationHelper();

        ignoreCommandsOutput = config.getBoolean("ignoreCommandsOutput", false);
        
	// On any other OS this stays null and is used as the key for the tasks section lookup.
	String osId = null;
	if ( OSUtil.IS_WINDOWS ) {
	    osId = "windows";
	}else if ( OSUtil.IS_LINUX ) {
	    osId =  "linux";
	}else if ( OSUtil.IS_MACOSX ) {
	    osId = "macosx";
	} 
	    
	
	Map configMap;

	configMap = config.getMap("keyboard");
	if (configMap != null) {
	    if (OSUtil.IS_WINDOWS) {
		keyboardDefMap = (Map) configMap.get("windows");
	    } else if (OSUtil.IS_LINUX) {
                keyboardDefMap = (Map) configMap.get("linux");
	    } else
		log.warn("OS Keyboard not implemented for OS: " + OSUtil.OS_NAME);
	}

	configMap = config.getMap("os");
	if (configMap != null) {
	    // On Windows with no "windows" entry, the Linux test fails and control reaches the
	    // warning.
	    if (OSUtil.IS_WINDOWS && configMap.containsKey("windows")) {
		osManagement = (OSManagement) ClassFactoryManager.getGlobal().getInstance((Map) configMap.get("windows"));
	    } else if (OSUtil.IS_LINUX) {
		osManagement = (OSManagement) ClassFactoryManager.getGlobal().getInstance((Map) configMap.get("linux"));
	    } else {
	        log.warn("OS Management not implemented for OS: " + OSUtil.OS_NAME);
	    }
	}

	configMap = config.getMap("network");
	if (configMap != null) {
	    Map networkClass = null;

	    if (OSUtil.IS_WINDOWS) {
		networkClass = (Map) configMap.get("windows");
	    } else if (OSUtil.IS_LINUX) {
		networkClass = (Map) configMap.get("linux");
	    } else if (OSUtil.IS_MACOSX) {
		networkClass = (Map) configMap.get("macosx");
	    } else
		log.warn("OS network support not implemented for OS: " + OSUtil.OS_NAME);

	    if (networkClass != null)
		netManagement = (NetworkManagement) ClassFactoryManager.getGlobal().getInstance(networkClass);
	}

	configMap = config.getMap( "gpio" );
	if (configMap != null) {
	    Map am335xMap = null;
	    // GPIO is configured only on the TI AM335x platform; every other architecture logs a
	    // warning.
	    if ( OSUtil.IS_LINUX_TI_AM335x ) {
		am335xMap = (Map) configMap.get("am335x");
	    }else {
		log.warn("onInit() Cannot get GPIO sub-system for architecture: "+OSUtil.getArch());
	    }

	    if (am335xMap != null) {
		gpioManagement = (GPIOManagement) ClassFactoryManager.getGlobal().getInstance( am335xMap );
		gpios.put( (String) am335xMap.get("class") , gpioManagement );
	    }
	}else {
	    log.warn( "onInit() gpio definition not found." );
	}
	
	configMap = config.getMap("audio");
	if (configMap != null) {
	    Map audioClass = null;

	    if (OSUtil.IS_WINDOWS) {
		audioClass = (Map) configMap.get("windows");
	    } else if (OSUtil.IS_LINUX) {
		audioClass = (Map) configMap.get("linux");
	    } else if (OSUtil.IS_MACOSX) {
		audioClass = (Map) configMap.get("macosx");
	    } else
		log.warn("OS audio support not implemented for OS: " + OSUtil.OS_NAME);
	    // This also warns when the OS is supported but its section has no entry.
	    if (audioClass == null)
		log.warn("OS audio support not implemented for OS: " + OSUtil.OS_NAME);
	    else
		audioManagement = (AudioManagement) ClassFactoryManager.getGlobal().getInstance(audioClass);
	}
	
	configMap = config.getMap("tasks");
	if ( configMap != null ) {
	    Map<String,?> tmp = (Map) configMap.get(osId);
	    if ( tmp != null ) {
		for ( String key: tmp.keySet() ) {
		    Object taskDef = tmp.get( key );
		    if ( taskDef instanceof Map ){
			Map taskDefMap = (Map) taskDef;
			// Collects every "task" child under "tasks". For example, key SHUTDOWN with two task
			// nodes becomes SHUTDOWN mapped to their two command strings, in order.
			List<Map> taskNodes = XMapUtil.getMultipleChild( taskDefMap, "tasks", "task" );
			List<String> commands = new ArrayList();
			for ( Map taskEntry: taskNodes ) {
			    commands.add( (String)taskEntry.get( "command" ) );
			}
			tasks.put( key, commands );
		    }
		}
	    }
	    
	}
	
	
    }

    /**
     * Returns a global OS.
     */
    public static OSManager getGlobal() {
	return _global;
    }
    
    /**
     * Synchronized so that concurrent first calls create only one keyboard; without a definition,
     * it falls back to the robot-based class.
     */
    public synchronized Keyboard getKeyboard() {
	if (keyboard == null) {
	    if (keyboardDefMap != null) {
		keyboard = (Keyboard) ClassFactoryManager.getGlobal().getInstance(keyboardDefMap);
	    } else {
		keyboard = (Keyboard) ClassFactoryManager.getGlobal().getInstance("com.welmevio.os.all.RobotBasedKeyboard");
	    }
	}

	return keyboard;
    }

    public NetworkManagement getNetworkManager() {
	return netManagement;
    }

    public OSManagement getOSManagement() {
	return osManagement;
    }

    public GPIOManagement getGPIOManagement() {
	return gpioManagement;
    }

    public AudioManagement getAudioManagement() {
	return audioManagement;
    }
    
    /**
     * An empty type returns the default manager. An unseen type is instantiated by class name and
     * cached. Holding more than one manager, for example the seeded am335x one plus another,
     * triggers a rate-limited warning.
     */
    public synchronized GPIOManagement getGPIOManagement( String type ) {
	if  ( ObjectHelper.isVoid( type ) ) {
	    return  getGPIOManagement();
	}
	if ( !gpios.containsKey( type ) ) {
	    if ( log.isDebugEnabled() ) {
		log.debug( "Instantiating IO sub-system for:  " + type );
	    }
	    GPIOManagement tmp = (GPIOManagement)ClassFactoryManager.getGlobal().getInstance( type );
	    gpios.put( type, tmp );
	    if ( gpios.size() > 1 ) {
		LogUtil.logWithFrequency( getClass().getName()+"IOSIZE", 200, log, "The size of the requested IO managers[" + gpios.keySet() + "] is bigger[" + gpios.size()+"] than 1", 3 );
	    }
	}
	return gpios.get( type );
    }
    
    /**
     * An unknown id or an empty list does nothing. A failing command does not stop the rest: if
     * the second of three commands fails, the third still runs, and then one IOException carries
     * the collected stack traces.
     */
    public void executeTasks( String tasksId ) throws IOException {
	List<String> commands = tasks.get( tasksId );
	if ( commands != null && commands.size() > 0 ) {
	    StringBuffer sb = new StringBuffer();
	    boolean error = false;
	    for ( String command:commands ) {
		try {
		    log.info( "Tasks["+tasksId+"] executing command: "+command );
		    // Index 0 is logged as stdout and index 1 as stderr. Both are read only when command
		    // output is not ignored.
		    BufferedReader[] brs = OSUtil.runOSCommandX(command);
                    if (!ignoreCommandsOutput) {
            		    String s = StreamUtil.toString( brs[0] );
            		    if ( !ObjectHelper.isVoid( s ) ) {
            			log.info( "Command["+command+"] stdout: "+s );
            		    }
            		    s = StreamUtil.toString( brs[1] );
            		    if ( !ObjectHelper.isVoid( s ) ) {
            			log.info( "Command["+command+"] stderr: "+s );
            		    }
                    }
		}catch ( IOException e ) {
		    log.warn( "Error executing command["+command+"] "+e.getMessage() );
		    sb.append( ExceptionUtil.stackToString( e ) + StringUtil.NEW_LINE );
		    error = true;
		}
	    }
	    if ( error ) {
		throw new IOException( sb.toString() );
	    }
	}
    }
    
    public void shutdown() throws IOException{
	executeTasks( TASKS_SHUTDOWN );
    }
}
