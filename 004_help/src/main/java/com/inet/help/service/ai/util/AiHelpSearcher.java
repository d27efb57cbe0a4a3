package com.inet.help.service.ai.util;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.help.search.PageTextExtractor;
import com.inet.help.service.ai.model.AiHelpSearchSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Runs the given queries and aggregates candidate pages with extracted text and metadata.
 */
public class AiHelpSearcher {

    private final HelpManager helpService;

    public AiHelpSearcher(@Nonnull HelpManager helpService) {
        this.helpService = helpService;
    }

    /**
     * Runs each query in {@code queries} in order and aggregates deduplicated results.
     *
     * @param locale  locale for searching and page content
     * @param queries queries to run, in order
     * @param limit   maximum total number of distinct sources to return
     * @return unique page sources
     */
    public @Nonnull List<AiHelpSearchSource> collectSources(@Nonnull Locale locale, @Nonnull List<@Nonnull String> queries, int limit) {
        // Keyed by page key, so a page found by several queries appears once, in first-found
        // order.
        LinkedHashMap<String, AiHelpSearchSource> byKey = new LinkedHashMap<>();
        int order = 0;

        for (String query : queries) {
            // Each query asks only for the slots still free. For example, with limit 10 and 7
            // found, the search requests 3. Duplicates can leave fewer new pages than that. A
            // limit of 0 or less searches nothing.
            int remaining = limit - byKey.size();
            if (remaining <= 0) {
                break;
            }
            // A failing query is logged and skipped, and later queries still run. Pages it had
            // already added are kept.
            try {
                List<InternalHelpPage> pages = helpService.searchPages(locale, query, remaining);
                for (InternalHelpPage page : pages) {
                    // Checked before fetching content, so duplicate pages are never loaded or
                    // extracted.
                    if (byKey.containsKey(page.getKey())) {
                        continue;
                    }
                    String title = helpService.getPageDisplayName(page);
                    String content = helpService.getHelpPageContent(locale, page.getKey());
                    String text = PageTextExtractor.extractText(content);
                    String url = HelpPageFunctions.sanitizedHelpPageURL(title, page.getKey());
                    // The order index runs across all queries, so it records overall discovery
                    // rank.
                    byKey.put(page.getKey(), new AiHelpSearchSource(title, page.getKey(), url, text, order++));
                    if (byKey.size() >= limit) {
                        break;
                    }
                }
            } catch (RuntimeException ex) {
                HelpServerPlugin.LOGGER.warn("AI help search failed for query \"" + query + "\"", ex);
            }
        }

        return new ArrayList<>(byKey.values());
    }
}
