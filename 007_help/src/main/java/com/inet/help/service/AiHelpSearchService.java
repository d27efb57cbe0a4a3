package com.inet.help.service;

import com.inet.authentication.AccessForbiddenException;
import com.inet.config.ConfigValue;
import com.inet.help.HelpAdmin;
import com.inet.help.HelpServerPlugin;
import com.inet.help.model.AiHelpSearchRequest;
import com.inet.help.service.ai.AiHelpSearchConfig;
import com.inet.help.service.ai.AiHelpSearchExecutor;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.Communicator;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Provides AI-powered help search functionality.
 */
public class AiHelpSearchService extends ServiceMethod<AiHelpSearchRequest, Void> {

    private final HelpAdmin helpAdmin;

    /**
     * Create a new instance of the {@link AiHelpSearchService} service.
     *
     * @param helpAdmin the helpAdmin instance
     */
    public AiHelpSearchService(HelpAdmin helpAdmin) {
        this.helpAdmin = helpAdmin;
    }

    /**
     * Handle an AI-powered help search.
     *
     * @param request  the HTTP request
     * @param response the HTTP response
     * @param value    the search request
     * @return null (response is written directly)
     * @throws IOException if the response can not be written
     */
    @Override
    public Void invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                               AiHelpSearchRequest value) throws IOException {
        // A null request and an empty query are rejected the same way, and before the enabled
        // check, so the client gets the empty-query message even when AI search is switched off.
        String query = value != null ? value.getQuery() : null;
        if (StringFunctions.isEmpty(query)) {
            throw new ClientMessageException(HelpServerPlugin.MSG.getMsg("help.aiSearch.error.emptyQuery"));
        }

        // Disabled search is reported as forbidden rather than as a client message; only a stored
        // Boolean TRUE counts as enabled here.
        if (!isAiSearchEnabled()) {
            throw new AccessForbiddenException(HelpServerPlugin.MSG.getMsg("help.aiSearch.error.disabled"));
        }

        Objects.requireNonNull(query);
        Locale locale = resolveLocale(value);
        // Missing values take the default and others are clamped, e.g. maxQueries 0 becomes 1 and
        // 9 becomes 5; topK null becomes 8 and 50 becomes 20.
        int maxQueries = clampOrDefault(value != null ? value.getMaxQueries() : null, 1, 5, 5);
        int topK = clampOrDefault(value != null ? value.getTopK() : null, 1, 20, 8);
        String clientId = value != null ? value.getClientId() : null;

        Communicator communicator = findCommunicator();
        // A missing provider is reported to the client here, before the executor is built, so the
        // executor's own null check is not reached from this path.
        if (communicator == null) {
            HelpServerPlugin.LOGGER.warn("AI provider is not configured for help search");
            throw new ClientMessageException(HelpServerPlugin.MSG.getMsg("help.aiSearch.error.noProvider"));
        }

        AiHelpSearchExecutor executor = createExecutor(clientId, query, locale, maxQueries, topK, communicator,
                (String) new ConfigValue(AiHelpSearchConfig.extraInstructions).get());
        String responseText = executor.execute();
        // Null covers provider errors, interruption, and a wait that ends without any text; all of
        // them map to one generic error message.
        if (responseText == null) {
            throw new ClientMessageException(HelpServerPlugin.MSG.getMsg("help.aiSearch.error"));
        }

        // The answer is HTML written straight to the response as UTF-8, which is why invoke
        // returns null instead of a result object.
        response.setStatus(HttpServletResponse.SC_OK);
        AngularContentService.serveStaticContent(request, response,
                new FastByteArrayInputStream(responseText.getBytes(StandardCharsets.UTF_8)),
                System.currentTimeMillis(), "text/html; charset=utf-8", false);

        return null;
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
     * An explicit tag in the request wins over the thread's client locale; the chosen locale also
     * becomes part of the answer cache key.
     */
    private Locale resolveLocale(AiHelpSearchRequest value) {
        String localeTag = value != null ? value.getLocale() : null;
        if (!StringFunctions.isEmpty(localeTag)) {
            return Locale.forLanguageTag(localeTag);
        }
        return ClientLocale.getThreadLocale();
    }

    /**
     * Null gives the default, otherwise the value is limited to [min, max], e.g. (-3, 1, 5, 5)
     * gives 1 and (7, 1, 5, 5) gives 5.
     */
    private int clampOrDefault(Integer value, int min, int max, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        int val = value.intValue();
        if (val < min) {
            return min;
        }
        if (val > max) {
            return max;
        }
        return val;
    }

    /**
     * Check if AI search is enabled in configuration.
     *
     * @return true when AI search is enabled
     */
    protected boolean isAiSearchEnabled() {
        // Only Boolean.TRUE enables search; null or any other value disables it.
        @SuppressWarnings("unchecked")
        ConfigValue<Boolean> configSearchActive = new ConfigValue(AiHelpSearchConfig.searchActive);
        return Boolean.TRUE.equals(configSearchActive.get());
    }

    /**
     * Find the AI provider/communicator to use for search.
     *
     * @return the communicator or null if not configured
     */
    protected Communicator findCommunicator() {
        AIProviderManager aiPluginManager = AIProviderManager.getInstance();
        Communicator communicator = null;
        // Without a provider manager the result stays null.
        if (aiPluginManager != null) {
            ConfigValue<String> configProvider = new ConfigValue(AiHelpSearchConfig.manualProvider);
            String configuredProvider = configProvider.get();
            // Null, blank or "__DEFAULT__" select the default communicator; any other value is
            // looked up by name, and that lookup can yield null.
            if (configuredProvider != null && !configuredProvider.isBlank() && !"__DEFAULT__".equals(configuredProvider)) {
                communicator = aiPluginManager.getCommunicator(configuredProvider);
            } else {
                // use default
                communicator = aiPluginManager.getDefaultCommunicator();
            }
        }
        return communicator;
    }

    /**
     * Create the executor for AI help search.
     *
     * @param clientId the client ID for progress updates
     * @param query the search query
     * @param locale the locale
     * @param maxQueries maximum number of expanded queries
     * @param topK maximum number of search results
     * @param communicator the AI communicator
     * @param extraInstructions optional additional instructions for the AI
     * @return the executor
     */
    protected AiHelpSearchExecutor createExecutor(String clientId, String query, Locale locale,
                                                  int maxQueries, int topK, Communicator communicator,
                                                  String extraInstructions) {
        return new AiHelpSearchExecutor(clientId, query, locale,
                maxQueries, topK, helpAdmin, communicator, extraInstructions);
    }

}
