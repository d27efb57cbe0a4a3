/*
 * Sets up the help system as a server plugin. The constructor points Apache Commons Digester
 * logging at SimpleLog, at the level that matches this plugin's logger, and creates the one
 * HelpManager that is shared throughout. registerHelp adds the help providers and the page content
 * processors. registerExtension registers servlets, script and style bundles and the backdoor,
 * and, depending on which optional plugins are loaded, theme resources, report functions, a print
 * permission checker, the helpref protocol, a dump widget and a token permission group. init then
 * initializes the HelpManager, and also the print checker when registerExtension created one.
 */
package com.inet.help;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.help.content.merge.ListOfHelpPagesProcessor;
import com.inet.help.content.merge.PermissionSectionProcessor;
import com.inet.help.content.merge.PluginSectionProcessor;
import com.inet.help.content.merge.ProductSectionProcessor;
import com.inet.help.content.processing.ApplicationNameProcessor;
import com.inet.help.content.processing.HelpLinkProcessor;
import com.inet.help.content.processing.PageElementProcessor;
import com.inet.help.content.processing.PageTextProcessor;
import com.inet.help.content.processing.osslicenses.LicenseListProcessor;
import com.inet.help.content.processing.osslicenses.OpenSourceSoftwareListGeneratorHelpPage;
import com.inet.help.print.HelpPrintPermissionChecker;
import com.inet.help.print.HelpResourceStreamHandler;
import com.inet.help.print.HelpUserDefinedFunction;
import com.inet.help.server.sbom.SbomDumpWidgetExtension;
import com.inet.help.server.sbom.SbomServlet;
import com.inet.help.server.sbom.SbomTokenPermissionGroup;
import com.inet.help.util.ContentUtilityProcessor;
import com.inet.authentication.token.api.TokenPermissionGroup;
import com.inet.http.PluginServlet;
import com.inet.lib.io.URLProtocolManager;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.shared.diagnostics.shared.DumpWidgetExtension;
import com.inet.theme.server.ThemeResource;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

@PluginInfo( id = "help", version = "25.10.587", //
              internal = "commons-digester3.jar;commons-beanutils.jar;jsoup.jar",
              packages = "com.inet.help.api;org.jsoup",
              dependencies = "htmlengine",
              optionalDependencies = "theme;remotegui;reporting;authentication.token;diagnostics",
              group = "system",
              flags = "designer",
              icon = "com/inet/help/resources/img/help_48.png")
public class HelpServerPlugin implements ServerPlugin {

    /**
     * Logger of the help server plugin
     */
    public static final Logger LOGGER = LogManager.getLogger("Help");

    /**
     * Name of the help
     */
    public static final String HELP_URL = "help";

    /**
     * Context of the help pages
     */
    public static final String HELP_CONTEXT = "/" + HELP_URL;

    /**
     * Sub context for keys
     */
    public static final String HELP_KEY_SUBCONTEXT = "key";

    /**
     * Sub context to get the sitemap.txt
     */
    public static final String HELP_SITEMAP_SUBCONTEXT = "sitemap.txt";

    /**
     * The single HelpManager created in the constructor. It is passed to the servlet, processors,
     * report function and resource handler, registered as HelpAdminBackdoor, and initialized in
     * init.
     */
    HelpManager adminBackdoor;

    /**
     * Stays null unless registerExtension ran with the reporting plugin loaded, so init must check
     * it before use.
     */
    HelpPrintPermissionChecker permissionChecker;

