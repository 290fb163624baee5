/*
 * Contract for changing a user's password, with both passwords passed as char arrays.
 */
package net.dramerio.framework.kernel;

public interface UserManagementAdmin {

    public void changePassword(String username, char[] oldPassword, char[] newPassword) throws Exception;
}
