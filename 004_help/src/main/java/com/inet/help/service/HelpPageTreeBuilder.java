package com.inet.help.service;

import com.inet.config.ConfigurationManager;
import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.model.HelpPageDescription;
import com.inet.help.api.model.HelpPageList;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.help.pagecache.PageSource;
import com.inet.help.service.ai.AiHelpConfig;
import com.inet.plugin.DependencyClassLoader;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the help tree sent to the client, used by {@link GetTreeService}.
 */
public final class HelpPageTreeBuilder {

    /**
     * Sorts the descriptions by their natural order.
     */
    private static final Comparator<HelpPageDescription> COMPARATOR =
            (o1, o2) -> o1.compareTo(o2);

    /**
     * Builds the complete {@link HelpPageList} for the given locale, using the supplied
     * function to resolve each {@link PageSource}'s owning plugin id.
     *
     * @param helpAdmin    the help manager providing the root pages and search-cache state.
     * @param locale       the current client locale.
     * @param includeAll   flag passed on to the resulting {@link HelpPageList}.
     * @param moduleIdOf   function that maps a {@link PageSource} to its owning plugin id.
     * @return the fully populated {@link HelpPageList}.
     */
    @Nonnull
    public static HelpPageList build(@Nonnull HelpManager helpAdmin, @Nonnull Locale locale,
                                     boolean includeAll, @Nonnull Function<PageSource, String> moduleIdOf) {
        // Blocks for up to 30 seconds before the root pages for this locale are read.
        waitForSearchCache(helpAdmin, locale);

        HelpPageDescription core = null;
        List<HelpPageDescription> knownModules = new ArrayList<>();
        List<HelpPageDescription> otherModules = new ArrayList<>();
        List<InternalHelpPage> rootHelpPages = helpAdmin.getRootHelpPages(locale);
        String corePluginId = ServerPluginManager.getInstance().getCorePluginId();
        if (rootHelpPages != null) {
            for (InternalHelpPage rootPage : rootHelpPages) {
                // The list is copied because the page's primary key is appended to it.
                List<String> keys = new ArrayList<>(rootPage.getAlternativeKeys());
                keys.add(rootPage.getKey());

                // Only the first root page carrying the core plugin id becomes the core entry.
                // Later matches are sorted into the module lists.
                if (core == null && keys.contains(corePluginId)) {
                    core = HelpPageFunctions.convertHelpPagesToDescriptions(rootPage);
                } else {
                    boolean isPlugin = false;
                    for (PageSource source : rootPage.getOriginatingProviders()) {
                        String pluginId = moduleIdOf.apply(source);
                        // A page counts as a known module when one of its keys is "module_" plus a
                        // provider's plugin id. Providers without a plugin id never match.
                        if (pluginId != null && keys.contains("module_" + pluginId)) {
                            isPlugin = true;
                            knownModules.add(HelpPageFunctions.convertHelpPagesToDescriptions(rootPage));
                            // Stops after the first match so a page with several matching
                            // providers is added only once.
                            break;
                        }
                    }
                    if (!isPlugin) {
                        otherModules.add(HelpPageFunctions.convertHelpPagesToDescriptions(rootPage));
                    }
                }
            }
        }
        knownModules.sort(COMPARATOR);
        otherModules.sort(COMPARATOR);
        boolean aiHelpActive = isAiHelpActive();
        return new HelpPageList(core, knownModules, otherModules, includeAll, aiHelpActive);
    }

    private static boolean isAiHelpActive() {
        String value = ConfigurationManager.getInstance().getCurrent().get(AiHelpConfig.ACTIVE.getKey());
        // A missing value counts as active. Any text other than "true" (ignoring case) counts as
        // inactive.
        return value == null || Boolean.parseBoolean(value);
    }

    private static void waitForSearchCache(@Nonnull HelpManager helpAdmin, @Nonnull Locale locale) {
        if (helpAdmin.isSearchCacheInitialized(locale)) {
            return;
        }
        // 300 polls of 100 ms give the 30-second limit named in the warning below.
        int maxWaitCount = 300;
        int waitCount = 0;
        while (waitCount < maxWaitCount && !helpAdmin.isSearchCacheInitialized(locale)) {
            try {
                Thread.sleep(100);
                waitCount++;
            } catch (InterruptedException e) {
                // The interrupt flag is restored and waiting stops early, but the tree is still
                // built.
                Thread.currentThread().interrupt();
                HelpServerPlugin.LOGGER.warn("Interrupted while waiting for search cache initialization");
                break;
            }
        }
        // Tree generation continues even if the cache is still not ready.
        if (!helpAdmin.isSearchCacheInitialized(locale)) {
            HelpServerPlugin.LOGGER.warn(
                    "Search cache not initialized after 30 seconds, proceeding with tree generation anyway");
        }
    }

    /**
     * Reads the owning plugin id for a {@link PageSource} from the provider class' classloader,
     * or {@code null} when that classloader is not a plugin classloader.
     */
    @Nullable
    public static String pluginIdOf(@Nonnull PageSource provider) {
        // The plugin id comes from the classloader of the provider class, not from the page source
        // itself.
        ClassLoader classLoader = provider.getProviderClass().getClassLoader();
        if (classLoader instanceof DependencyClassLoader) {
            return ((DependencyClassLoader) classLoader).getPluginId();
        }
        return null;
    }
}
