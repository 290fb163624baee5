/*
 * Holds the process-wide message factory and marshalling, each looked up once from the global
 * class factory when the class loads, under "MESSAGE_FACTORY" and "MESSAGE_MARSHALLING". A lookup
 * result of the wrong type makes the cast fail during class initialization.
 */
package net.dramerio.framework.message;

import net.dramerio.util.ClassFactoryManager;

public class MessageManager {

    private static final MessageFactory global_ = (MessageFactory) ClassFactoryManager.getGlobal().getInstance("MESSAGE_FACTORY");

    private static final MessageMarshalling marshalling_ = (MessageMarshalling) ClassFactoryManager.getGlobal().getInstance("MESSAGE_MARSHALLING");

    public static MessageFactory getMessageFactory() {
        return global_;
    }

    public static MessageMarshalling getMessageMarshalling() {
        return marshalling_;
    }
}
