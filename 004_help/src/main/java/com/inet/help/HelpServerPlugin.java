/*
 * Entry point of the help plugin: the constructor aligns the commons-digester log level with the
 * plugin logger and creates one HelpManager, which is then handed to the servlet, two content
 * processors, the report function, the helpref URL handler and the admin backdoor registration.
 * registerHelp adds two help providers and registers the page content processors.
 * registerExtension registers servlets, combined scripts and styles, and extensions that depend on
 * which optional plugins are loaded. init loads the providers and initializes the print permission
 * checker only if registerExtension created it earlier.
 */
package com.inet.help;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.help.content.merge.ProductSectionProcessor;
import com.inet.help.content.merge.SubPageListProcessor;
import com.inet.help.content.merge.PluginSectionFilter;
import com.inet.help.content.merge.PermissionSectionProcessor;
import com.inet.help.content.processing.ContentProcessingFilter;
import com.inet.help.content.processing.ProductEmailProcessor;
import com.inet.help.content.processing.ApplicationNameProcessor;
import com.inet.help.content.processing.HelpLinkProcessor;
import com.inet.help.content.processing.osslicenses.OpenSourceSoftwareListGeneratorHelpPage;
import com.inet.help.content.processing.osslicenses.LicenseListProcessor;
import com.inet.help.print.HelpPrintPermissionChecker;
import com.inet.help.print.HelpResourceStreamHandler;
import com.inet.help.print.HelpUserDefinedFunction;
import com.inet.help.server.sbom.SbomDumpExtension;
import com.inet.help.server.sbom.SbomServlet;
import com.inet.help.server.sbom.SbomTokenPermissionGroup;
import com.inet.help.server.webapi.HelpApiEndpoint;
import com.inet.help.server.webapi.HelpPageEndpoint;
import com.inet.help.structure.AiHelpSearchStructure;
import com.inet.help.util.ConfigPropertyProcessor;
import com.inet.http.PluginServlet;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.lib.io.URLProtocolManager;
import com.inet.permissions.Permission;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.shared.diagnostics.shared.DumpWidgetExtension;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.authentication.token.api.TokenPermissionGroup;
import com.inet.theme.server.ThemeResource;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.annotation.Nonnull;

/**
 * Registers the Help
 */
@PluginInfo(id="help",
        version="26.10.216",
        internal="commons-digester3.jar;commons-beanutils.jar;jsoup.jar",
        packages="com.inet.help.api;org.jsoup",
        dependencies = "htmlengine",
        optionalDependencies = "theme;remotegui;reporting;authentication.token;diagnostics;ai;webapi.core",
        group = "system",
        flags = "designer",
        icon="com/inet/help/resources/img/help_48.png")
public class HelpServerPlugin implements ServerPlugin {

    /** The logger for the Help plugin. */
    public static final Logger LOGGER = LogManager.getLogger( "Help" );

    /** URL for the help */
    public static final String HELP_URL = "help";

    /** Help Context - the part of the URL that identifies the help standalone */
    public static final String HELP_CONTEXT = "/help";

    /** Help subcontext via key - the part of the URL that gives the key to the help content */
    public static final String HELP_KEY_SUBCONTEXT = "key";

    /** Help site map subcontext - the part of the URL that provides a text file with all help pages */
    public static final String HELP_SITEMAP_SUBCONTEXT = "sitemap.txt";

    /**
     * The help manager, shared with the servlet and the content processors.
     */
    HelpManager helpService;

    /**
     * The permission checker of printing help pages.
     */
    HelpPrintPermissionChecker printPermissionChecker;

