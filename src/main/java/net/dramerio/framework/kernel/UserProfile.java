/*
 * Contract for a named profile with a description and a system flag, plus a collection of action
 * tokens that are themselves UserProfile objects. The tokens can be read and replaced either as a
 * set or as a list, added one at a time, and searched by token string.
 */
package net.dramerio.framework.kernel;

import java.util.List;
import java.util.Set;

public interface UserProfile {
    public String getName();

    public void setName(String name);

    public String getDescription();

    public void setDescription(String description);

    public boolean isSystemProfile();

    public void setSystemProfile(boolean system);

    public Set<UserProfile> getActionTokens();

    public void setActionTokens(Set<UserProfile> actionTokens);

    public void addActionToken(UserProfile actionToken);

    public boolean containsActionToken(String actionToken);

    public List<UserProfile> getActionTokensAsList();

    public void setActionTokensAsList(List<UserProfile> actionTokens);

}
