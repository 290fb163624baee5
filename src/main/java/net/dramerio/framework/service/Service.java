package net.dramerio.framework.service;

/**
 * Interface that must be implemented by all the services.
 */
public interface Service 
{

    public String getKeyName();
    public String getServiceName();
    
    public abstract void start();
    public abstract void stop();

    public abstract boolean isDisabled();
    public abstract int getOrder();
    public abstract boolean isRunning();
    
    /**
     * Services start and stop in ascending order of these values; ServiceManager groups services
     * that share a value.
     */
    public abstract int getStartOrder();
    public abstract int getStopOrder();


}
