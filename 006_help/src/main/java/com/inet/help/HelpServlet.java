/*
 * Serves the help web application under "/help". The constructor registers the remote service
 * methods: the localized page tree, full-text search and, only when the reporting plugin is
 * loaded, a PDF print. handleGet routes GET paths by prefix in a fixed order: error-report module
 * delegation, web library files, the sitemap, raw page content under "/key/", then the first path
 * segment as a page key rendered inside the help template, and finally static resources. Tree
 * entries and search hits both get links built as key plus title slug with colons encoded, so the
 * client receives one link format from either.
 */
package com.inet.help;

import com.inet.help.api.HelpPageContentPatcher;
import com.inet.help.model.HelpPageDescription;
import com.inet.help.model.HelpPageList;
import com.inet.help.model.HelpServiceResult;
import com.inet.help.print.HelpPrintHandler;
import com.inet.help.util.SitemapWriter;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpSearchRecord;
import com.inet.plugin.help.HelpSearchResult;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;
import com.inet.report.config.LicenseKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads and serves help content files and delivers overall ToC
 */
public class HelpServlet extends AngularApplicationServlet {

    /**
     * Shared by every service method and by handleGet for tree, search, print, sitemap, page and
     * resource lookups.
     */
    private HelpManager helpAdmin;

    /**
     * Built once from helpAdmin; its constructor throws IllegalArgumentException for a null
     * helpAdmin, so a null manager already fails when the servlet is created.
     */
    private HelpPageContentPatcher contentPatcher;

