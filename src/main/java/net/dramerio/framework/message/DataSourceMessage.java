/*
 * Stream-carrying message of type "dataSource" that adds a data source id and a synchronous flag
 * to what InputStreamMessage writes and reads.
 */
package net.dramerio.framework.message;

import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class DataSourceMessage extends InputStreamMessage {

    /**
     * TYPE is a non-final static, so reassigning it changes both the type given by the constructor
     * and the type required by fromXMap.
     */
    public static String TYPE = "dataSource";

    private String dataSourceId;
    private boolean synchronous;

    
    /**
     * Only the type is set here; the stream, id and flag are set afterwards through the setters or
     * by fromXMap.
     */
    public DataSourceMessage() {
        super(TYPE);
    }

    public Map toXMap() {
        Map result = super.toXMap();
        XMLMarshallableUtil.setString(result, "dataSourceId", getDataSourceId());
        XMLMarshallableUtil.setBoolean(result, "synchronous", getSynchronous());
        return result;
    }

    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);

        setDataSourceId(XMLMarshallableUtil.getString(m, "dataSourceId"));
        setSynchronous(XMLMarshallableUtil.getBoolean(m, "synchronous"));
        // The type check runs after all fields are read, so a map of the wrong type throws only
        // after this object has been filled from it.
        assertMessageType(TYPE);
    }

    /**
     * Adds only a class check to InputStreamMessage equality; dataSourceId and synchronous take no
     * part.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!super.equals(o)) {
            return false;
        }
        if (o instanceof DataSourceMessage) {
            return true;
        }
        return false;
    }

    // ---------- Getters/Setters -----------

    public void setDataSourceId(String id) {
        this.dataSourceId = id;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public boolean getSynchronous() {
        return synchronous;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }
}
