// Stand-in for the host's WebSocket support: only the members the help plugin calls.
package com.inet.http.websocket;

/**
 * An event for a WebSocket client: an event type and its payload.
 */
public class WebSocketEventData {

    private final String eventType;

    private final Object data;

    public WebSocketEventData( String eventType, Object data ) {
        this.eventType = eventType;
        this.data = data;
    }

    public String getEventType() {
        return eventType;
    }

    public Object getData() {
        return data;
    }
}
