package com.welmevio.httpd;

import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * HTTP constants.
 */
public final class HttpConstants {

    private HttpConstants() {
    }

    /**
     * Reason phrase for a status code, e.g. "Not Found" for 404, taken from NanoHTTPD's status
     * table; an empty string for a code it does not know (a status line may have an empty reason).
     */
    public static String getStatusText(int status) {
        Status s = Status.lookup(status);
        if (s == null)
            return "";
        // getDescription() is "<code> <reason>".
        String d = s.getDescription();
        return d.substring(d.indexOf(' ') + 1);
    }
}
