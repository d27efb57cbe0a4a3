package com.inet.help.service;

import com.inet.help.HelpManager;
import com.inet.help.model.HelpSearchServiceResult;
import com.inet.http.servlet.ClientLocale;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Service method that searches the help pages for the client's input.
 */
public class SearchService extends ServiceMethod<StringWrapped, HelpSearchServiceResult> {

    private HelpManager helpAdmin;

    /**
     * @param helpAdmin the help manager.
     */
    public SearchService(HelpManager helpAdmin) {
        this.helpAdmin = helpAdmin;
    }

    /**
     * Handles the user input and fetches all search results from the help manager to convert
     * them into {@link com.inet.help.model.HelpPageSearchServiceDescription} records.
     */
    public HelpSearchServiceResult handleSearch(@Nonnull HttpServletRequest request,
                                                @Nonnull HttpServletResponse response, StringWrapped data) {
        // Uses the thread's client locale with no result cap. data must be non-null, but its
        // wrapped string may be null.
        return HelpPageSearch.search(helpAdmin, ClientLocale.getThreadLocale(), data.getData());
    }

    @Override
    public String getMethodName() {
        return "search";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public HelpSearchServiceResult invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                          StringWrapped data) throws IOException {
        return handleSearch(request, response, data);
    }
}