    /**
     * Creates new servlet instance for given HelpManager implementation.
     * @param helpAdmin HelpManager
     */
    public HelpServlet( HelpManager helpAdmin ) {
        super( "/help" );
        this.helpAdmin = helpAdmin;
        this.contentPatcher = new HelpPageContentPatcher( helpAdmin );

        // Read only once, at construction: it decides whether "print" is registered at all, so a
        // reporting plugin loaded later is not picked up.
        final boolean reportingLoaded = ServerPluginManager.getInstance().isPluginLoaded( "reporting" );

        addServiceMethod( new ServiceMethod<Void, HelpPageList>()
        {
            @Override
            public String getMethodName()
            {
                return "getTree";
            }

            @Override
            public short getMethodType()
            {
                // getTree and search both use type 1, while print uses 2.
                return 1;
            }

            /**
             * Fetches the help page tree for the current locale
             */
            @Override
            public HelpPageList invoke( final HttpServletRequest request, final HttpServletResponse response,
                                        final Void data )
            {
                // Needs the reporting plugin and a valid current license key; the license is
                // checked on every request, unlike reportingLoaded.
                boolean printEnabled = reportingLoaded && LicenseKeyInfo.getCurrent().isValid();
                List<HelpPageDescription> collected = new ArrayList<>();
                List<HelpPage> pages = helpAdmin.getRootHelpPages( ClientLocale.getThreadLocale() );
                // A null root list is answered with an empty tree instead of an error.
                if( pages != null )
                {
                    for( HelpPage page : pages )
                    {
                        addPage( collected, page );
                    }
                }
                return new HelpPageList( collected, printEnabled );
            }

            // Mirrors the page tree depth-first: each child description is added to its parent's
            // child list, so the result keeps the original nesting.
            private void addPage( List<HelpPageDescription> collected, HelpPage page )
            {
                // Append the title slug to the key, colons are encoded
                String key = page.getKey();
                // Example: key "a:b" with title "My Page" gives slug "/p/my-page", and any colon
                // still present after path encoding becomes %3A, giving "a%3Ab/p/my-page". If the
                // slug matches the key, as with title "Overview" and key "overview", the link is
                // the key alone.
                String url = EncodingFunctions.encodeUrlPath( key + HelpPageUtils.toPageSlug( page.getTitle(), page.getKey() ) )
                                              .replace( ":", "%3A" );
                HelpPageDescription pb = new HelpPageDescription( page.getKey(), url, page.getTitle() );
                // Only tree entries carry alternative keys; search results below are built without
                // them.
                pb.setAlternativeKeys( page.getAlternativeKeys() );
                collected.add( pb );
                List<HelpPage> children = page.getChildPages();
                if( children != null )
                {
                    for( HelpPage child : children )
                    {
                        addPage( pb.getChildPages(), child );
                    }
                }
            }
        } );

        addServiceMethod( new ServiceMethod<StringWrapped, HelpServiceResult>()
        {

            @Override
            public String getMethodName()
            {
                return "search";
            }

            @Override
            public short getMethodType()
            {
                return 1;
            }

            /**
             * Searches the help pages for the given text
             */
            @Override
            public HelpServiceResult invoke( final HttpServletRequest request, final HttpServletResponse response,
                                             final StringWrapped data )
            {
                // The search text comes from data, so a null request body fails here with a
                // NullPointerException.
                HelpSearchResult result = helpAdmin.search( ClientLocale.getThreadLocale(), data.getData() );
                List<HelpSearchRecord> records = result.getHelpPageRecords();
                List<HelpPageDescription> collected = new ArrayList<>();
                if( records != null )
                {
                    for( HelpSearchRecord record : records )
                    {
                        addRecord( collected, record );
                    }
                }
                // The original query and the searchable tokens go back with the hits.
                return new HelpServiceResult( collected, data.getData(), result.getSearchableTokens() );
            }

            private void addRecord( List<HelpPageDescription> collected, HelpSearchRecord record )
            {
                // Append the title slug to the key, colons are encoded
                String key = record.getKey();
                // Uses the same key-plus-slug scheme as the tree, so a search hit links to the
                // same URL as its tree entry.
                String url = EncodingFunctions.encodeUrlPath( key + HelpPageUtils.toPageSlug( record.getPageTitle(), record.getKey() ) )
                                              .replace( ":", "%3A" );
                collected.add( new HelpPageDescription( record.getKey(), url, record.getPageTitle() ) );
            }
        } );

        if( reportingLoaded )
        {
            addServiceMethod( new ServiceMethod<Void, Void>()
            {
                @Override
                public String getMethodName()
                {
                    return "print";
                }

                @Override
                public short getMethodType()
                {
                    return 2;
                }

                @Override
                public Void invoke( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
                {
                    // The PDF is written straight to the response, so there is no value to return.
                    new HelpPrintHandler( helpAdmin ).sendPdf( request, response );
                    return null;
                }
            } );
        }
    }

    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String pathFull,
                           HashMap<String, String> replaceValues )
        throws IOException
    {
        // Adding a leading slash lets every later prefix test assume one.
        if( !pathFull.startsWith( "/" ) )
        {
            pathFull = "/" + pathFull;
        }
        if( pathFull.startsWith( "/reporterror/" ) )
        {
            AngularApplicationServlet servlet = AngularContentService.findHandlerForModulePath( "/reporterror" );
            // Strips "/reporterror/" (12 + 1 characters); for example "/reporterror/x/y" becomes
            // "x/y" for the delegated module.
            pathFull = pathFull.substring( ( "/reporterror" ).length() + 1 );
            if( servlet == null )
            {
                // If no module is registered for "/reporterror", the shared error handler answers
                // instead.
                AngularContentService.handleError( request, response, pathFull, "/reporterror", null, null );
            }
            else
            {
                servlet.handle( request, response, pathFull, replaceValues );
            }
            return;
        }

        // Serve RemoteGUI library content
        if( pathFull.startsWith( "/weblib/" ) )
        {
            // "/weblib/a.css" becomes "a.css" before it is looked up in the library resources.
            AngularContentService.serveLibResource( request, response, pathFull.substring( ( "/weblib" ).length() + 1 ) );
            return;
        }

        if( pathFull.startsWith( "/sitemap.txt" ) )
        {
            // The status is set before the sitemap writer produces the body.
            response.setStatus( HttpServletResponse.SC_OK );
            SitemapWriter.writeSitemap( request, response, helpAdmin );
            return;
        }

        // Try to find help page by key
        if( pathFull.startsWith( "/key/" ) )
        {
            // Removes "/key/" ("key" plus two slashes); "/key/help.overview" becomes
            // "help.overview". A bare "/key/" leaves "", skips the else-if below and reaches the
            // empty-path check, which serves the plain template.
            pathFull = pathFull.substring( ( "key" ).length() + 2 );
            if( !pathFull.isEmpty() )
            {
                if( !serveHelpPageByKey( request, response, pathFull ) )
                {
                    response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                    response.setContentType( "text/html; charset=utf-8" );
                    // The key is HTML-encoded before it is echoed, so markup in the path is not
                    // rendered.
                    response.getOutputStream().write( String.format( "Page with key '%s' not found.",
                                                                     StringFunctions.encodeHTML( pathFull ) )
                                                            .getBytes( StandardCharsets.UTF_8 ) );
                }
                return;
            }
        }
        else if( pathFull.startsWith( "/" ) )
        {
            // Only the first path segment is used as page key
            String p = pathFull.substring( 1 );
            // Drops the slug; "/help.overview/p/overview-title" yields the key "help.overview". A
            // slash at index 0 is not treated as a cut point.
            if( p.indexOf( "/" ) > 0 )
            {
                p = p.substring( 0, p.indexOf( "/" ) );
            }
            // If the key has no content, or the lookup throws (including a null page description),
            // control falls through to the static-resource lookup below, which is how file paths
            // such as scripts are served.
            try
            {
                // Fetch page content
                String contentWrapped = contentPatcher.getPatchedHelpPageContent( ClientLocale.getThreadLocale(), p,
                                                                                  false );
                if( contentWrapped != null )
                {
                    HelpPage desc = helpAdmin.getHelpPageForKey( ClientLocale.getThreadLocale(), p );
                    final String title = desc.getTitle();
                    // (?s) lets the pattern span lines, so only the inner body HTML is kept,
                    // wrapped in a helpBody div; content without a body tag passes through
                    // unchanged.
                    serveHelpTemplate( request, response,
                                       contentWrapped.replaceFirst( "(?s)^.*<body.*?>(.*)</body>.*?$",
                                                                    "<div id=\"helpBody\">$1</div>" ),
                                       title );
                    return;
                }
            }
            catch( Exception e )
            {
                // ignore
            }
        }

        // is it a file?
        if( pathFull != null )
        {
            // An empty or root path serves the application shell with no page content.
            if( pathFull.trim().isEmpty() || pathFull.trim().equals( "/" ) )
            {
                serveHelpTemplate( request, response, null, null );
                return;
            }
        }
        // Resources are tried in order, first from the help manager, then "resources", then "help"
        // on the class path; the first match wins.
        URL resource = helpAdmin.getResource( pathFull );
        if( resource == null )
        {
            resource = getClass().getClassLoader().getResource( "com/inet/help/resources" + pathFull );
        }
        if( resource == null )
        {
            resource = getClass().getClassLoader().getResource( "com/inet/help/help" + pathFull );
        }

        if( resource == null )
        {
            // Unknown paths still get the template, with a 404 status, instead of an empty body.
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
            serveHelpTemplate( request, response, null, null );
            return;
        }
        AngularContentService.serveStaticContent( request, response, resource, "/help", true );
    }

