// Stand-in for the host's client time zone: only the members the help plugin calls.
package com.inet.http.servlet;

import java.util.TimeZone;

/**
 * The time zone of the client; the stand-in host has no per-client setting and answers the JVM's.
 */
public class ClientTimezone {

    /**
     * @return the client's time zone
     */
    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
