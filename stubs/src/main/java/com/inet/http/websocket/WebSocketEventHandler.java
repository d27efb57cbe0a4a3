// Stand-in for the host's WebSocket support: only the members the help plugin calls. There is no WebSocket
// connection in the stand-in host: events are only logged.
package com.inet.http.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * Sends events to WebSocket clients; the stand-in logs them (info level).
 */
public class WebSocketEventHandler {

    private static final WebSocketEventHandler INSTANCE = new WebSocketEventHandler();

    private static final Logger LOGGER = LogManager.getLogger( "WebSocket" );

    public static WebSocketEventHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @param clientId the id of the receiving client
     * @param event creates the event
     */
    public void sendEvent( String clientId, Supplier<WebSocketEventData> event ) {
        WebSocketEventData data = event.get();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try {
            new Json().toJson( data.getData(), payload );
        } catch( IOException e ) {
            // the payload is only logged
        }
        LOGGER.info( "WebSocket event to " + clientId + ": " + data.getEventType() + " " + payload.toString( StandardCharsets.UTF_8 ) );
    }
}
