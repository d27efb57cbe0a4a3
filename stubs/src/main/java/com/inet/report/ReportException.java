// Stand-in for the host's report engine: only the members the help plugin calls.
package com.inet.report;

/**
 * Error of the report engine.
 */
public class ReportException extends Exception
{
    public ReportException( String message )
    {
        super( message );
    }

    public ReportException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
