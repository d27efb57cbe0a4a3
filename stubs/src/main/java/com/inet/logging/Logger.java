// Stand-in for the host's com.inet.logging.Logger: only the members the help plugin calls.
package com.inet.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes log lines to System.err: time, level, logger name, message. The level is the LogLevel name of the system
 * property {@code inet.log.<name>} or else {@code inet.log.level} (default INFO), read on every call.
 */
public class Logger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss" );

    private final String name;

    /** @param name the logger name */
    Logger( String name ) {
        this.name = name;
    }

    /** @return the value of the current LogLevel */
    public int getLogLevel() {
        String level = System.getProperty( "inet.log." + name, System.getProperty( "inet.log.level", "INFO" ) );
        try {
            return LogLevel.valueOf( level.trim().toUpperCase() ).getValue();
        } catch( IllegalArgumentException e ) {
            return LogLevel.INFO.getValue();
        }
    }

    public boolean isDebug() {
        return getLogLevel() >= LogLevel.DEBUG.getValue();
    }

    public boolean isWarning() {
        return getLogLevel() >= LogLevel.WARN.getValue();
    }

    private void log( LogLevel level, Object msg, Throwable th ) {
        if( getLogLevel() < level.getValue() ) {
            return;
        }
        PrintStream out = System.err;
        synchronized( out ) {
            if( msg instanceof Throwable && th == null ) {
                th = (Throwable)msg;
                msg = th.toString();
            }
            out.println( LocalDateTime.now().format( TIME ) + " " + level + " [" + name + "] " + msg );
            if( th != null ) {
                th.printStackTrace( out );
            }
        }
    }

    public void debug( Object msg ) {
        log( LogLevel.DEBUG, msg, null );
    }

    public void debug( String msg, Throwable th ) {
        log( LogLevel.DEBUG, msg, th );
    }

    public void info( Object msg ) {
        log( LogLevel.INFO, msg, null );
    }

    public void warn( Object msg ) {
        log( LogLevel.WARN, msg, null );
    }

    public void warn( String msg, Throwable th ) {
        log( LogLevel.WARN, msg, th );
    }

    public void error( Object msg ) {
        log( LogLevel.ERROR, msg, null );
    }

    public void error( String msg, Throwable th ) {
        log( LogLevel.ERROR, msg, th );
    }
}
