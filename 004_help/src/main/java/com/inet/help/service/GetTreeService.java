package com.inet.help.service;

import com.inet.help.HelpManager;
import com.inet.help.api.model.HelpPageList;
import com.inet.help.pagecache.PageSource;
import com.inet.http.servlet.ClientLocale;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Service method that delivers the help tree to the client.
 */
public class GetTreeService extends ServiceMethod<Void, HelpPageList> {

    /**
     * Passed unchanged into every built tree.
     */
    private boolean includeAll;

    private HelpManager helpAdmin;

    /**
     * @param helpAdmin  the help manager.
     * @param includeAll flag passed on to the built tree.
     */
    public GetTreeService(HelpManager helpAdmin, boolean includeAll) {
        this.helpAdmin = helpAdmin;
        this.includeAll = includeAll;
    }

    /**
     * Builds the complete menu tree including the plugin's contributions.
     */
    public HelpPageList buildTree(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                 Void data) {
        // Uses the client locale bound to the current thread.
        Locale locale = ClientLocale.getThreadLocale();
        // Passed as a method reference so an override of getModuleId decides module membership.
        return HelpPageTreeBuilder.build(helpAdmin, locale, includeAll, this::getModuleId);
    }

    /**
     * Helper function to get the id of an {@link PageSource}
     *
     * @param source The provider to get the id from.
     * @return The id.
     */
    protected String getModuleId(PageSource source) {
        // Returns null for providers not loaded by a plugin classloader, so their pages land in
        // the other-modules list.
        return HelpPageTreeBuilder.pluginIdOf(source);
    }

    @Override
    public String getMethodName() {
        return "getTree";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public HelpPageList invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data)
            throws IOException {
        return buildTree(request, response, data);
    }
}
