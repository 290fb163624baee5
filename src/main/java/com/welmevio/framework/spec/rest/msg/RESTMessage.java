/*
 * Root of the REST message hierarchy on top of AbstractMessage, sharing a single class log tagged
 * "[REST]". getVersion always returns VERSION, which is "2.3.0".
 */
package com.welmevio.framework.spec.rest.msg;

import net.dramerio.framework.message.AbstractMessage;
import net.dramerio.util.log.ClassLog;

public abstract class RESTMessage extends AbstractMessage {

    protected static final ClassLog log = ClassLog.getClassLog("[REST]");
    
    private static final String VERSION_1_0_0 = "1.0.0";
    private static final String VERSION_2_0_0 = "2.0.0";
    private static final String VERSION_2_0_2 = "2.0.2";    
    private static final String VERSION_2_1_0_BETA = "2.1.0beta";
    private static final String VERSION_2_3_0 = "2.3.0";
    
    /**
     * RESTOKResponseMessage and RESTStatusResponseMessage pass this as their message version.
     */
    public static final String VERSION = VERSION_2_3_0;
    
    public RESTMessage() {
    }

    public RESTMessage(String type) {
        super(type);
    }

    public String getVersion() {
        return VERSION;
    }
}
