/*
 * Controls a single OS service returned by OSManagement.getOSService. It can check whether the
 * service exists or is running, start it, stop it with a wait flag, enable or disable it, and
 * reset it.
 */
package com.welmevio.os;

import java.io.IOException;

public interface OSService {

    public boolean exists() throws IOException, InterruptedException;
    
    public boolean isRunning() throws IOException, InterruptedException;
    
    public void stop( boolean wait ) throws IOException, InterruptedException; 
    
    public void start() throws IOException, InterruptedException;
    
    public void enableDisable( boolean value ) throws IOException, InterruptedException;
        
    public void reset() throws IOException, InterruptedException;
}
