// Stand-in for the host's com.inet.logging.LogLevel: only the members the help plugin calls.
package com.inet.logging;

/** Log levels; a higher value logs more. The names match the level names of commons-logging's SimpleLog. */
public enum LogLevel {
    OFF( 0 ), ERROR( 1 ), WARN( 2 ), INFO( 3 ), DEBUG( 4 ), ALL( 5 );

    private final int value;

    LogLevel( int value ) {
        this.value = value;
    }

    /** @return the numeric level */
    public int getValue() {
        return value;
    }
}
