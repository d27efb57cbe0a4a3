// Stand-in for the host's event log: only the members the help plugin calls. Entries go to standard output.
package com.inet.logging;

import java.time.Instant;

/**
 * The event log of one category, e.g. "system".
 * @param <E> the event type
 */
public class EventLog<E extends Enum<E>> {

    private final String category;

    private EventLog( String category ) {
        this.category = category;
    }

    public static <E extends Enum<E>> EventLog<E> register( String category ) {
        return new EventLog<>( category );
    }

    /**
     * Writes one entry.
     * @param event the event
     * @param message the localized message
     * @param details further details, may be null
     */
    public void log( E event, String message, Object details ) {
        System.out.println( "[EventLog " + category + "] " + Instant.now() + " " + event.name() + ": " + message + (details == null ? "" : " " + details) );
    }
}
