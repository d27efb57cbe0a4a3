// Stand-in for the host's AI plugin API: only the members the help plugin calls.
package com.inet.plugin.ai.api;

/**
 * Receives the final response of an AI request.
 */
@FunctionalInterface
public interface ResponseHandler {

    /**
     * Called once when the request is done.
     * @param response the response, with either a text or an error text
     */
    void handle( AIResponse response );
}
