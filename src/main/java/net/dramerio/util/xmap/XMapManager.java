package net.dramerio.util.xmap;

import net.dramerio.util.xmap.impl.MinMLXMapParser;

/**
 * Manager for providing xmap parser Objects.
 */
public class XMapManager {

    private static final XMapParser default_ = new MinMLXMapParser();

    /**
     * Gets the default parser.
     */
    public static XMapParser getDefaultParser() {
        return default_;
    }


}
