// Stand-in for the host's com.inet.logging.LogManager: only the members the help plugin calls.
package com.inet.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out one logger per name. */
public class LogManager {

    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    private LogManager() {
    }

    /**
     * @param name the logger name
     * @return the logger of that name
     */
    public static Logger getLogger( String name ) {
        return LOGGERS.computeIfAbsent( name, Logger::new );
    }
}
