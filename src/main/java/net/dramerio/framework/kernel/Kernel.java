/*
 * Kernel contract giving access to the session, user and language managers.
 */
package net.dramerio.framework.kernel;

public interface Kernel {

    SessionManagement getSessionManagement();

    UserManagement getUserManagement();

    LanguageManagement getLanguageManagement();
}
