package com.inet.help.service.ai;

import com.inet.annotations.JsonData;
import com.inet.help.HelpAdmin;
import com.inet.help.HelpServerPlugin;
import com.inet.help.service.ai.model.AiHelpSearchSource;
import com.inet.help.service.ai.util.AiHelpPromptBuilder;
import com.inet.help.service.ai.util.AiHelpSearcher;
import com.inet.help.service.ai.util.AiQueryExpander;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ResponseHandler;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Executor for AI-powered help search. Handles the complete flow from query expansion
 * through context retrieval to answer generation.
 */
public class AiHelpSearchExecutor {

    private final String clientId;
    private final String query;
    private final Locale locale;
    private final int maxQueries;
    private final int topK;
    private final HelpAdmin helpAdmin;
    private final Communicator communicator;
    private final String extraInstructions;

    /**
     * Collects streamed chunks, or the complete response text when no chunk arrived.
     */
    private final StringBuilder answerBuilder = new StringBuilder();
    private boolean cancelled;
    /**
     * Set by the response handler while it holds this executor's monitor; the wait loop ends once
     * it is non-null.
     */
    private AIResponse aiResponse;

    /**
     * Create a new executor for AI help search.
     *
     * @param clientId the client ID for progress updates (can be null)
     * @param query the user's question
     * @param locale the locale
     * @param maxQueries maximum number of expanded queries
     * @param topK maximum number of search results to include
     * @param helpAdmin the help admin for searching
     * @param communicator the AI provider communicator
     * @param extraInstructions optional additional instructions for the AI
     */
    public AiHelpSearchExecutor(@Nullable String clientId, @Nonnull String query, @Nonnull Locale locale,
                                int maxQueries, int topK, @Nonnull HelpAdmin helpAdmin,
                                @Nullable Communicator communicator, @Nullable String extraInstructions) {
        this.clientId = clientId;
        this.query = query;
        this.locale = locale;
        this.maxQueries = maxQueries;
        this.topK = topK;
        this.helpAdmin = helpAdmin;
        this.communicator = communicator;
        this.extraInstructions = extraInstructions;
    }

