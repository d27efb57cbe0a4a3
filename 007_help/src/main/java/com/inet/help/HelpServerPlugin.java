/*
 * Integrates the help system into the server plugin framework through a single HelpAdmin instance
 * created in the constructor. That same instance is passed to the merge and reference processors,
 * the help page servlet, the report function, the helpref protocol handler, and the backdoor
 * registration. registerHelp adds two page definitions and a chain of content processors.
 * registerExtension registers servlets, script and style bundles, and extensions that depend on
 * optional plugins. init then initializes the shared manager, and initializes the print checker
 * only if registerExtension has assigned it.
 */
package com.inet.help;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.help.content.merge.MergeHelpPageProcessor;
import com.inet.help.content.merge.PermissionSectionFilter;
import com.inet.help.content.merge.PluginSectionFilter;
import com.inet.help.content.merge.ProductSectionFilter;
import com.inet.help.content.processing.ReferenceContentProcessor;
import com.inet.help.content.processing.FormatContentProcessor;
import com.inet.help.content.processing.StructureContentProcessor;
import com.inet.help.content.processing.DefaultContentProcessor;
import com.inet.help.content.processing.osslicenses.OpenSourceLicensesProcessor;
import com.inet.help.content.processing.osslicenses.OpenSourceSoftwareListGeneratorHelpPage;
import com.inet.help.print.HelpPrintPermissionChecker;
import com.inet.help.print.HelpRefUrlProtocolHandler;
import com.inet.help.print.HelpUserDefinedFunction;
import com.inet.help.server.sbom.SbomDumpExtension;
import com.inet.help.server.sbom.SbomServlet;
import com.inet.help.server.sbom.SbomTokenPermissionGroup;
import com.inet.help.structure.AiHelpSearchConfigStructure;
import com.inet.help.util.HelpUtilContentProcessor;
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
import com.inet.report.formula.UserDefinedFunction;
import com.inet.shared.diagnostics.shared.DumpWidgetExtension;
import com.inet.theme.server.ThemeResource;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.authentication.token.api.TokenPermissionGroup;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Each optional dependency listed here is checked at runtime before its classes are used, through
 * isPluginLoaded or runIfPluginLoaded in registerExtension.
 */
@PluginInfo(id = "help", version = "26.4.321", internal = "commons-digester3.jar;commons-beanutils.jar;jsoup.jar", packages = "com.inet.help.api;org.jsoup", dependencies = "htmlengine", optionalDependencies = "theme;remotegui;reporting;authentication.token;diagnostics;ai", group = "system", flags = "designer", icon = "com/inet/help/resources/img/help_48.png")
public class HelpServerPlugin implements ServerPlugin {

    /**
     * Logger of the help plugin.
     */
    public static final Logger                                LOGGER                        = LogManager.getLogger( "Help" );

    /**
     * Url for the help servlet
     */
    public static final String                                HELP_URL                      = "help";

    /**
     * Context path of the help servlet.
     */
    public static final String                                HELP_CONTEXT = '/' + HelpServerPlugin.HELP_URL;

    /**
     * Url key for the help servlet to get help content.
     */
    public static final String                                HELP_KEY_SUBCONTEXT           = "key";

    /**
     * SiteMap subContext for getting a complete content tree of all help pages.
     */
    public static final String                                HELP_SITEMAP_SUBCONTEXT       = "sitemap.txt";


    /**
     * The help rule manager
     */
    HelpAdmin                                                 helpManager;

