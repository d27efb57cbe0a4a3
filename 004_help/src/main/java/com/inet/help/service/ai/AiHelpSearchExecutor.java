/*
 * Answers a help question in stages: a cache lookup, expansion into sub-queries, collection of
 * matching help sources, a prompt, and a streaming request to the AI communicator. The calling
 * thread waits on this object's monitor while the provider's callbacks fill answerBuffer and set
 * aiResponse. When a client id is present, each stage and each streamed text chunk is pushed to
 * that client as a WebSocket event. The Markdown answer is converted to HTML, and it is cached
 * only when the provider finished without an error.
 */
package com.inet.help.service.ai;

import com.inet.annotations.JsonData;
import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.service.ai.model.AiHelpSearchSource;
import com.inet.help.service.ai.util.AiHelpSearcher;
import com.inet.help.service.ai.util.AiHelpPromptBuilder;
import com.inet.help.service.ai.util.QueryExpander;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.api.StreamChunk;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Executes AI-powered help searches on the server side. Expands the user query into sub-queries,
 * searches for relevant help content, and sends the prompt to the configured AI provider.
 * Progress is delivered to the client via WebSocket events.
 */
public class AiHelpSearchExecutor {

    private final String clientId;

    private final String query;

    private final Locale locale;

    private final int maxQueries;

    private final int topK;

    private final HelpManager helpAdmin;

    private final Communicator communicator;

    private final String extraInstructions;

    /**
     * When true, the wait loop stops early and any collected text is discarded, so execute returns
     * null.
     */
    private boolean cancelled;

    /**
     * Guarded by this object's monitor. It holds either the streamed chunks or, when nothing was
     * streamed, the text of the final response.
     */
    private final StringBuilder answerBuffer = new StringBuilder();

    /**
     * Set by the response handler under the monitor. A non-null value ends the wait loop in
     * execute.
     */
    private AIResponse aiResponse;

