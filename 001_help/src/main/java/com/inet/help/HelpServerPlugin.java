/*
 * Sets up the help plugin: the constructor creates one HelpRegistry and tunes logging for the
 * Digester library, registerHelp adds two help provider descriptors and the HTML content
 * processors, registerExtension publishes the servlet, scripts, styles and print hooks, and init
 * fills the registry from the plugin manager. The registry instance is shared with the servlet,
 * several processors, the print function, the URL handler and other plugins through
 * HelpAdminBackdoor. init relies on registerExtension having run first, because only then can
 * printSupport exist.
 */
package com.inet.help;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.help.content.merge.HelpPageListProcessor;
import com.inet.help.content.merge.PageMergeProcessor;
import com.inet.help.content.merge.MergedLinkProcessor;
import com.inet.help.content.processing.ApplicationNameProcessor;
import com.inet.help.content.processing.LinkRewriteProcessor;
import com.inet.help.content.processing.ProductEmailProcessor;
import com.inet.help.content.processing.StylesheetProcessor;
import com.inet.help.content.processing.osslicenses.OpenSourceLicensesHelpPage;
import com.inet.help.content.processing.osslicenses.OpenSourceLicensesProcessor;
import com.inet.help.print.HelpPrintPermissionChecker;
import com.inet.help.print.HelpUrlStreamHandler;
import com.inet.help.print.HelpUserDefinedFunction;
import com.inet.help.util.HelpUtilProcessor;
import com.inet.http.PluginServlet;
import com.inet.lib.io.URLProtocolManager;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.shared.plugins.theme.server.ThemeResource;

import java.net.URL;

/**
* Server plugin to provide the help.
*/

@PluginInfo( id = "help", version = "22.10.584", internal = "commons-digester3.jar;commons-beanutils.jar;jsoup.jar", packages = "com.inet.help.api;org.jsoup", dependencies = "", optionalDependencies = "theme;remotegui;reporting", initAfter = "remotegui", group = "system", flags = "designer", icon = "com/inet/help/resources/img/help_48.png")

public class HelpServerPlugin implements ServerPlugin {

	/**
	 * The logger
	 */
	public static final Logger LOGGER   = LogManager.getLogger( "Help" );

	/**
	 * The http context for the full help
	 */
	public static final String HELP_URL              = "help";

	/**
	 * Context of the website
	 */
	public static final String HELP_CONTEXT          = "/" + HELP_URL;

	/**
	 * The sub context for the key access.
	 */
	public static final String HELP_KEY_SUBCONTEXT = "key";
	
	/**
	 * The subcontext for the sitemap.
	 */
	public static final String HELP_SITEMAP_SUBCONTEXT = "sitemap.txt";

	/**
	 * Created once in the constructor, so it already exists when registerHelp and
	 * registerExtension hand it to other objects; init later loads its providers.
	 */
	private HelpRegistry      helpRegistry;

	/**
	 * Stays null unless the servlet API is present and both remotegui and reporting are loaded;
	 * init checks for null before using it.
	 */
	private HelpPrintPermissionChecker printSupport;

	/**
	 * Create a new instance.
	 */
	public HelpServerPlugin() {
		// debug the apache digester package
		String digesterLogLevel = "debug";
		// Maps the help logger's numeric level to a LogLevel name, such as a matching level
		// printed in lower case; if no level matches, the Digester level stays "debug".
		for (LogLevel level : LogLevel.values()) {
			if (level.getValue() == LOGGER.getLogLevel()) {
				digesterLogLevel = level.toString().toLowerCase();
			}
		}
		// Selects commons-logging's SimpleLog so that the per-logger property set next is the one
		// that sets the Digester's level.
		System.setProperty("org.apache.commons.logging.Log",
				"org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.digester3.Digester",
				digesterLogLevel);
		helpRegistry = new HelpRegistry();
	}


