/*
 * Reply message of type "okMessage" with a status, set to OK at construction, and an optional
 * text, both also written to the XMap. It keeps its own private status field in place of the
 * inherited one, and its accessors override the parent's.
 */
package net.dramerio.framework.message;

import java.util.Date;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class OKMessage extends AbstractMessage {

    public static String TYPE = "okMessage";

    private String status;

    private String msg;

    public OKMessage() {
        // The parent constructor's setStatus call already reaches this class's override; since
        // status has no initializer, the value set there survives.
        super(TYPE);
        // Replaces the constructor's raw timestamp with one passed through setDate.
        setDate(new Date());
        setStatus(STATUS_OK);
    }

    public Map toXMap() {
        Map result = super.toXMap();
        result.put("status", getStatus());
        result.put("msg", getMsg());
        return result;
    }

    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);
        assertMessageType(TYPE);
        // "status" is mandatory and "msg" optional.
        setStatus(XMLMarshallableUtil.getStringParameter(m, "status", (String) null, true));
        setMsg(XMLMarshallableUtil.getStringParameter(m, "msg", (String) null, false));
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!super.equals(o)) {
            return false;
        }
        if (o instanceof OKMessage) {
            OKMessage other = (OKMessage) o;
            // Adds a null-safe status comparison to the type and timestamp check; msg takes no
            // part.
            if ((status == null) ? (other.status != null) : !status.equals(other.status)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    // ---------- Getters/Setters -----------

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Builds JSON by string concatenation with the status written as OK and an empty data object;
     * msg is not included.
     */
    public String toJSONString (){
      return "{\"type\":\""+this.type+"\",\"status\":\""+OKMessage.STATUS_OK+"\",\"ts\":"+this.ts+",\"data\":{}}";
    }


}
