/*
 * Caches finished AI help answers in one static map shared by all requests, keyed by locale and
 * query. The executor builds a key with cacheKey, checks getCachedAnswer before doing any work,
 * and calls cacheAnswer only after a completed answer. Each entry also keeps the sources and
 * expanded queries that produced the answer.
 */
package com.inet.help.service.ai;

import com.inet.cache.MemoryStoreMap;
import com.inet.help.service.ai.model.AiHelpSearchSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cache for AI-generated answers. Sources and queries are cached alongside the response text.
 */
public class AiAnswerCache {


    /**
     * Cached AI answer entry containing the response text along with the sources and queries used
     * to generate it.
     */
    public static class CachedAnswer {

        private final String responseText;

        private final List<@Nonnull AiHelpSearchSource> sources;

        private final List<@Nonnull String> queries;

        /**
         * A null sources or queries list becomes an empty list. The queries list is copied, so
         * later changes to the caller's list do not reach the entry, while the sources list is
         * stored as passed.
         */
        CachedAnswer(@Nonnull String responseText, @Nullable List<@Nonnull AiHelpSearchSource> sources,
                     @Nullable List<@Nonnull String> queries) {
            this.responseText = responseText;
            this.sources = sources != null ? sources : Collections.emptyList();
            this.queries = queries != null ? new ArrayList<>(queries) : Collections.emptyList();
        }

        /**
         * Returns the cached AI response text.
         */
        @Nonnull
        public String getResponseText() {
            return responseText;
        }

    }

    private static final MemoryStoreMap<@Nonnull String, CachedAnswer> answerCache = new MemoryStoreMap<>(300, true);

    /**
     * Only surrounding whitespace is trimmed, and case is kept, so Locale.GERMANY with "  export
     * pdf " and with "export pdf" both give "de-DE|export pdf", while "Export PDF" gets its own
     * entry.
     */
    public static @Nonnull String cacheKey(@Nonnull Locale locale, @Nonnull String query) {
        return locale.toLanguageTag() + "|" + query.trim();
    }

    @Nullable
    public static CachedAnswer getCachedAnswer(@Nonnull String cacheKey) {
        return answerCache.get(cacheKey);
    }

    public static void cacheAnswer(@Nonnull String cacheKey, @Nonnull String frozenResponse, @Nonnull List<AiHelpSearchSource> frozenSources, @Nonnull List<@Nonnull String> frozenQueries) {
        answerCache.put(cacheKey, new CachedAnswer(frozenResponse, frozenSources, frozenQueries));
    }
}
