package net.dramerio.util;

/**
 * Configuration that looks values up through the configuration hierarchy,
 * following the ConfigurationChild parents of the wrapped Configuration.
 */
public class RecursiveConfiguration implements Configuration {
    
    private Configuration cfg;
    
    public RecursiveConfiguration(Configuration cfg)
    {
        this.cfg=cfg;
    }
    /**
     * Recursive search for a value in the configuration
     */
    @Override
    public Object getConfigurationValue(String key) {
        // Walks from the wrapped configuration up through its parents and stops at the first
        // non-null value. A null value counts as absent, so a child cannot hide a parent's value
        // with null.
        Object retval=null;
        Configuration cc=this.cfg;                
        do
        {
            retval=cc.getConfigurationValue(key);                        
            if(retval==null)
            {
                if (cc instanceof ConfigurationChild)
                {
                    cc=((ConfigurationChild)cc).getConfigurationParent();
                }
                else
                {
                    cc=null;
                }
            }
        }
        while(retval==null && cc!=null);
        
        return retval;        
    }
}
