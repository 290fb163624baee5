/*
 * Contract for looking up a session by id or creating one for a user.
 */
package net.dramerio.framework.kernel;

public interface SessionManagement {

    Session getSessionForSessionId(String sessionId);

    Session createSessionForUserId(String userId, String sessionId,boolean persistent);

}
