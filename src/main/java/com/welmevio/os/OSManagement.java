package com.welmevio.os;

import com.welmevio.framework.spec.monitor.Monitorable;
import com.welmevio.os.io.IOHandler;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * OSManager builds the implementation from the per-OS entry of the "os" configuration map, so each
 * platform supplies its own class.
 */
public interface OSManagement extends Monitorable{
    
    /**
     * Reboot the OS.
     */
    public void reboot();
    
    /**
     * Get the process id (PID) for the current Java process.
     */
    public String getPID() throws Exception;

    /**
     * Get IOHandlers for the current OS that are instance or extends from the type of class passed.
     * 
     */
    public Map<String,IOHandler> getHandlers(Class ofType);

    /**
     * Returns the lists of OS supported time zones.
     */
    List<String> getOSTimeZones() throws OSException;

    /**
     * Set the date and time to the OS.
     * @param dateTime date to be set.
     * @throws OSException if error during operation.  
     * @throws IOException if error during I/O operation.  
     */
    void setDateTime(Date dateTime) throws OSException, IOException;

    /**
     * Set the time zone to be used in the system using the unique defining TZ region specifier. 
     * All system usages of date will use this values to display proper time when setting/getting such values.
     * @param region unique time zone identifier.  
     * @throws OSException if error during operation.  
     * @throws IOException if error during I/O operation.  
     */
    void setOSTimeZoneFromRegion(String region) throws OSException, IOException;

    /**
     * Get the current time zone RFC822 definition. 
     * @throws OSException if error during operation.  
     * @throws IOException if error during I/O operation.  
     */
    String getOSTimeZoneRFC822() throws OSException, IOException;

    /**
     * Get the OS timezone identifier (tz) format.
     * 
     * @param useRegion
     *            If true the id returned will contain region and city related information. Otherwise a generic local region
     *            identifier will be returned.
     * @return region identifier of the form Continent/City.
     * @param addDST
     *            if <code>true</code> the daylight saving time zone offset will be used (if required) to calculate the timezone
     *            id offset, if <code>false</code> the timezone offset ignoring daylight saving time will be used.
     * 
     * @throws OSException
     *             if error during operation.
     * @throws IOException
     *             if error during I/O operation.
     */
    String getOSTimeZoneTZ(boolean addDST, boolean useRegion) throws OSException, IOException;
    
    /**
     * Get the current OS time zone offset in milliseconds, not taking into consideration any Daylight Saving Time (DST).
     * */
    public int getOSTimeZoneRawOffset();

    /** Execute Operating system command, printing result in standard out and/or standard error. */
    String executeCommand(String command) throws IOException;
    
    /**
     * Same as executeCommand(String), with an extra string argument whose handling is left to the
     * implementation.
     */
    String executeCommand( String command, String hiddenReasonFromLog ) throws IOException;
    
    /**
     * Returns a handle for one OS service, identified by id, whose lifecycle is driven through
     * OSService.
     */
    OSService getOSService(String serviceId);

    /**
     * Reports failures as OSException, unlike the time and command methods, which may also throw
     * IOException.
     */
    public void setHostName(String hostName) throws OSException;
    
    /**
     * Reads the current host name; failures are reported as OSException.
     */
    public String getHostname() throws OSException;
}
