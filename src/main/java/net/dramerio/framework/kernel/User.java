/*
 * Contract for a user account: ids and username, a changeable language, notification email and
 * phone, and a set of profiles that can be added to and searched by token.
 */
package net.dramerio.framework.kernel;

import java.util.Set;

public interface User {

    public String getUserId();

    public String getUsername();

    public String getLanguageId();

    public void setLanguageId(String language);

    public Set<UserProfile> getProfiles();
    
    public void addProfile(UserProfile profile);

    public boolean containsProfileWithToken(String token);

    public String getNotificationEmailAddress();

    public String getNotificationPhoneNumber();

}
