// Stand-in for the host's client locale: only the members the help plugin calls.
package com.inet.http.servlet;

import java.util.Locale;

/**
 * The locale of the client of the current request; the host binds it per request from the request's locale.
 */
public class ClientLocale {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * @return the locale bound to this thread, else the JVM default
     */
    public static Locale getThreadLocale() {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Binds the locale of the current request (host side); null unbinds.
     * @param locale the client locale
     */
    public static void setThreadLocale( Locale locale ) {
        LOCALE.set( locale );
    }
}
