// Stand-in for the host's AI plugin API: only the members the help plugin calls.
package com.inet.plugin.ai.api;

/**
 * The final response of an AI request: the answer text, or an error text.
 */
public class AIResponse {

    private final String responseText;

    private final String errorText;

    /**
     * @param responseText the answer, null on error
     * @param errorText the error, null on success
     */
    public AIResponse( String responseText, String errorText ) {
        this.responseText = responseText;
        this.errorText = errorText;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getErrorText() {
        return errorText;
    }
}
