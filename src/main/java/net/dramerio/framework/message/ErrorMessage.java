/*
 * Text message of type "error"; the no-argument form uses an empty message.
 */
package net.dramerio.framework.message;

public class ErrorMessage extends TextMessage {

    public static String TYPE = "error";

    public ErrorMessage() {
        this("");
    }

    public ErrorMessage(String message) {
        super(message, TYPE);
    }
}
