package com.inet.help.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * The JSON request of the service method "help.aiSearch": the user's question and optional search parameters.
 */
@JsonData
public class AiHelpSearchRequest {

    private String query;

    private String locale;

    private Integer maxQueries;

    private Integer topK;

    private String clientId;

    /**
     * Returns the user's question.
     */
    @Nullable
    public String getQuery() {
        return query;
    }

    /**
     * Returns the BCP-47 tag of the answer locale, or null for the client locale.
     */
    @Nullable
    public String getLocale() {
        return locale;
    }

    /**
     * Returns the maximum number of expanded search queries, or null for the default.
     */
    @Nullable
    public Integer getMaxQueries() {
        return maxQueries;
    }

    /**
     * Returns the maximum number of help pages sent to the AI, or null for the default.
     */
    @Nullable
    public Integer getTopK() {
        return topK;
    }

    /**
     * Returns the WebSocket client id that receives progress events, or null for none.
     */
    @Nullable
    public String getClientId() {
        return clientId;
    }
}
