/*
 * Contract for a user session: fixed session and user ids, a changeable language, a validity flag
 * and a key-to-object property bag.
 */
package net.dramerio.framework.kernel;

public interface Session {

    public String getSessionId();

    public String getUserId();

    public String getLanguageId();

    public void setLanguageId(String language);

    public boolean getValid();
    
    
    public void setProperty(String key, Object obj);

    public Object getProperty(String key);   
}
