/*
 * Sets up the help plugin: an instance initializer sets the commons-logging level for the bundled
 * Digester and creates the single HelpManager, which the servlet, the backdoor registration and
 * two content processors all share. registerExtension registers the web parts (servlet, combined
 * script and style files, theme styles, report function, print permission checker) only when their
 * host plugins are loaded. It always registers the manager and the content processors. init then
 * makes the manager read the registered help providers, so those providers must already be
 * registered by then.
 */
package com.inet.help;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.content.merge.HelpPageListProcessor;
import com.inet.help.content.merge.PermissionSectionProcessor;
import com.inet.help.content.merge.ProductSectionProcessor;
import com.inet.help.content.processing.ApplicationNameProcessor;
import com.inet.help.content.processing.LinkRewritingProcessor;
import com.inet.help.content.processing.osslicenses.OpenSourceLicensesHelpPage;
import com.inet.help.content.processing.osslicenses.OpenSourceLicensesProcessor;
import com.inet.help.model.VirtualHelpPage;
import com.inet.help.print.PrintReportLocator;
import com.inet.help.util.ConfigPropertyProcessor;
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

import java.util.Locale;

/**
 * Contributes help pages
 */
@PluginInfo(id = "help", description = "Displays help topics in a dedicated view.", description_de = "Zeigt Hilfethemen an.",

    internal = "commons-digester3.jar;commons-beanutils.jar;jsoup.jar",
    packages = "com.inet.help.api;org.jsoup",

    version = "5.2",
    dependencies = "",
    optionalDependencies = "theme;remotegui;reporting",
    initAfter = "remotegui",
    group = "system", // Group of plugin
    flags = "designer",
    icon = "com/inet/help/resources/img/help_48.png")
public class HelpServerPlugin implements ServerPlugin
{
    {
        // Falls back to "debug" if no LogLevel value equals the Help logger's level; otherwise the
        // matching level's lower-case name is used, so Digester logs at the same level as the Help
        // logger.
        String def = "debug";
        for( LogLevel ll : LogLevel.values() )
        {
            if( ll.getValue() == LOGGER.getLogLevel() )
            {
                def = ll.toString().toLowerCase();
            }
        }
        // These system properties make commons-logging use SimpleLog and give the Digester class
        // its own log level; they are JVM-wide and affect every commons-logging user.
        System.setProperty( "org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog" );
        System.setProperty( "org.apache.commons.logging.simplelog.log.org.apache.commons.digester3.Digester", def );
        // Assigned here, in the instance initializer; the field declared further down has no
        // initializer of its own, so this value is not overwritten.
        helpManager = new HelpManager();
    }
    /**
     * Static, so every plugin instance shares one checker; it is initialized in init and
     * registered only when reporting is loaded.
     */
    private static final PrintReportLocator printPermissionChecker = new PrintReportLocator();

    /**
     * Help LOGGER.
     */
    public final static Logger LOGGER = LogManager.getLogger( "Help" );

    /**
     * URL of the help.
     */
    public static final String HELP_URL = "help";

    /**
     * Context path of the help.
     */
    public static final String HELP_CONTEXT = "/" + HELP_URL;

    /**
     * Fragment indicator of the help page key/identifier. e.g /help/key/management/sqleditor
     */
    public static final String HELP_KEY_SUBCONTEXT = "key";

    /**
     * Fragment indicator of the sitemap txt. e.g /help/sitemap.txt
     */
    public static final String HELP_SITEMAP_SUBCONTEXT = "sitemap.txt";

    /**
     * Set in the instance initializer above.
     */
    private HelpManager helpManager;

