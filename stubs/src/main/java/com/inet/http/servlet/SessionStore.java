// Stand-in for the host's session store: only the members the help plugin calls.
package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * The request being served on this thread, bound by the host.
 */
public class SessionStore {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /**
     * @return the current request or null outside a request
     */
    public static HttpServletRequest getHttpServletRequest() {
        return REQUEST.get();
    }

    /**
     * @return the session of the current request (created if needed) or null outside a request
     */
    public static HttpSession getHttpSession() {
        HttpServletRequest request = REQUEST.get();
        return request != null ? request.getSession( true ) : null;
    }

    /**
     * Binds the request of this thread (host side); null unbinds.
     * @param request the request
     */
    public static void setHttpServletRequest( HttpServletRequest request ) {
        REQUEST.set( request );
    }
}
