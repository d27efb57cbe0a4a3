/*
 * Holds up to 300 finished AI help answers in one static map shared by all callers, so a repeated
 * question can skip the AI round trip. A caller first builds a key from locale and query, looks it
 * up with findCached, and after a fresh answer calls store under the same key.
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
 * Simple in-memory cache for AI help search responses.
 */
public class AiHelpSearchCache {

    private static final int MAX_ENTRIES = 300;

    private static final MemoryStoreMap<String, CachedResponse> cache =
            new MemoryStoreMap<>(MAX_ENTRIES, true);

    public static @Nonnull String buildCacheKey(@Nonnull Locale locale, @Nonnull String query) {
        // Example: locale "de" with query "  print  " gives "de|print"; outer spaces are ignored,
        // but case and inner spacing still produce different keys.
        return locale.toLanguageTag() + "|" + query.trim();
    }

    public static @Nullable CachedResponse findCached(@Nonnull String key) {
        return cache.get(key);
    }

    public static void store(@Nonnull String key, @Nonnull String answer,
                             @Nonnull List<AiHelpSearchSource> sources, @Nonnull List<String> queries) {
        cache.put(key, new CachedResponse(answer, sources, queries));
    }

    public static class CachedResponse {

        private final String answer;
        private final List<AiHelpSearchSource> sources;
        private final List<String> queries;

        CachedResponse(@Nonnull String answer, @Nullable List<AiHelpSearchSource> sources,
                       @Nullable List<String> queries) {
            this.answer = answer;
            // A null list becomes an empty list; queries are copied into a new list, while sources
            // keep the list that was passed in.
            this.sources = sources != null ? sources : Collections.<AiHelpSearchSource>emptyList();
            this.queries = queries != null ? new ArrayList<>(queries) : Collections.<String>emptyList();
        }

        public @Nonnull String getAnswer() {
            return answer;
        }

    }
}
