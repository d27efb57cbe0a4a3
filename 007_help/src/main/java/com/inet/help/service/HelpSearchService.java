/*
 * Searches the help index for a term in the client's locale and returns the hits with the original
 * term and the searchable tokens. Each hit is mapped through toServiceDescription, which attaches
 * a page URL built from the record's title and key. The method is published as "search" with
 * method type 1.
 */
package com.inet.help.service;

import com.inet.help.HelpAdmin;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.HelpPageSearchServiceDescription;
import com.inet.help.model.HelpSearchServiceResult;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.help.HelpSearchRecord;
import com.inet.plugin.help.HelpSearchResult;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Search the help repository for a search term.
 */
public class HelpSearchService extends ServiceMethod<StringWrapped, HelpSearchServiceResult> {

    private HelpAdmin helpAdmin;

    /**
     * Create a new instance of the {@link HelpSearchService} service.
     *
     * @param helpAdmin the helpAdmin instance
     */
    public HelpSearchService(HelpAdmin helpAdmin) {
        this.helpAdmin = helpAdmin;
    }

    @Override
    public HelpSearchServiceResult invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
                                             StringWrapped value) {
        // The locale comes from the current request thread, so the same term can produce different
        // hits for clients using different languages; value must be non-null here.
        HelpSearchResult searchResult = helpAdmin.search(ClientLocale.getThreadLocale(), value.getData());

        // Stream mapping keeps the order of getHelpPageRecords, so the client sees hits in the
        // order the search returned them.
        List<HelpPageSearchServiceDescription> records = searchResult.getHelpPageRecords().stream()
                .map(this::toServiceDescription)
                .collect(Collectors.toList());
        // The raw term is echoed back unchanged, next to the tokens the search actually used.
        return new HelpSearchServiceResult(records, value.getData(), searchResult.getSearchableTokens());
    }

    private HelpPageSearchServiceDescription toServiceDescription(HelpSearchRecord rec) {
        // The URL is derived from both the page title and the key, so two records with the same
        // title but different keys get distinct links.
        return HelpPageSearchServiceDescription.from(rec,
                HelpPageFunctions.sanitizedHelpPageURL(rec.getPageTitle(), rec.getKey()));
    }

    @Override
    public String getMethodName() {
        return "search";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

}