    public AiHelpSearchExecutor(@Nullable String clientId, @Nonnull String query, @Nonnull Locale locale,
                                int maxQueries, int topK, @Nonnull HelpManager helpAdmin,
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
     * Runs the full AI help search pipeline: expand query, search, build prompt, send to AI.
     *
     * @return the AI-generated answer as an HTML string, or {@code null} if the search failed,
     * was cancelled, or no AI provider is configured
     */
    @Nullable
    public String execute() {
        long totalStart = System.currentTimeMillis();
        String cacheKey = AiAnswerCache.cacheKey(locale, query);
        // On a hit, expansion, retrieval and the AI call are all skipped, and the whole cached
        // Markdown is sent to the client as a single progress chunk.
        AiAnswerCache.CachedAnswer cached = AiAnswerCache.getCachedAnswer(cacheKey);
        if (cached != null) {
            String responseText = cached.getResponseText();
            if (clientId != null) {
                sendProgress(responseText);
            }
            return new MarkDown2Html().convert(responseText);
        }

        // Step 1: Query expansion
        if (clientId != null) {
            sendProgress(HelpServerPlugin.MSG.getMsg("help.aiSearch.progress.expanding") + "\n\n");
        }
        List<String> queries = new QueryExpander().expandQuery(communicator, query, maxQueries, locale);
        long tExpand = System.currentTimeMillis();

        // With a single query the expansion added nothing, so no "expanded" message is sent.
        if (clientId != null && queries.size() > 1) {
            sendProgress(HelpServerPlugin.MSG.getMsg("help.aiSearch.progress.expanded"
                    , queries.size()) + "\n\n");
        }

        // Step 2: Searching help content
        if (clientId != null) {
            sendProgress(HelpServerPlugin.MSG.getMsg("help.aiSearch.progress.searching") + "\n\n");
        }

        List<AiHelpSearchSource> sources =
                new AiHelpSearcher(helpAdmin).collectSources(locale, queries, topK);
        long tRetrieve = System.currentTimeMillis();

        if (clientId != null) {
            sendProgress(HelpServerPlugin.MSG.getMsg("help.aiSearch.progress.found"
                    , sources.size()) + "\n\n");
        }

        // Step 3: Check AI provider before generating
        if (communicator == null) {
            HelpServerPlugin.LOGGER.warn("AI provider is not configured for help search");
            return null;
        }

        // Step 4: Generating answer
        if (clientId != null) {
            sendProgress(HelpServerPlugin.MSG.getMsg("help.aiSearch.progress.generating") + "\n\n");
        }

        String prompt = new AiHelpPromptBuilder().buildPrompt(query, sources, extraInstructions);

        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean streamed = new AtomicBoolean(false);

        ResponseHandler handler = new ResponseHandler() {

            // Runs once with the final response. When chunks were already streamed, the final text
            // is not appended again, which prevents a doubled answer. Without a stream handler,
            // streamed stays false and the final text becomes the answer. notifyAll wakes the
            // waiting thread in execute.
            @Override
            public void handle(@Nonnull AIResponse response) {
                synchronized (AiHelpSearchExecutor.this) {
                    aiResponse = response;
                    if (response.getErrorText() != null) {
                        HelpServerPlugin.LOGGER.error("AI help search error: " + response.getErrorText());
                    } else if (!streamed.get() && response.getResponseText() != null) {
                        answerBuffer.append(response.getResponseText());
                        if (clientId != null) {
                            sendProgress(response.getResponseText());
                        }
                    }
                    AiHelpSearchExecutor.this.notifyAll();
                }
                latch.countDown();
            }
        };

        AIRequest aiRequest = new AIRequest("help-ai-search", prompt, handler, null, null);
        aiRequest.setStreaming(true);

        if (clientId != null) {
            // A stream handler is set only when there is a client to receive chunks. Each chunk is
            // appended and forwarded under the monitor, so the buffer and the streamed flag change
            // together.
            aiRequest.setStreamHandler((StreamChunk chunk) -> {
                String text = chunk.getText();
                synchronized (AiHelpSearchExecutor.this) {
                    streamed.set(true);
                    answerBuffer.append(text);
                    sendProgress(text);
                }
            });
        }

        // The request is started while the monitor is held. wait() releases the monitor so the
        // callbacks can run, and the reentrant lock also allows a communicator that calls back on
        // this same thread.
        synchronized (this) {
            communicator.runRequest(aiRequest);
            try {
                long timeoutMillis = 30_000;
                long waitStart = System.currentTimeMillis();
                while (aiResponse == null && !cancelled) {
                    long elapsed = System.currentTimeMillis() - waitStart;
                    if (elapsed >= timeoutMillis) {
                        break;
                    }
                    // The wait is split into slices of at most one second, capped at the remaining
                    // time. For example, after 29.5 s have elapsed the last wait is 500 ms, and
                    // the loop ends at 30 s even if no response has arrived.
                    wait(Math.min(1000, timeoutMillis - elapsed));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        long tAi = System.currentTimeMillis();

        // Check for error response before processing
        if (aiResponse != null && aiResponse.getErrorText() != null) {
            HelpServerPlugin.LOGGER.error("AI help search error: " + aiResponse.getErrorText());
            return null;
        }

        String answer;
        // completed is false after a timeout (aiResponse is still null), and it controls whether
        // the answer may be cached.
        boolean completed;
        synchronized (this) {
            answer = answerBuffer.toString();
            completed = aiResponse != null && aiResponse.getErrorText() == null;
        }
        // If the buffer is empty but a final response text exists, that text is used as the
        // answer.
        if (answer.isEmpty() && aiResponse != null && aiResponse.getResponseText() != null) {
            answer = aiResponse.getResponseText();
        }
        // After a timeout, any text streamed so far is still returned but not cached.
        if (!cancelled && answer != null && !answer.isEmpty()) {
            String htmlContent = new MarkDown2Html().convert(answer);
            if (completed) {
                AiAnswerCache.cacheAnswer(cacheKey, answer, sources, queries);
            }
            // The log line gives the time of each stage: expansion from start, retrieval after
            // expansion, and the AI wait after retrieval.
            HelpServerPlugin.LOGGER.info("AI help search query=\"" + query + "\" expand=" + ( tExpand - totalStart) +
                    "ms retrieve=" + (tRetrieve - tExpand) + "ms ai=" + (tAi - tRetrieve) + "ms sources=" + sources.size());
            return htmlContent;
        }
        return null;
    }

    /**
     * Sends a progress chunk (answer text or status message) to the client via WebSocket.
     */
    private void sendProgress(@Nullable String text) {
        // Every progress send goes through this check, so a null client id or empty text never
        // produces an event.
        if (clientId == null || StringFunctions.isEmpty(text)) {
            return;
        }
        try {
            AIChunk data = new AIChunk();
            data.id = "help-search";
            data.text = text;
            WebSocketEventHandler.getInstance().sendEvent(clientId, () -> new WebSocketEventData("ai.progress.chunk", data));
        } catch (Exception e) {
            HelpServerPlugin.LOGGER.debug("Failed to send WebSocket chunk event", e);
        }
    }

    /**
     * Payload of the WebSocket progress chunk event.
     */
    @JsonData
    public static class AIChunk {

        private String id;

        private String text;
    }
}
