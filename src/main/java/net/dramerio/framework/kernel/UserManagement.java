/*
 * Contract for finding users by id, by username, or by username and password, plus a guest user
 * whose username is the constant below.
 */
package net.dramerio.framework.kernel;

public interface UserManagement {

    public static final String GUEST_USERNAME = "guest";

    User getUserForUserId(String userId);

    User getUserForUsername(String username);

    User getUserForUsernamePassword(String username, String password);

    public User getGuestUser();
}
