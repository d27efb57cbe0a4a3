package com.inet.help.pagecache;

/**
 * Thrown when a help set (.hs, toc.xml or map.xml) cannot be read.
 */
public class HelpSetException extends Exception {

    /**
     * @param message the description of the failure
     * @param cause the cause, may be null
     */
    public HelpSetException( String message, Throwable cause ) {
        super( message, cause );
    }

    /**
     * @param cause the cause
     */
    public HelpSetException( Throwable cause ) {
        super( cause );
    }
}
