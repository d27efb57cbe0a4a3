/*
 * Acts as the help plugin's entry point, creating one HelpManager that is shared by the servlet,
 * the backdoor registration, the link and URL processors and the report function. The constructor
 * derives a logging level for the commons-digester library from the plugin's own logger and sets
 * it as JVM-wide system properties. registerExtension adds the UI servlet, scripts, stylesheets,
 * theme resources and report hooks only when the matching plugins are loaded. It always registers
 * the manager and five content processors. The manager fills its provider list only when init
 * runs.
 */
package com.inet.help;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.HelpPageURLProcessor;
import com.inet.help.contentmerge.ContentCleanupProcessor;
import com.inet.help.contentmerge.LinkContentProcessor;
import com.inet.help.print.PrintReportPermissionChecker;
import com.inet.help.util.ResourceContentProcessor;
import com.inet.help.util.ScriptContentProcessor;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.shared.plugins.theme.server.ThemeResource;

/**
 * The entry point for the plugin. This plugin will provide means to display Help
 * Topics to the user.
 */
@PluginInfo(
        id = "help",
        version = "4.1",
        description = "Displays help topics in a dedicated view.",
        description_de = "Zeigt Hilfethemen an.",
        internal = "commons-digester3.jar;commons-beanutils.jar;jsoup.jar",
        packages = "com.inet.help.api;org.jsoup",
        dependencies = "",
        optionalDependencies = "theme;remotegui;reporting",
        initAfter = "remotegui",
        group = "system",
        flags = "designer",
        icon = "com/inet/help/resources/img/help_48.png")
public class HelpServerPlugin implements ServerPlugin {

    /**
     * Instance of a logger that subplugins can use.
     */
    public static final Logger LOGGER = LogManager.getLogger("Help");

    /**
     * Url that can be called to redirect to the Present Page - unspecific for the user.
     */
    public static final String HELP_URL = "help";

    /**
     * Context that is used to redirect users to Help Page (servlet).
     */
    public static final String HELP_CONTEXT = "/" + HELP_URL;

    /**
     * Context used to show the help page for a specific key.
     */
    public static final String HELP_KEY_SUBCONTEXT = "key";

    /**
     * Context used display what pages (keys) are available and what their url is.
     */
    public static final String HELP_SITEMAP_SUBCONTEXT = "sitemap.txt";

    /**
     * Built in the constructor; its provider list stays empty until init calls helpAdmin.init().
     */
    private HelpManager helpAdmin;

    /**
     * Internationalization.
     **/
    public static I18nMessages MSG = null;

    /**
     * Constructs a new plugin.
     */
    public HelpServerPlugin() {
        // Falls back to "debug" when no LogLevel value matches the logger's current level; a match
        // yields its lowercased name.
        String logLevel = "debug";
        for (LogLevel level : LogLevel.values()) {
            if (level.getValue() == HelpServerPlugin.LOGGER.getLogLevel()) {
                logLevel = level.toString().toLowerCase();
            }
        }
        // Routes commons-logging to SimpleLog and gives the Digester the same level as the Help
        // logger; these properties affect the whole JVM.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.digester3.Digester", logLevel);
        helpAdmin = new HelpManager();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void registerHelp(HelpProviderContainer container) {
        container.add(new HelpProviderImpl(HELP_URL, 9000, null) {
        }, new String[0]);
    }

    @Override
    public void registerExtension(ServerPluginManager spm) {
        if (spm.isPluginLoaded("remotegui")) {
            // MSG is assigned only here, so it stays null when remotegui is not loaded.
            HelpServerPlugin.MSG = new I18nMessages("com.inet.help.i18n.LanguageResources", HelpServlet.class);
            spm.register(PluginServlet.class, new HelpServlet(helpAdmin));
            // Concatenates app.js, controller.js and the message bundle into one script,
            // help.app.js, served under remotegui.
            FileCombiner.CombinedFile combinedFile =
                    new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
            combinedFile.add(getClass().getResource("resources/js/app.js"));
            combinedFile.add(getClass().getResource("resources/js/controller.js"));
            combinedFile.addMessages(HelpServerPlugin.MSG); //Internationalization
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "help.app.js", combinedFile));
            // Appends help.css to remotegui's defaulttheme.css.
            final FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile("text/css; charset=utf-8");
            cssFile.add(this.getClass().getResource("resources/css/help.css"));
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", cssFile));

            // Theme stylesheets are registered only when the theme plugin is present as well.
            if (spm.isPluginLoaded("theme")) {
                spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getClassLoader().getResource(
                        "com/inet/help/resources/css/override-dokuwiki.less")));
                spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getClassLoader().getResource(
                        "com/inet/help/resources/css/helpStyles.less")));
            }

            // The report function and print permission checker need the reporting plugin.
            if (spm.isPluginLoaded("reporting")) {
                spm.register(UserDefinedFunction.class, new HelpUserDefinedFunction());
                spm.register(PluginPermissionChecker.class, new PrintReportPermissionChecker());
            }
        }

        // Registered even without remotegui, so other plugins can reach the manager without the
        // UI.
        spm.register(HelpAdminBackdoor.class, helpAdmin);

        // getHelpPageContent fetches every registered HelpPageContentProcessor and applies each
        // one to the parsed document before DocumentCleaner runs.
        spm.register(HelpPageContentProcessor.class, new ContentCleanupProcessor());
        spm.register(HelpPageContentProcessor.class, new LinkContentProcessor(helpAdmin));
        spm.register(HelpPageContentProcessor.class, new ScriptContentProcessor());
        spm.register(HelpPageContentProcessor.class, new ResourceContentProcessor());
        spm.register(HelpPageContentProcessor.class, new HelpPageURLProcessor(helpAdmin));
    }

    @Override
    public void init(ServerPluginManager spm) {
        // Collects the HelpProvider instances, sorts them, wraps each in a ProviderPageCache and
        // appends the static page cache last, so providers are queried in that order.
        helpAdmin.init();
    }

    /**
     * Does nothing, so the manager's providers and indexed locales are kept as they are.
     */
    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

    /**
     * HelpUserDefinedFunction.
     */
    @InternalApi
    public class HelpUserDefinedFunction implements UserDefinedFunction {

        /**
         * Function call for the reporting system.
         *
         * @param key The key.
         * @return The help content to the given key
         */
        public String helpContent(String key) {
            // Uses the calling thread's client locale and inserts a style rule hiding the element
            // with id inet_footer before the first closing head tag; content without that tag is
            // returned unchanged.
            return helpAdmin.getHelpPageContent(ClientLocale.getThreadLocale(), key).replaceFirst("</head>", "<style>#inet_footer{display:none;}</style>" + "</head>");
        }
    }
}
