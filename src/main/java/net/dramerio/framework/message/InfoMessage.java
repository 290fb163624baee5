/*
 * Text message of type "info"; the no-argument form uses an empty message.
 */
package net.dramerio.framework.message;

public class InfoMessage extends TextMessage {

    public static String TYPE = "info";

    public InfoMessage() {
        this("");
    }

    public InfoMessage(String message) {
        super(message, TYPE);
    }
}
