// Stand-in for the host's AI plugin API: only the members the help plugin calls.
package com.inet.plugin.ai.api;

/**
 * A piece of a streamed answer.
 */
public class StreamChunk {

    private final String text;

    public StreamChunk( String text ) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