    /**
     * The language specific messages.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.help.i18n.LanguageResources", HelpServerPlugin.class);

    /**
     * Create a new instance.
     */
    public HelpServerPlugin() {
        // Fallback used when no LogLevel value matches the logger's current level.
        String logLevelName = "debug";
        // The loop does not break, so if several levels share the value the last match wins. The
        // chosen name is lowercased to form the SimpleLog level string.
        for (LogLevel level : LogLevel.values()) {
            if (level.getValue() == LOGGER.getLogLevel()) {
                logLevelName = level.toString().toLowerCase();
            }
        }
        // Copied into an effectively final variable so the lambda below can capture it.
        final String finalLevelName = logLevelName;
        // digester logging is configured by system properties
        AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
            // Set inside doPrivileged so that the plugin's own permissions decide the property
            // write. These are JVM-wide properties, visible to any commons-logging setup that
            // reads them afterwards.
            System.setProperty( "org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog" );
            // Applies the computed level to the Digester logger only.
            System.setProperty( "org.apache.commons.logging.simplelog.log.org.apache.commons.digester3.Digester", finalLevelName );
            return null;
        });
        // Created here because registerHelp and registerExtension hand this instance to other
        // objects, and init later initializes it.
        adminBackdoor = new HelpManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {
        // Registers the main help under HELP_URL with no permission, and the programming help,
        // which requires Permission.CONFIGURATION.
        container.add(new PluginRestrictedHelpProvider(HELP_URL, 9000, null, "recovery-manager", "pdfc.standalone"));
        container.add(new PluginRestrictedHelpProvider("programming", 9001, Permission.CONFIGURATION, "programming.persistence", "helpdesk"));

        // register help content processors
        HelpPageContentProcessor.register(new ProductSectionProcessor());
        // The processors are registered globally. This one and the link processor get the shared
        // HelpManager so they can look up other help pages.
        HelpPageContentProcessor.register(new ListOfHelpPagesProcessor(adminBackdoor));
        HelpPageContentProcessor.register(new ApplicationNameProcessor());
        HelpPageContentProcessor.register(new PageElementProcessor());
        HelpPageContentProcessor.register(new ContentUtilityProcessor());
        HelpPageContentProcessor.register(new PageTextProcessor());
        HelpPageContentProcessor.register(new HelpLinkProcessor(adminBackdoor));
        HelpPageContentProcessor.register(new PermissionSectionProcessor());
        HelpPageContentProcessor.register(new LicenseListProcessor());
        HelpPageContentProcessor.register(new PluginSectionProcessor());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Browser-facing parts need both a servlet container and the remotegui plugin. Without
        // either, this whole block is skipped, but the backdoor and virtual page below are still
        // registered.
        if (ServerPluginManager.IS_SERVLET_API && spm.isPluginLoaded("remotegui")) {
            spm.register(PluginServlet.class, new HelpServlet(adminBackdoor));

            // Starts from an empty URL list. The two scripts are appended in this order, followed
            // by the translated messages, and the whole bundle is served as help.app.js in the
            // remotegui context.
            CombinedFile combinedFile = new CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
            combinedFile.add(HelpServerPlugin.class, "resources/js/app.js");
            combinedFile.add(HelpServerPlugin.class, "resources/js/controller.js");
            combinedFile.addMessages(HelpServerPlugin.MSG);
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "help.app.js", combinedFile));

            // A separate bundle holding the shared factory and highlighter scripts.
            CombinedFile combinedSharedFile = new CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
            combinedSharedFile.add(HelpServerPlugin.class, "resources/js/shared.factory.js");
            combinedSharedFile.add(HelpServerPlugin.class, "resources/js/shared.highlighter.js");
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "help.shared.js", combinedSharedFile));

            // Help styles are added to remotegui's defaulttheme.css bundle, with 100 as the second
            // argument.
            CombinedFile combinedCssFile = new CombinedFile("text/css; charset=utf-8", new URL[0]);
            combinedCssFile.add(HelpServerPlugin.class, "resources/css/help.css");
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", combinedCssFile));

            // Print styles go to the helpprinting context rather than to remotegui.
            CombinedFile combinedPrintCssFile = new CombinedFile("text/css; charset=utf-8", new URL[0]);
            combinedPrintCssFile.add(HelpServerPlugin.class, "resources/css/print.css");
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("helpprinting", 100, "helpprinting.css", combinedPrintCssFile));

            // Less overrides are registered only when the theme plugin is present. They are
            // resolved through the class loader of this anonymous class, and getResource yields
            // null if a file is absent.
            spm.runIfPluginLoaded("theme", new Executable() {
                @Override
                public void execute() {
                    // Register less files
                    spm.register(ThemeResource.class, new ThemeResource(100,
                                                                        "remotegui",
                                                                        getClass().getClassLoader().getResource("com/inet/help/resources/css/override-dokuwiki.less")));
                    spm.register(ThemeResource.class, new ThemeResource(100,
                                                                        "remotegui",
                                                                        getClass().getClassLoader().getResource("com/inet/help/resources/css/helpStyles.less")));
                }
            });

            // Everything here depends on the reporting plugin: the report function, the print
            // permission checker and the helpref URL handler.
            spm.runIfPluginLoaded("reporting", new Executable() {
                @Override
                public void execute() {
                    //report functions
                    spm.register(UserDefinedFunction.class, new HelpUserDefinedFunction(adminBackdoor));

                    // The checker is kept in the field so that init can initialize it later.
                    permissionChecker = new HelpPrintPermissionChecker();
                    spm.register(PluginPermissionChecker.class, permissionChecker);

                    //resource stream handler
                    URLProtocolManager.register("helpref", new HelpResourceStreamHandler(adminBackdoor));
                }
            });

            // The SBOM dump widget is registered only when diagnostics is loaded.
            spm.runIfPluginLoaded("diagnostics", new Executable() {
                @Override
                public void execute() {
                    spm.register(DumpWidgetExtension.class, new SbomDumpWidgetExtension());
                }
            });
        }
        // Registered regardless of the servlet and remotegui checks, so other plugins can always
        // reach the HelpManager.
        spm.register(HelpAdminBackdoor.class, adminBackdoor);
        spm.register(VirtualHelpPage.class, new OpenSourceSoftwareListGeneratorHelpPage());
        // The SBOM servlet needs only the servlet API, not remotegui.
        if (ServerPluginManager.IS_SERVLET_API) {
            spm.register(PluginServlet.class, new SbomServlet());
            // The SBOM token permission group is registered only when token authentication is
            // available.
            spm.runIfPluginLoaded("authentication.token", new Executable() {
                @Override
                public void execute() {
                    spm.register(TokenPermissionGroup.class, new SbomTokenPermissionGroup());
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
        // Runs after the registration methods, so the manager is initialized once every consumer
        // already holds it.
        adminBackdoor.init();

        // Null when reporting was missing or the servlet/remotegui conditions failed, because the
        // checker is never created then.
        if (permissionChecker != null) {
            permissionChecker.init(spm);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }
}
