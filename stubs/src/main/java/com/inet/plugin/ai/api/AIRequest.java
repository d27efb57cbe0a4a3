// Stand-in for the host's AI plugin API: only the members the help plugin calls.
package com.inet.plugin.ai.api;

import java.util.Map;
import java.util.function.Consumer;

/**
 * An AI request: a prompt, the handler of the final response and, optionally, a handler of streamed chunks.
 */
public class AIRequest {

    private final String id;

    private final String prompt;

    private final ResponseHandler handler;

    private boolean streaming;

    private Consumer<StreamChunk> streamHandler;

    /**
     * @param id the request type id
     * @param prompt the prompt
     * @param handler receives the final response
     * @param systemPrompt an optional system prompt (not evaluated by the stand-in)
     * @param options optional provider options (not evaluated by the stand-in)
     */
    public AIRequest( String id, String prompt, ResponseHandler handler, String systemPrompt, Map<String, String> options ) {
        this.id = id;
        this.prompt = prompt;
        this.handler = handler;
    }

    public String getId() {
        return id;
    }

    public String getPrompt() {
        return prompt;
    }

    public ResponseHandler getHandler() {
        return handler;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setStreaming( boolean streaming ) {
        this.streaming = streaming;
    }

    public Consumer<StreamChunk> getStreamHandler() {
        return streamHandler;
    }

    public void setStreamHandler( Consumer<StreamChunk> streamHandler ) {
        this.streamHandler = streamHandler;
    }
}