    /**
     * Instantiates a new Help server plugin.
     */
    public HelpServerPlugin() {
        // set the log level of commons-digester to correlate with our log level
        String digesterLevel = "debug";
        // Falls back to "debug" when no LogLevel value equals the logger's current level;
        // otherwise the lowercased name of the matching level is used, and if several levels share
        // that value the last one wins.
        for (LogLevel level : LogLevel.values()) {
            if (level.getValue() == LOGGER.getLogLevel()) {
                digesterLevel = level.toString().toLowerCase();
            }
        }
        // The lambda below can only capture an effectively final variable, so the loop result is
        // copied here.
        final String finalDigesterLevel = digesterLevel;
        // These system properties are JVM-wide: they select SimpleLog for all commons-logging
        // users and set the Digester logger level. doPrivileged lets the call run with this
        // plugin's own permissions when a security manager restricts the callers.
        AccessController.doPrivileged( (PrivilegedAction<Object>) () -> {
            System.setProperty( "org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog" );
            System.setProperty( "org.apache.commons.logging.simplelog.log.org.apache.commons.digester3.Digester", finalDigesterLevel );
            return null;
        } );

        // Created once per plugin instance; every component that receives helpService in this
        // class shares this same manager and its state.
        helpService = new HelpManager();
    }

    @Override
    public void registerHelp( @Nonnull HelpProviderContainer container ) {
        // The first provider is passed no permission (null), while the second is passed
        // Permission.CONFIGURATION; the trailing strings are plugin ids handed to the provider.
        container.add( new PluginRestrictedHelpProvider( "help", 9000, null, "recovery-manager", "pdfc.standalone" ) );
        container.add( new PluginRestrictedHelpProvider( "programming", 9001, Permission.CONFIGURATION, "programming.persistence", "helpdesk" ) );

        // Processors are registered through a static registry, so they apply globally rather than
        // per manager; SubPageListProcessor and HelpLinkProcessor receive the shared manager.
        HelpPageContentProcessor.register( new ProductSectionProcessor() );
        HelpPageContentProcessor.register( new SubPageListProcessor( helpService ) );
        HelpPageContentProcessor.register( new ApplicationNameProcessor() );
        HelpPageContentProcessor.register( new ProductEmailProcessor() );
        HelpPageContentProcessor.register( new ConfigPropertyProcessor() );
        HelpPageContentProcessor.register( new ContentProcessingFilter() );
        HelpPageContentProcessor.register( new HelpLinkProcessor( helpService ) );
        HelpPageContentProcessor.register( new PermissionSectionProcessor() );
        HelpPageContentProcessor.register( new LicenseListProcessor() );

        // PluginSectionFilter is registered after all the other processors.
        HelpPageContentProcessor.register( new PluginSectionFilter() );
    }

    @Override
    public void registerExtension( @Nonnull ServerPluginManager spm ) {
        // The whole UI block needs both a servlet environment and the remotegui plugin; without
        // either, no HelpServlet, bundled resources or print checker are registered, and init then
        // skips the checker.
        if (ServerPluginManager.IS_SERVLET_API && spm.isPluginLoaded( "remotegui" )) {
            spm.register( PluginServlet.class, new HelpServlet( helpService ) );

            // The three help scripts and the i18n messages of MSG are combined into one response
            // that remotegui serves as help.app.js; MSG is static and is already initialized when
            // this instance method runs.
            final FileCombiner.CombinedFile jsFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
            jsFile.add( HelpServerPlugin.class, "resources/js/app.js" );
            jsFile.add( HelpServerPlugin.class, "resources/js/controller.js" );
            jsFile.add( HelpServerPlugin.class, "resources/js/ai-search.js" );
            jsFile.addMessages( MSG );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "help.app.js", jsFile ) );

