/*
 * Carries a text next to the type that AbstractMessage keeps, and moves it to and from the
 * message's map form under the key "message".
 */
package net.dramerio.framework.message;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallableUtil;

/**
 * A message that carries a text, kept under "message" in its map.
 */
public class TextMessage extends AbstractMessage {

    protected String message;

    public TextMessage(String message, String type) {
        super(type);
        this.message = message;
    }

    public Map toXMap() {
        // The superclass fills the map first, so the text is added next to its entries rather than
        // replacing them.
        Map result = super.toXMap();
        XMLMarshallableUtil.setString(result, "message", getMessage());
        return result;
    }

    public void fromXMap(Map m) throws InvalidFormatException {
        // The superclass reads its own entries from the same map before the text is read back.
        super.fromXMap(m);
        setMessage(XMLMarshallableUtil.getString(m, "message"));
    }

    public boolean equals(Object o) {
        // Texts are compared only after the superclass's equality holds and the other object is a
        // TextMessage; two null texts count as equal.
        if (!super.equals(o) || !(o instanceof TextMessage)) {
            return false;
        }
        TextMessage other = (TextMessage) o;
        return (message == null) ? other.message == null : message.equals(other.message);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
