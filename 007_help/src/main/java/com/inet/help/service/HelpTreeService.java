package com.inet.help.service;

import com.inet.config.ConfigurationManager;
import com.inet.help.HelpAdmin;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.model.HelpPageDescription;
import com.inet.help.api.model.HelpPageList;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.help.pagecache.HelpPageProvider;
import com.inet.help.service.ai.AiHelpSearchConfig;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.DependencyClassLoader;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Build a {@link HelpPageList} form the current known {@link HelpPage}s. It is possible to include hidden {@link
 * HelpPage}s.
 */
public class HelpTreeService extends ServiceMethod<Void, HelpPageList> {

    private boolean includeHidden;
    private HelpAdmin helpAdmin;
    private final static Comparator<HelpPageDescription> descriptionOrder = (o1, o2) -> o1.compareTo(o2);

    /**
     * Create a new instance of the {@link HelpTreeService} service.
     *
     * @param helpAdmin     the helpAdmin instance
     * @param includeHidden include hidden help pages
     */
    public HelpTreeService(HelpAdmin helpAdmin, boolean includeHidden) {
        this.helpAdmin = helpAdmin;
        this.includeHidden = includeHidden;
    }

    @Override
    public HelpPageList invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, Void value) {
        // This call can hold the request thread for about 30 seconds while the search cache for
        // the locale is still being built.
        boolean hidden = includeHidden;
        Locale locale = ClientLocale.getThreadLocale();
        
        // Wait for search cache to be initialized before generating tree
        awaitSearchCache(locale);
        
        HelpPageDescription core = null; // should this be only one page?
        List<HelpPageDescription> modules = new ArrayList<>();
        List<HelpPageDescription> user = new ArrayList<>();

        List<InternalHelpPage> rootHelpPages = helpAdmin.getRootHelpPages(locale);
        String coreId = ServerPluginManager.getInstance().getCorePluginId();
        // A null root list gives a null core and empty module and user lists.
        if (rootHelpPages != null) {
            for (InternalHelpPage page : rootHelpPages) {
                // The copy is extended with the page's own key, so both the main key and the
                // alternative keys are matched.
                List<String> keys = new ArrayList<>(page.getAlternativeKeys());
                keys.add(page.getKey());
                // Only the first page whose keys contain the core plugin id becomes core; a later
                // match is classified like any other page.
                if (core == null && keys.contains(coreId)) {
                    core = HelpPageFunctions.convertHelpPagesToDescriptions(page);
                } else {
                    boolean isModulePage = false;
                    for (HelpPageProvider hpp : page.getOriginatingProviders()) {
                        String pluginId = resolvePluginId(hpp);
                        // Providers without a plugin id cannot mark a page as a module page.
                        if (pluginId == null) {
                            continue;
                        }
                        // A page is a module page when its keys contain "module_" plus the id of
                        // one of its originating plugins; the break adds it only once.
                        if (keys.contains("module_" + pluginId)) {
                            isModulePage = true;
                            modules.add(HelpPageFunctions.convertHelpPagesToDescriptions(page));
                            break;
                        }
                    }
                    if (!isModulePage) {
                        user.add(HelpPageFunctions.convertHelpPagesToDescriptions(page));
                    }
                }
            }
        }
        // Sorting makes the order independent of provider registration order.
        modules.sort(descriptionOrder);
        user.sort(descriptionOrder);
        
        boolean aiSearchEnabled = isAiSearchEnabled();
        return new HelpPageList(core, modules, user, hidden, aiSearchEnabled);
    }

    /**
     * Check if the AI-powered help search feature is enabled.
     *
     * @return true if AI search is enabled, false otherwise
     */
    protected boolean isAiSearchEnabled() {
        String activeValue = ConfigurationManager.getInstance().getCurrent()
                .get(AiHelpSearchConfig.searchActive.getKey());
        // A missing entry counts as enabled; any other value is enabled only when it parses as
        // "true", ignoring case.
        return activeValue == null || Boolean.parseBoolean(activeValue);
    }

    /**
     * Wait for the search cache to be initialized.
     * Uses polling with a timeout to avoid blocking indefinitely.
     *
     * @param locale the locale to check
     */
    private void awaitSearchCache(Locale locale) {
        // Check if cache is already initialized
        if (!helpAdmin.isSearchCacheInitialized(locale)) {
            // Try to wait for initialization with a timeout
            int maxWaitTime = 300; // Maximum wait time in 100ms intervals (30 seconds)
            // Up to 300 polls of 100 ms, about 30 seconds; the check after the loop decides
            // whether to warn.
            int waitCount = 0;
            
            while (waitCount < maxWaitTime && !helpAdmin.isSearchCacheInitialized(locale)) {
                try {
                    Thread.sleep(100); // Sleep for 100ms
                    waitCount++;
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller, and the tree is built without
                    // waiting any longer.
                    Thread.currentThread().interrupt();
                    HelpServerPlugin.LOGGER.warn("Interrupted while waiting for search cache initialization");
                    break;
                }
            }
            
            if (!helpAdmin.isSearchCacheInitialized(locale)) {
                HelpServerPlugin.LOGGER.warn(
                    "Search cache not initialized after 30 seconds, proceeding with tree generation anyway");
            }
        }
    }

    /**
     * Resolve the plugin id responsible for this {@link HelpPageProvider}.
     */
    protected String resolvePluginId(HelpPageProvider provider) {
        // Classes from any other loader, including the bootstrap loader that reports null, give a
        // null plugin id.
        ClassLoader classLoader = provider.getProviderClass().getClassLoader();
        if (classLoader instanceof DependencyClassLoader) {
            return ((DependencyClassLoader)classLoader).getPluginId();
        }
        return null;
    }

    @Override
    public String getMethodName() {
        return "getTree";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

}
