package net.dramerio.util;

import java.util.Date;

/**
 * Specific class to handle a Software Version.
 * The system-wide version values are provided by the SW_VERSION object
 * of the class factory.
 */

public class SoftwareVersion extends GenericVersionSupport{

	static {    // requesting SW_VERSION from the class factory initializes the sw version info
			ClassFactoryUtil.getObject("SW_VERSION");
	}
        
    public SoftwareVersion (String version,String revision,String date)
    {
        super(version,revision,date);        
    }
    
    public SoftwareVersion (String version,String revision)
    {
        super(version,revision);        
    }    
    
    public SoftwareVersion()
    {
        super();        
    }
    

    @Override        
    protected void setVersion(String version)
    {
        this.version=version;
        // The parts are parsed again on every set, so they always follow the current version
        // string.
        parseVersionParts(version);
    }    
    
    
    @Override    
    protected void setRevision(String revision)
    {
        minorRevision=revision;
    }    
    
    
    @Override    
    protected void setDate(Date date)
    {
        this.date=date;
    }    
			
    @Override
    public GenericVersion getThreePartsVersion()
    {
        // Built from the version alone with a null revision, so the copy does not carry this
        // object's revision.
        return new SoftwareVersion(this.version,null);
    }
        
}
