/*
 * Marker for messages that AbstractMessage starts with sync set to true.
 */
package net.dramerio.framework.message;

public interface SynchMessage extends Message {

}