    /**
     * Permission checker for help printing, only set if the reporting plugin is loaded.
     */
    HelpPrintPermissionChecker                                printChecker;

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer lHelpProviderContainer )
    {
        // Both definitions take the same argument shape. The first passes null in the position
        // where the second passes Permission.CONFIGURATION.
        lHelpProviderContainer.add( new HelpPageDefinition( "help", 9000, null, "recovery-manager",
                "pdfc.standalone" ) );
        lHelpProviderContainer.add( new HelpPageDefinition( "programming", 9001, Permission.CONFIGURATION, "programming.persistence", "helpdesk" ) );
        // Both the merge processor and the reference processor receive the helpManager created in
        // the constructor, so they see the same state that init later initializes. The processors
        // are registered in the sequence written here.
        HelpPageContentProcessor.register( new ProductSectionFilter() );
        HelpPageContentProcessor.register( new MergeHelpPageProcessor( helpManager ) );

        HelpPageContentProcessor.register( new DefaultContentProcessor() );
        HelpPageContentProcessor.register( new StructureContentProcessor() );
        HelpPageContentProcessor.register( new HelpUtilContentProcessor() );
        HelpPageContentProcessor.register( new FormatContentProcessor() );
        HelpPageContentProcessor.register( new ReferenceContentProcessor( helpManager ) );
        HelpPageContentProcessor.register( new PermissionSectionFilter() );
        HelpPageContentProcessor.register( new OpenSourceLicensesProcessor() );

        HelpPageContentProcessor.register( new PluginSectionFilter() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The help page servlet and its client bundles need both the servlet API and the remotegui
        // plugin. Without them, none of the registrations in this block happen.
        if( ServerPluginManager.IS_SERVLET_API )
        {
            if( spm.isPluginLoaded( "remotegui" ) )
            {
                // The servlet shares helpManager with the content processors, so pages it serves
                // reflect the same help configuration.
                spm.register( PluginServlet.class, new HelpPageServlet( helpManager ) );

                // The three scripts are concatenated into one bundle named help.app.js for
                // remotegui. The localized messages from MSG are appended to it. MSG is a static
                // field, so it is already set here even though it is declared at the end of the
                // class.
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                combinedFile.add( HelpServerPlugin.class, "resources/js/app.js" );
                combinedFile.add( HelpServerPlugin.class, "resources/js/controller.js" );
                combinedFile.add( HelpServerPlugin.class, "resources/js/ai-search.js" );
                combinedFile.addMessages( MSG );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "help.app.js", combinedFile ) );

                // The local variable is reused, but each bundle is a new CombinedFile. The earlier
                // bundle is already registered and is not changed by this reassignment.
                combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                combinedFile.add( HelpServerPlugin.class, "resources/js/shared.factory.js" );
                combinedFile.add( HelpServerPlugin.class, "resources/js/shared.highlighter.js" );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "help.shared.js", combinedFile ) );

                combinedFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
                combinedFile.add( HelpServerPlugin.class, "resources/css/help.css" );
                // The help stylesheet is contributed to the shared defaulttheme.css of remotegui
                // rather than published as a separate file.
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", combinedFile ) );

                combinedFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
                combinedFile.add( HelpServerPlugin.class, "resources/css/print.css" );
                // The print stylesheet goes to the helpprinting target, not to remotegui.
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "helpprinting", 100, "helpprinting.css", combinedFile ) );

                // The anonymous Executable captures the parameter spm, which is effectively final.
                // The less resources are looked up through the plugin's own class loader by their
                // package path.
                spm.runIfPluginLoaded( "theme", new Executable() {
                    @Override
                    public void execute()
                    {
                        spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui", HelpServerPlugin.class.getClassLoader().getResource( "com/inet/help/resources/css/override-dokuwiki.less" ) ) );
                        spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui", HelpServerPlugin.class.getClassLoader().getResource( "com/inet/help/resources/css/helpStyles.less" ) ) );
                    }
                } );

                spm.runIfPluginLoaded( "reporting", new Executable() {
                    @Override
                    public void execute()
                    {
                        // This and the following registrations run only when the reporting plugin
                        // is loaded, because they use reporting types.
                        spm.register( UserDefinedFunction.class, new HelpUserDefinedFunction( helpManager ) );

                        // This is the only place printChecker is assigned. When reporting is
                        // absent it stays null, and init skips it.
                        printChecker = new HelpPrintPermissionChecker();
                        spm.register( PluginPermissionChecker.class, printChecker );

                        // Registers a handler for URLs with the helpref scheme, backed by the same
                        // helpManager.
                        URLProtocolManager.register( "helpref", new HelpRefUrlProtocolHandler( helpManager ) );
                    }
                } );

                spm.runIfPluginLoaded( "diagnostics", new Executable() {
                    @Override
                    public void execute()
                    {
                        spm.register( DumpWidgetExtension.class, new SbomDumpExtension() );
                    }
                } );
            }
        }

        // Unlike the blocks above, this registration sits outside the servlet API check, so it
        // also happens when the servlet API is unavailable.
        spm.runIfPluginLoaded( "ai", new Executable() {
            @Override
            public void execute()
            {
                spm.register( ConfigStructureProvider.class, new AiHelpSearchConfigStructure() );
            }
        } );

        // register the backdoor command
        spm.register( HelpAdminBackdoor.class, helpManager );
        // Registered unconditionally, so the generated open source software list page exists even
        // without the servlet API or remotegui.
        spm.register( VirtualHelpPage.class, new OpenSourceSoftwareListGeneratorHelpPage() );

        if( ServerPluginManager.IS_SERVLET_API )
        {
            // The SBOM servlet needs only the servlet API, not remotegui, unlike the help page
            // servlet.
            spm.register( PluginServlet.class, new SbomServlet() );

            spm.runIfPluginLoaded( "authentication.token", new Executable() {
                @Override
                public void execute()
                {
                    spm.register( TokenPermissionGroup.class, new SbomTokenPermissionGroup() );
                }
            } );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // helpManager is never null here because the constructor always assigns it.
        helpManager.init();

        // The guard covers the case where reporting was not loaded, or where registerExtension did
        // not reach the reporting block because the servlet API or remotegui was missing.
        if( printChecker != null )
        {
            printChecker.init( serverPluginManager );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

    /**
     * Creates the plugin and sets the log level of the commons digester to the level of the help logger.
     */
    public HelpServerPlugin()
    {
        // "debug" is kept as the fallback when no LogLevel value matches the help logger's current
        // level.
        String lNewLevel = "debug";
        // The loop does not stop at the first match, so if several constants share a value, the
        // last one wins.
        for( LogLevel level : LogLevel.values() )
        {
            if( level.getValue() == HelpServerPlugin.LOGGER.getLogLevel() )
            {
                // The digester's simple logger expects lowercase level names, so the enum constant
                // name is lowercased.
                lNewLevel = level.toString().toLowerCase();
            }
        }
        // A final copy is needed because the lambda cannot capture lNewLevel, which is reassigned
        // in the loop.
        final String newLevel = lNewLevel;
        // Setting system properties is wrapped in doPrivileged so it runs with this code's own
        // permissions when a security manager is active.
        AccessController.doPrivileged( (PrivilegedAction<Object>)() -> {
            // Selects the commons-logging simple logger implementation, so that the per-logger
            // level property on the next line takes effect.
            System.setProperty( "org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog" );
            // Applies the derived level only to the Digester logger. Other commons-logging loggers
            // are left unchanged.
            System.setProperty( "org.apache.commons.logging.simplelog.log.org.apache.commons.digester3.Digester",
                    newLevel );
            return null;
        } );
        // helpManager must exist before registerHelp and registerExtension run, because both pass
        // it to the objects they create.
        helpManager = new HelpAdmin();
    }

    /**
     * Language resources of the help plugin, loaded through this class. They are added to the
     * help.app.js bundle so the client scripts can use them.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.help.i18n.LanguageResources", HelpServerPlugin.class );

}
