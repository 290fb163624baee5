/*
 * Contract for looking up a user profile by its name.
 */
package net.dramerio.framework.kernel;

public interface UserProfileManagement {
    public UserProfile getForName(String name);
}
