// Stand-in for the host's com.inet.authentication.AccessForbiddenException: only the members the help plugin calls.
package com.inet.authentication;

/** The request is not allowed (HTTP 403). */
public class AccessForbiddenException extends SecurityException {

    /** @param message the reason */
    public AccessForbiddenException( String message ) {
        super( message );
    }
}
