package com.inet.help.service;

import com.inet.annotations.JsonData;
import com.inet.authentication.AccessForbiddenException;
import com.inet.config.ConfigValue;
import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.model.AiHelpSearchRequest;
import com.inet.help.service.ai.AiHelpConfig;
import com.inet.help.service.ai.AiHelpSearchExecutor;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.Communicator;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Service method for AI-powered semantic help search. Accepts a user query and returns the
 * AI-generated answer as pre-rendered HTML. Progress information is delivered via WebSocket.
 */
public class AiHelpSearchService extends ServiceMethod<AiHelpSearchRequest, AiHelpSearchService.HtmlAnswer> {

    /**
     * Response wrapper with the rendered HTML content.
     */
    @JsonData
    public record HtmlAnswer(String htmlContent) {

    }

    private final HelpManager helpAdmin;

    /**
     * Creates the service with the given {@link HelpManager}.
     *
     * @param helpAdmin the help manager for accessing help page records
     */
    public AiHelpSearchService(HelpManager helpAdmin) {
        this.helpAdmin = helpAdmin;
    }

    /**
     * Performs an AI-powered help search for the given user query.
     *
     * @param request  the HTTP servlet request
     * @param response the HTTP servlet response
     * @param search   the search request with the user query and optional parameters
     * @return the AI-generated answer as HTML
     * @throws IOException if an I/O error occurs
     */
    public HtmlAnswer searchHelp(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                 AiHelpSearchRequest search) throws IOException {

        // A null request is handled like an empty query, and the empty-query error is reported
        // before the disabled check.
        String query = search != null ? search.getQuery() : null;
        if (StringFunctions.isEmpty(query)) {
            throw new ClientMessageException(HelpServerPlugin.MSG.getMsg("help.aiSearch.error.emptyQuery"));
        }
        // Only an explicit TRUE config value enables the search, so a missing or unparsed value
        // rejects the call here.
        if (!isAiSearchEnabled()) {
            throw new AccessForbiddenException(HelpServerPlugin.MSG.getMsg("help.aiSearch.error.disabled"));
        }
        Objects.requireNonNull(query);

        // Resolve locale from request or thread context
        Locale locale = resolveLocale(search);

        // Get parameters
        int maxQueries = clampOrDefault(search != null ? search.getMaxQueries() : null, 1, 5, 5);
        // Out-of-range values are clamped, not rejected. For example, maxQueries 0 becomes 1 and 9
        // becomes 5, topK 50 becomes 20, and a missing topK becomes 8.
        int topK = clampOrDefault(search != null ? search.getTopK() : null, 1, 20, 8);
        String clientId = search != null ? search.getClientId() : null;

        // Get AI communicator, fail early if no provider is configured
        Communicator communicator = getCommunicator();
        // A missing provider is checked here so the client gets a specific message. Otherwise the
        // executor would still run expansion and search and then return only null.
        if (communicator == null) {
            HelpServerPlugin.LOGGER.warn("AI provider is not configured for help search");
            throw new ClientMessageException(HelpServerPlugin.MSG.getMsg("help.aiSearch.error.noProvider"));
        }

        // Execute the search
        String answer = createExecutor(clientId, query, locale, maxQueries, topK, communicator,
                (String) new ConfigValue(AiHelpConfig.EXTRA_INSTRUCTIONS).get()).execute();

        // A null result covers an AI error, cancellation, interruption, and a timeout with no text
        // received.
        if (answer == null) {
            throw new ClientMessageException(HelpServerPlugin.MSG.getMsg("help.aiSearch.error"));
        }

        return new HtmlAnswer(answer);
    }

    @Override
    public String getMethodName() {
        return "help.aiSearch";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * A locale tag sent with the request takes precedence over the thread's client locale. An
     * ill-formed tag does not throw; Locale.forLanguageTag yields a partial or undetermined
     * locale.
     */
    private Locale resolveLocale(AiHelpSearchRequest search) {
        String localeTag = search != null ? search.getLocale() : null;
        if (!StringFunctions.isEmpty(localeTag)) {
            return Locale.forLanguageTag(localeTag);
        }
        return ClientLocale.getThreadLocale();
    }

    /**
     * Returns def only for null. Otherwise the value is bounded to [min, max], e.g.
     * clampOrDefault(-3, 1, 20, 8) is 1.
     */
    private int clampOrDefault(Integer value, int min, int max, int def) {
        if (value == null) {
            return def;
        }
        return Math.max(min, Math.min(max, value));
    }

    protected boolean isAiSearchEnabled() {
        ConfigValue configValue = new ConfigValue(AiHelpConfig.ACTIVE);
        return Boolean.TRUE.equals(configValue.get());
    }

    /**
     * An empty, blank or "__DEFAULT__" manual provider selects the default communicator. Without a
     * provider manager the result is null.
     */
    protected Communicator getCommunicator() {
        AIProviderManager manager = AIProviderManager.getInstance();
        Communicator communicator = null;
        if (manager != null) {
            String manualProvider =
                    (String) new ConfigValue(AiHelpConfig.MANUAL_PROVIDER).get(); // Manually selected provider name
            if (manualProvider != null && !manualProvider.isBlank() && !"__DEFAULT__".equals(manualProvider)) {
                communicator = manager.getCommunicator(manualProvider);
            } else {
                communicator = manager.getDefaultCommunicator();
            }
        }
        return communicator;
    }

    /**
     * This is overridable so the executor can be substituted without changing searchHelp.
     */
    protected AiHelpSearchExecutor createExecutor(String clientId, String query, Locale locale, int maxQueries,
                                                  int topK, Communicator communicator, String extraInstructions) {
        return new AiHelpSearchExecutor(clientId, query, locale, maxQueries, topK, helpAdmin, communicator,
                extraInstructions);
    }

    @Override
    public HtmlAnswer invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                             AiHelpSearchRequest search) throws IOException {
        return searchHelp(request, response, search);
    }
}