            final FileCombiner.CombinedFile sharedJsFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
            sharedJsFile.add( HelpServerPlugin.class, "resources/js/shared.factory.js" );
            sharedJsFile.add( HelpServerPlugin.class, "resources/js/shared.highlighter.js" );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "help.shared.js", sharedJsFile ) );

            final FileCombiner.CombinedFile lessFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
            lessFile.add( HelpServerPlugin.class, "resources/css/help.css" );
            // The help stylesheet is not served on its own but is contributed to remotegui's
            // combined defaulttheme.css, with the value 100 passed along.
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", lessFile ) );

            final FileCombiner.CombinedFile printFile = new FileCombiner.CombinedFile("text/css; charset=utf-8");
            printFile.add(HelpServerPlugin.class, "resources/css/print.css");
            // The print stylesheet goes to the helpprinting target, so it is kept separate from
            // the screen styles above.
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "helpprinting", 100, "helpprinting.css", printFile ) );

            spm.runIfPluginLoaded("theme", new Executable() {
                @Override
                public void execute() {
                    // getClass() here is the anonymous Executable, which is loaded by this
                    // plugin's class loader, so the resource paths resolve inside the plugin;
                    // getResource yields null if a file is absent.
                    spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getClassLoader().getResource("com/inet/help/resources/css/override-dokuwiki.less")));
                    spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getClassLoader().getResource("com/inet/help/resources/css/helpStyles.less")));
                }
            });

            spm.runIfPluginLoaded("reporting", new Executable() {
                @Override
                public void execute() {
                    spm.register( UserDefinedFunction.class, new HelpUserDefinedFunction( helpService ) );
                    // This is the only assignment of printPermissionChecker, so it stays null
                    // unless remotegui and reporting are both loaded in a servlet environment.
                    printPermissionChecker = new HelpPrintPermissionChecker();
                    spm.register( PluginPermissionChecker.class, printPermissionChecker );
                    // Registers the helpref URL protocol, backed by the shared manager so that
                    // help resources can be resolved as URLs.
                    URLProtocolManager.register( "helpref", new HelpResourceStreamHandler( helpService ) );
                }
            });

            spm.runIfPluginLoaded("diagnostics", new Executable() {
                @Override
                public void execute() {
                    // The SBOM dump widget is only contributed when the diagnostics plugin is
                    // present.
                    spm.register( DumpWidgetExtension.class, new SbomDumpExtension() );
                }
            });
        }

        // The ai and webapi.core registrations sit outside the servlet/remotegui condition, so
        // they happen whenever those plugins are loaded.
        spm.runIfPluginLoaded("ai", new Executable() {
            @Override
            public void execute() {
                spm.register( ConfigStructureProvider.class, new AiHelpSearchStructure() );
            }
        });

        spm.runIfPluginLoaded("webapi.core", new Executable() {
            @Override
            public void execute() {
                // Both help endpoint classes are registered as separate API endpoint
                // registrations.
                spm.register( ApiEndpointRegistration.class, new ApiEndpointRegistration(HelpApiEndpoint.class));
                spm.register( ApiEndpointRegistration.class, new ApiEndpointRegistration(HelpPageEndpoint.class));
            }
        });

        // The shared HelpManager is itself registered as the HelpAdminBackdoor implementation, so
        // admin access works on the same state as the servlet.
        spm.register( HelpAdminBackdoor.class, helpService );

        // The open source software list page is registered unconditionally as a virtual help page.
        spm.register( VirtualHelpPage.class, new OpenSourceSoftwareListGeneratorHelpPage());

        // Unlike HelpServlet, the SBOM servlet needs only the servlet API and not remotegui.
        if (ServerPluginManager.IS_SERVLET_API) {
            spm.register(PluginServlet.class, new SbomServlet());

            spm.runIfPluginLoaded("authentication.token", new Executable() {
                @Override
                public void execute() {
                    spm.register(TokenPermissionGroup.class, new SbomTokenPermissionGroup());
                }
            });
        }
    }

    @Override
    public void init( ServerPluginManager spm ) {
        // Providers are loaded here, after the registration phases.
        helpService.loadProviders();
        // The null check covers every setup where the reporting branch did not run and the checker
        // was never created.
        if (printPermissionChecker != null) {
            printPermissionChecker.init( spm );
        }
    }

    /**
     * No state is rebuilt on reset; the manager and registrations stay as they are.
     */
    @Override
    public void reset() {
        // nothing to do
    }

    /**
     * Restart likewise leaves the shared manager untouched.
     */
    @Override
    public void restart() {
        // nothing to do
    }

    /** The messages of the help plugin. */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.help.i18n.LanguageResources", HelpServerPlugin.class );
}
