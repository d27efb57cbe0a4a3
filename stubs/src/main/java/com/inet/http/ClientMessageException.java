// Stand-in for the host's com.inet.http.ClientMessageException: only the members the help plugin calls.
package com.inet.http;

/** An error whose message is meant to be shown to the user of the client. */
public class ClientMessageException extends RuntimeException {

    /** @param message the message for the user */
    public ClientMessageException( String message ) {
        super( message );
    }
}