    /**
     * Translations for the js portion of the implementation.
     */
    public static I18nMessages MSG = new I18nMessages( "com.inet.help.i18n.LanguageResources", HelpServerPlugin.class );

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // An anonymous subclass with no members adds a provider under the "help" key; the null
        // third argument is passed as given.
        container.add( new HelpProviderImpl( HELP_URL, 9000, null )
        {
            // add empty help provider to contain all different providers
        } );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // add the help servlet
        if( spm.isPluginLoaded( "remotegui" ) )
        {
            // The servlet, combined files, theme styles and report function all depend on
            // remotegui, so none of them is registered without it.
            spm.register( PluginServlet.class, new HelpServlet( helpManager ) );

            /* combine app.js and controller.js into help.app.js */
            FileCombiner.CombinedFile cf = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
            // The two scripts and the i18n messages are joined in the order added and served to
            // remotegui as help.app.js.
            cf.add( getClass().getResource( "resources/js/app.js" ) );
            cf.add( getClass().getResource( "resources/js/controller.js" ) );
            cf.addMessages( MSG );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "help.app.js", cf ) );

            FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
            cssFile.add( getClass().getResource( "resources/css/help.css" ) );
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", cssFile ) );

            // The .less resources are resolved through the class loader by absolute resource path,
            // unlike the relative getClass().getResource calls above.
            if( spm.isPluginLoaded( "theme" ) )
            {
                spm.register( ThemeResource.class,
                              new ThemeResource(
                                                 100,
                                                 "remotegui",
                                                 getClass().getClassLoader().getResource( "com/inet/help/resources/css/override-dokuwiki.less" ) ) );
                spm.register( ThemeResource.class,
                              new ThemeResource(
                                                 100,
                                                 "remotegui",
                                                 getClass().getClassLoader().getResource( "com/inet/help/resources/css/helpStyles.less" ) ) );
            }

            // Both the report formula function and the print permission checker need the reporting
            // plugin's types.
            if( spm.isPluginLoaded( "reporting" ) )
            {
                /* report udf */
                spm.register( UserDefinedFunction.class, new HelpUserDefinedFunction() );

                spm.register( PluginPermissionChecker.class, printPermissionChecker );
            }
        }
        // Registered even without remotegui, so other plugins can reach the help pages through
        // this interface.
        spm.register( HelpAdminBackdoor.class, helpManager );
        // HelpManager fetches these processors on first use and runs each on the parsed page in
        // the order the plugin manager returns them, before merging sections.
        // HelpPageListProcessor and LinkRewritingProcessor get the manager so they can look up
        // other pages.
        spm.register( HelpPageContentProcessor.class, new ProductSectionProcessor() );
        spm.register( HelpPageContentProcessor.class, new HelpPageListProcessor( helpManager ) );
        spm.register( HelpPageContentProcessor.class, new ApplicationNameProcessor() );
        spm.register( HelpPageContentProcessor.class, new ConfigPropertyProcessor() );
        spm.register( HelpPageContentProcessor.class, new LinkRewritingProcessor( helpManager ) );
        spm.register( HelpPageContentProcessor.class, new PermissionSectionProcessor() );
        spm.register( HelpPageContentProcessor.class, new OpenSourceLicensesProcessor() );
        spm.register( VirtualHelpPage.class, new OpenSourceLicensesHelpPage() );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // The checker is initialized here rather than in registerExtension.
        printPermissionChecker.init( spm );
        // Builds one page cache per registered help provider, sorted, followed by the static and
        // virtual sources; pages cannot be found before this runs.
        helpManager.loadProviders();
    }

    @Override
    public void reset()
    {
    }

    public void restart()
    {

    }

    /**
     * Formula function that returns the content of a help page.
     */
    @InternalApi
    public class HelpUserDefinedFunction implements UserDefinedFunction
    {

        /**
         * The page language comes from the calling thread's client locale, not from a parameter.
         */
        public String helpContent( String key )
        {
            LOGGER.debug( "helpContent reqested by formula for key:" + key );
            Locale locale = ClientLocale.getThreadLocale();
            String content = helpManager.getHelpPageContent( locale, key );
            // A null result means no page source knows the key; the formula then gets an empty
            // string instead of null.
            if( content == null )
            {
                LOGGER.debug( "helpContent page not found." );
                return "";
            }
            // Adds a style rule before the first closing head tag that hides the footer element;
            // content without that tag is returned unchanged.
            content = content.replaceFirst( "</head>", "<style>#inet_footer{display:none;}</style></head>" );
            return content;
        }
    }

}