    /**
     * Execute the AI help search and generate the answer.
     *
     * @return the generated answer as HTML, or null if cancelled or error
     */
    public @Nullable String execute() {
        long start = System.currentTimeMillis();
        // A cache hit skips expansion, retrieval and the AI call, sends the cached markdown as one
        // progress message, and needs no communicator.
        String cacheKey = AiHelpSearchCache.buildCacheKey(locale, query);
        AiHelpSearchCache.CachedResponse cached = AiHelpSearchCache.findCached(cacheKey);
        if (cached != null) {
            String answer = cached.getAnswer();
            if (clientId != null) {
                sendProgress(answer);
            }
            return new MarkDown2Html().convert(answer);
        }
        if (clientId != null) {
            sendProgress(HelpServerPlugin.MSG.getMsg("help.aiSearch.progress.expanding") + "\n\n");
        }
        List<String> expandedQueries = new AiQueryExpander().expandQuery(communicator, query, maxQueries, locale);
        long expanded = System.currentTimeMillis();

        // The expansion message is sent only when more than one query resulted.
        if (clientId != null && expandedQueries.size() > 1) {
            sendProgress(HelpServerPlugin.MSG.getMsg("help.aiSearch.progress.expanded",
                    Integer.valueOf(expandedQueries.size())) + "\n\n");
        }

        if (clientId != null) {
            sendProgress(HelpServerPlugin.MSG.getMsg("help.aiSearch.progress.searching") + "\n\n");
        }
        
        AiHelpSearcher searcher = new AiHelpSearcher(helpAdmin);
        List<AiHelpSearchSource> sources = searcher.search(locale, expandedQueries, topK);
        long retrieved = System.currentTimeMillis();
        
        if (clientId != null) {
            sendProgress(HelpServerPlugin.MSG.getMsg("help.aiSearch.progress.found",
                    Integer.valueOf(sources.size())) + "\n\n");
        }
        
        // Generate answer
        if (communicator == null) {
            // Expansion and retrieval have already run at this point; without a communicator no
            // answer is generated and null is returned.
            HelpServerPlugin.LOGGER.warn("AI provider is not configured for help search");
            return null;
        }
        
        if (clientId != null) {
            sendProgress(HelpServerPlugin.MSG.getMsg("help.aiSearch.progress.generating") + "\n\n");
        }
        
        AiHelpPromptBuilder promptBuilder = new AiHelpPromptBuilder();
        String prompt = promptBuilder.buildPrompt(query, sources, extraInstructions);
        
        CountDownLatch latch = new CountDownLatch(1);

        // Once a chunk has streamed, the final response text is not appended again, so the answer
        // is not duplicated.
        AtomicBoolean sawChunk = new AtomicBoolean(false);
        ResponseHandler responseHandler = new ResponseHandler() {
            @Override
            public void handle(@Nonnull AIResponse response) {
                synchronized (AiHelpSearchExecutor.this) {
                    aiResponse = response;
                    if (response.getErrorText() != null) {
                        HelpServerPlugin.LOGGER.error("AI help search error: " + response.getErrorText());
                    } else if (!sawChunk.get() && response.getResponseText() != null) {
                        // Fallback in case streaming was not used or chunks were not delivered.
                        answerBuilder.append(response.getResponseText());
                        if (clientId != null) {
                            sendProgress(response.getResponseText());
                        }
                    }
                    AiHelpSearchExecutor.this.notifyAll();
                }
                latch.countDown(); // Signal completion
            }
        };

        AIRequest request = new AIRequest("help-ai-search", prompt, responseHandler, null, null);
        request.setStreaming(true);
        // Without a client id no stream handler is set, and the answer comes only from the final
        // response text.
        if (clientId != null) {
            request.setStreamHandler(chunk -> {
                String text = chunk.getText();
                if (!StringFunctions.isEmpty(text)) {
                    synchronized (AiHelpSearchExecutor.this) {
                        sawChunk.set(true);
                        answerBuilder.append(text);
                    }
                    sendProgress(text); // Send each chunk as it arrives
                }
            });
        }

        // runRequest runs inside the monitor. A handler on another thread blocks until wait
        // releases the monitor, so its notifyAll cannot be missed; a handler on this thread
        // re-enters the monitor.
        synchronized (this) {
            communicator.runRequest(request);
            
            // Wait for response with timeout
            try {
                // Waits in slices of at most 1 s up to 30 s in total, e.g. 29.4 s in gives a 600
                // ms wait. A timeout falls through with whatever chunks arrived.
                long timeout = 30000; // 30 seconds
                long waitStart = System.currentTimeMillis();
                while (aiResponse == null && !cancelled 
                        && (System.currentTimeMillis() - waitStart) < timeout) {
                    wait(Math.max(1, Math.min(1000, timeout - (System.currentTimeMillis() - waitStart))));
                }
            } catch (InterruptedException ex) {
                // The interrupt flag is restored and no answer is returned.
                Thread.currentThread().interrupt();
                return null;
            }
        }

        long generated = System.currentTimeMillis();
        
        if (aiResponse != null && aiResponse.getErrorText() != null) {
            HelpServerPlugin.LOGGER.error("AI help search error: " + aiResponse.getErrorText());
            return null;
        }
        
        // Get the complete answer
        // When streaming, the response text accumulates; we already sent chunks via WebSocket
        String responseText;
        boolean complete;
        synchronized (this) {
            responseText = answerBuilder.toString();
            complete = aiResponse != null && aiResponse.getErrorText() == null;
        }
        if (responseText.isEmpty() && aiResponse != null && aiResponse.getResponseText() != null) {
            responseText = aiResponse.getResponseText();
        }
        
        // Empty or cancelled results are neither converted nor cached.
        if (cancelled || responseText == null || responseText.isEmpty()) {
            return null;
        }
        
        // Convert markdown to HTML
        MarkDown2Html converter = new MarkDown2Html();
        String html = converter.convert(responseText);

        // Only complete, non-empty answers are cached, as markdown; cache hits convert them to HTML again.
        if (complete) {
            AiHelpSearchCache.store(cacheKey, responseText, sources, expandedQueries);
        }
        HelpServerPlugin.LOGGER.info("AI help search query=\"" + query + "\""
                + " expand=" + (expanded - start) + "ms"
                + " retrieve=" + (retrieved - expanded) + "ms"
                + " ai=" + (generated - retrieved) + "ms"
                + " sources=" + sources.size());
        
        return html;
    }

    /**
     * Send a progress message to the client via WebSocket.
     *
     * @param message the progress message
     */
    private void sendProgress(@Nullable String message) {
        // Nothing is sent without a client id or with empty text.
        if (clientId == null || StringFunctions.isEmpty(message)) {
            return;
        }
        
        // A failed send is logged at debug level and never aborts the search.
        try {
            AIChunk chunk = new AIChunk();
            chunk.id = "help-search";
            chunk.text = message;
            WebSocketEventHandler.getInstance().sendEvent(clientId, () -> new WebSocketEventData("ai.progress.chunk", chunk));
        } catch (Exception ex) {
            // Ignore WebSocket errors - not critical
            HelpServerPlugin.LOGGER.debug("Failed to send WebSocket chunk event", ex);
        }
    }

    /**
     * Serialized as the payload of the "ai.progress.chunk" event, with id "help-search".
     */
    @JsonData
    public static class AIChunk {
        private String id;
        private String text;
    }
}