	@Override
	public void registerHelp( HelpProviderContainer helpProviderContainer ) {
		// Both descriptors carry a name, a number and a permission, followed by further names;
		// this first one passes null as its permission.
		helpProviderContainer.add( new HelpProviderDescriptor( "help", 9000, null, "recovery-manager", "pdfc.gui", "pdfc.standalone" ) );

		// Unlike the first descriptor, this one passes Permission.CONFIGURATION instead of null.
		helpProviderContainer.add( new HelpProviderDescriptor( "programming", 9001, Permission.CONFIGURATION, "programming.persistence", "helpdesk" ) );

		// Register the Help Content Processors that edit the content of the html before it is sent to the client
		HelpPageContentProcessor.register(new PageMergeProcessor());
		// This processor and LinkRewriteProcessor are given the shared registry so they can look
		// up pages while rewriting a page's HTML.
		HelpPageContentProcessor.register(new HelpPageListProcessor(helpRegistry));
		HelpPageContentProcessor.register(new ApplicationNameProcessor());
		HelpPageContentProcessor.register(new ProductEmailProcessor());
		HelpPageContentProcessor.register(new HelpUtilProcessor());
		HelpPageContentProcessor.register(new StylesheetProcessor());
		HelpPageContentProcessor.register(new LinkRewriteProcessor(helpRegistry));
		HelpPageContentProcessor.register(new MergedLinkProcessor());
		HelpPageContentProcessor.register(new OpenSourceLicensesProcessor());
	}

	@Override
	public void registerExtension( final ServerPluginManager spm ) {
		// All web parts need both the servlet API and the remotegui plugin; without them, only the
		// two registrations at the end of this method take place.
		if ( ServerPluginManager.IS_SERVLET_API && spm.isPluginLoaded( "remotegui" ) ) {
			// register servlet
			spm.register( PluginServlet.class, new HelpServlet(helpRegistry) );

			// register JavaScript
			CombinedFile appJs = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
			appJs.add( HelpServerPlugin.class, "resources/js/app.js" );
			appJs.add( HelpServerPlugin.class, "resources/js/controller.js" );
			// The i18n messages are bundled into help.app.js together with the two scripts.
			appJs.addMessages(MSG);
			spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "help.app.js", appJs ) );

			CombinedFile sharedJs = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
			sharedJs.add( HelpServerPlugin.class, "resources/js/shared.factory.js" );
			sharedJs.add( HelpServerPlugin.class, "resources/js/shared.highlighter.js" );
			spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "help.shared.js", sharedJs ) );

			// register CSS
			CombinedFile css = new CombinedFile( "text/css; charset=utf-8", new URL[0] );
			css.add( HelpServerPlugin.class, "resources/css/help.css" );
			// The help stylesheet is merged into remotegui's defaulttheme.css with the number 100,
			// the same number given to the LESS resources below.
			spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", css ) );

			// register LESS
			if (spm.isPluginLoaded("theme")) {
				// The anonymous Runnable is run at once on the same thread; ThemeResource is used
				// only inside it, after the check that the theme plugin is loaded.
				new Runnable() {
					@Override
					public void run() {
						spm.register(ThemeResource.class,
								new ThemeResource(100, "remotegui", getClass().getClassLoader()
										.getResource("com/inet/help/resources/css/override-dokuwiki.less")));
						spm.register(ThemeResource.class,
								new ThemeResource(100, "remotegui", getClass().getClassLoader()
										.getResource("com/inet/help/resources/css/helpStyles.less")));
					}
				}.run();
			}
			if (spm.isPluginLoaded("reporting")) {
				new Runnable() {
					@Override
					public void run() {
						// Sets printSupport, so init can initialize the permission checker, and
						// registers a handler so that URLs using the helpref: protocol are
						// resolved through the registry.
						spm.register(UserDefinedFunction.class, new HelpUserDefinedFunction(helpRegistry));
						printSupport = new HelpPrintPermissionChecker();
						spm.register(PluginPermissionChecker.class, printSupport);
						// register our URL handler for the "helpref:" protocol
						URLProtocolManager.register("helpref", new HelpUrlStreamHandler(helpRegistry));
					}
				}.run();
			}
		}
		// An other plugin needs to be able to get the content of a helpPage, without RemoteGUI loaded.
		spm.register(HelpAdminBackdoor.class, helpRegistry);
		// These registrations run even without the servlet API or remotegui, so other plugins can
		// still read help content.
		spm.register(VirtualHelpPage.class, new OpenSourceLicensesHelpPage());
	}

	@Override
	public void init( ServerPluginManager spm ) {
		// Fills the registry's provider list from the plugin manager; this happens after
		// registerHelp and registerExtension, so printSupport has already been set if it is going
		// to be.
		helpRegistry.initialize();
		if (printSupport != null) {
			printSupport.init(spm);
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public void restart() {
		// nothing to do
	}

	/**
	 * The i18n messages
	 */
	public static final I18nMessages MSG = new I18nMessages( "com.inet.help.i18n.LanguageResources", HelpServerPlugin.class );
}
