package com.inet.help.service;

import com.inet.help.HelpManager;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.HelpPageSearchServiceDescription;
import com.inet.help.model.HelpSearchServiceResult;
import com.inet.plugin.help.HelpSearchRecord;
import com.inet.plugin.help.HelpSearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared helpers for turning the {@link HelpManager} search results into the client-facing
 * {@link HelpSearchServiceResult}.
 */
public final class HelpPageSearch {

    /**
     * Runs a help search and maps the result into the service's description type plus
     * the current searchable-token set.
     */
    @Nonnull
    public static HelpSearchServiceResult search(@Nonnull HelpManager helpAdmin, @Nonnull Locale locale,
                                                 @Nullable String query) {
        // A cap of 0 means every matching record is returned.
        return search(helpAdmin, locale, query, 0);
    }

    /**
     * Variant that caps the number of returned descriptions; {@code maxResults <= 0}
     * means "no cap".
     */
    @Nonnull
    public static HelpSearchServiceResult search(@Nonnull HelpManager helpAdmin, @Nonnull Locale locale,
                                                 @Nullable String query, int maxResults) {
        // The help manager's result order is kept, so a cap retains the first maxResults records.
        HelpSearchResult result = helpAdmin.search(locale, query);
        List<HelpPageSearchServiceDescription> descriptions =
                result.getHelpPageRecords().stream()
                        .map(HelpPageSearch::toDescription)
                        .collect(Collectors.toList());
        if (maxResults > 0 && descriptions.size() > maxResults) {
            // The sublist is copied so the result does not hold a view backed by the full list.
            descriptions = new ArrayList<>(descriptions.subList(0, maxResults));
        }
        // The query is echoed back as given and may be null.
        return new HelpSearchServiceResult(descriptions, query, result.getSearchableTokens());
    }

    @Nonnull
    private static HelpPageSearchServiceDescription toDescription(@Nonnull HelpSearchRecord record) {
        return HelpPageSearchServiceDescription.from(record,
                HelpPageFunctions.sanitizedHelpPageURL(record.getPageTitle(), record.getKey()));
    }
}
