// Stand-in for the host's proxy-aware request helper: only the members the help plugin calls.
package com.inet.shared.servlet;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Server address and context path as the client sees them (the stand-in host runs behind no proxy).
 */
public class ProxyHttpServletRequest {

    /**
     * @param request the request
     * @return scheme, host and port, e.g. "http://localhost:9090"
     */
    public static StringBuffer getHttpServerPort( HttpServletRequest request ) {
        return new StringBuffer( request.getScheme() ).append( "://" ).append( request.getServerName() ).append( ':' ).append( request.getServerPort() );
    }

    /**
     * @param request the request
     * @return the context path of the request
     */
    public static String getContextPath( HttpServletRequest request ) {
        return request.getContextPath();
    }
}