    /**
     * Serves template with given page content
     * @param request request
     * @param response response
     * @param content help page content
     * @param title page title, set null not to override it
     * @throws IOException on write fails
     */
    private void serveHelpTemplate( HttpServletRequest request, HttpServletResponse response, String content,
                                    String title )
        throws IOException
    {
        // index.html is resolved relative to this class's package.
        ModuleMetaData metaData = new ModuleMetaData( getPath(),
                                                      getClass().getResource( "resources/index.html" ) );
        metaData.addJsPath( "help.app.js" );
        metaData.setName( HelpServerPlugin.MSG.getMsg( "module.help.title" ) );
        // The browser title is the module title, followed by " - " and the page title when one is
        // given.
        metaData.setTitle( HelpServerPlugin.MSG.getMsg( "module.help.title" )
                           + ( title != null ? " - " + title : "" ) );
        final Map<String, String> parameters = new HashMap<>();
        // An empty string rather than null, so the template placeholder is always filled.
        parameters.put( "prepared_help_content", content != null ? content : "" );
        AngularContentService.serveTemplate( request, response, parameters, metaData );
    }

    /**
     * Serves help page by given key so user can see just the content of that page
     * @param request request
     * @param response response
     * @param pageKey unique help page key
     * @return false if the page could not be found
     */
    private boolean serveHelpPageByKey( HttpServletRequest request, HttpServletResponse response, String pageKey )
        throws IOException
    {
        // Only a case-insensitive "true" enables it; the flag is passed to the patcher as its
        // advanced-mode argument.
        final boolean isSearch = "true".equalsIgnoreCase( request.getParameter( "isSearch" ) );
        String contentWrapped;
        try
        {
            // Fetch page content
            contentWrapped = contentPatcher.getPatchedHelpPageContent( ClientLocale.getThreadLocale(), pageKey,
                                                                       isSearch );
        }
        catch( Exception e )
        {
            // Any fetch failure is reported like a missing page, so the caller answers 404.
            return false;
        }
        if( contentWrapped == null )
        {
            return false;
        }
        // Encode the colon of option: links so they are not read as a link protocol
        contentWrapped = contentWrapped.replace( "href=\"option:", "href=\"option%3A" );
        // The content is built per request, so the current time serves as its modification time.
        AngularContentService.serveStaticContent( request, response,
                                                  new ByteArrayInputStream( contentWrapped.getBytes( "UTF-8" ) ),
                                                  System.currentTimeMillis(), "text/html", false );
        return true;
    }

}
