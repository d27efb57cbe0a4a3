package com.inet.help;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.content.merge.HelpPageMerger;
import com.inet.help.content.merge.HtmlParsing;
import com.inet.help.content.merge.SectionMerger;
import com.inet.help.model.InternalHelpPage;
import com.inet.help.pagecache.ManualPageSource;
import com.inet.help.pagecache.PageSource;
import com.inet.help.pagecache.ProviderPageCache;
import com.inet.help.pagecache.ProviderPageCache.LocalizedValue;
import com.inet.help.pagecache.VirtualPageSource;
import com.inet.help.search.HelpSearchEngines;
import com.inet.help.search.HelpSearchResult2;
import com.inet.help.search.HtmlText;
import com.inet.help.util.HtmlEntities;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProvider;
import com.inet.plugin.help.HelpSearchRecord;
import com.inet.plugin.help.HelpSearchResult;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;

/**
 * Manages the help pages of all page sources.
 */
public class HelpManager implements HelpAdminBackdoor
{
    /**
     * Lookups that return the first hit (getResource, getPageKeyForUrl, getInternalPage) give
     * precedence by this order: sorted provider caches, then manual pages, then virtual pages.
     */
    private final List<PageSource> pageSources = new ArrayList<>();

    private HelpSearchEngines searchEngine;

    /**
     * Receives pages via addPage(). It takes part in lookups only after registerProviders has
     * appended it.
     */
    private ManualPageSource staticPageSource = new ManualPageSource();

    /** List of processors that create the content of the help page. Are called in this order. */
    private List<HelpPageContentProcessor> contentProcessors;

    HelpManager()
    {
        this.searchEngine = new HelpSearchEngines( this );
    }

    /**
     * Appends to pageSources, so a second call would add every source twice.
     */
    void loadProviders()
    {
        registerProviders( ServerPluginManager.getInstance().get( HelpProvider.class ) );
    }

    private void registerProviders( List<HelpProvider> helpProviders )
    {
        // Sorts the list returned by the plugin manager in place. This order decides which
        // provider wins in first-match lookups.
        Collections.sort( helpProviders );
        for( HelpProvider helpProvider : helpProviders )
        {
            /*
             * Create a separate ProviderPageCache for each provider.
             */
            this.pageSources.add( new ProviderPageCache( helpProvider ) );
        }

        // Manual and virtual sources always come after all providers, so a provider page with the
        // same key or path is found first.
        this.pageSources.add( staticPageSource );
        this.pageSources.add( new VirtualPageSource() );
    }

    @Override
    public List<InternalHelpPage> getRootHelpPages( Locale locale )
    {
        // gather up all root help pages from all providers
        List<InternalHelpPage> pages = new ArrayList<>();
        for( PageSource source : pageSources )
        {
            source.addPages( pages, locale );
        }

        // merge duplicate pages
        Map<String, InternalHelpPage> allPages = new HashMap<>();
        // Duplicates must be merged before the TOC filter runs. A page hidden in one place but
        // shown in another keeps showInToc, because the flags are OR-ed during the merge.
        Iterator<InternalHelpPage> iterator = pages.iterator();
        while( iterator.hasNext() )
        {
            InternalHelpPage page = iterator.next();
            boolean keep = mergeDuplicatePages( page, allPages );
            if( !keep )
            {
                iterator.remove();
            }
        }

        // remove all pages that are not shown in the table of contents
        iterator = pages.iterator();
        while( iterator.hasNext() )
        {
            InternalHelpPage page = iterator.next();
            boolean keep = filterTocPages( page );
            if( !keep )
            {
                iterator.remove();
            }
        }

        // set missing titles from the page key
        for( HelpPage page : pages )
        {
            // Only pages that survived the TOC filter get a generated title.
            ensureTitle( page );
        }

        // The tree text is built only when debug logging is on, because it walks the whole tree.
        if( com.inet.help.HelpServerPlugin.LOGGER.isDebug() )
        {
            //debug message - show help tree
            StringBuilder builder = new StringBuilder();
            for( InternalHelpPage page : pages )
            {
                appendTreeText( page, "\t", builder );
            }
            com.inet.help.HelpServerPlugin.LOGGER.debug( "Helptree:\n" + builder.toString() );
        }

        return pages;
    }

    private void appendTreeText( HelpPage page, String prefix, StringBuilder builder )
    {
        builder.append( "\n" + prefix + page.getKey() + " ( " + page.getUrl() + " )" );
        for( HelpPage child : page.getChildPages() )
        {
            appendTreeText( child, prefix + "\t", builder );
        }
    }

    /**
     * Removes all child pages that are not shown in the table of contents, together with their children.
     * @param page the page to check
     * @return false, if the page itself is not shown in the table of contents
     */
    private boolean filterTocPages( HelpPage page )
    {
        // A hidden page drops its entire subtree, including children that are themselves marked
        // for the TOC.
        if( !page.showInToc() )
        {
            com.inet.help.HelpServerPlugin.LOGGER.debug( String
                .format( "Page '%s' has no title - this page and all its children will not be added to the TableOfContent. It may only be accessed by a page-link. Url is %s", page.getKey(), page.getUrl() ) );
            return false;
        }

        Iterator<HelpPage> iterator = page.getChildPages().iterator();
        while( iterator.hasNext() )
        {
            HelpPage childPage = iterator.next();
            boolean keep = filterTocPages( childPage );
            if( !keep )
            {
                iterator.remove();
            }
        }

        return true;
    }

    /**
     * Builds a title from the key when none is set, for example "getting-started" gives "getting
     * started" and then "Getting Started". Only a-z and ä, ö, ü at a word start are upper-cased.
     * Pages that have a title are left unchanged, but their children are still visited.
     */
    private void ensureTitle( HelpPage page )
    {
        if( page.getTitle() == null )
        {
            String title = page.getKey().replace( '-', ' ' );
            Matcher matcher = Pattern.compile( "(^| )[a-zäöü]" ).matcher( title );
            while( matcher.find() )
            {
                // Earlier matches are already upper-cased, so the first occurrence of this
                // lower-case group is the current one.
                title = title.replaceFirst( matcher.group(), matcher.group().toUpperCase() );
            }
            page.setTitle( title );
        }
        for( HelpPage childPage : page.getChildPages() )
        {
            ensureTitle( childPage );
        }
    }

    /**
     * Merges a page into an already known page with the same key.
     *
     * @param updatedPage the page to merge
     * @param allPages the already known pages by key
     * @return true, if the page should be placed as a root page or inserted on the new correct location, false, if
     *         content was merged with and in an already existing locations.
     */
    private boolean mergeDuplicatePages( InternalHelpPage updatedPage, Map<String, InternalHelpPage> allPages )
    {
        // The first page seen for a key becomes the canonical one. Later pages with that key only
        // contribute to it and are then dropped by the caller.
        final String key = updatedPage.getKey();
        final InternalHelpPage currentPage = allPages.get( key );
        if( currentPage != null )
        {
            logDuplicateLocation( currentPage, updatedPage );

            /* Take the title/alternative status/toc status/alternative keys/relation to provider from the duplicate page. */
            if( currentPage.getTitle() == null )
            {
                final String updatedTitle = updatedPage.getTitle();
                if( updatedTitle != null )
                {
                    currentPage.setTitle( updatedTitle );
                }
            }
            // The merged page stays an alternative only if both are. It is shown in the TOC if
            // either one is.
            currentPage.setAlternative( currentPage.isAlternative() && updatedPage.isAlternative() );
            currentPage.getAlternativeKeys().addAll( updatedPage.getAlternativeKeys() );
            currentPage.setShowInToc( currentPage.showInToc() || updatedPage.showInToc() );
            currentPage.getOriginatingProviders().addAll( updatedPage.getOriginatingProviders() );

            /* Merge the child pages into the already existing page */
            final int currentChildSize = currentPage.getChildPages().size();
            for( HelpPage child : updatedPage.getChildPages() )
            {
                boolean keep = mergeDuplicatePages( (InternalHelpPage)child, allPages );
                if( keep )
                {
                    currentPage.addPage( child );
                }
            }

            /*
             * Re-order the child pages of the page that was already inside the tree, if the duplicate page has more
             * child pages than the existing page had before merging.
             */
            if( currentChildSize < updatedPage.getChildPages().size() )
            {
                reorderChildPages( updatedPage, currentPage );
            }
            // The duplicate's own child list is not pruned, so reorderChildPages can still read
            // its full order.
            return false;
        }
        else
        {
            /* Register the page under its key. */
            allPages.put( key, updatedPage );
        }

        // Children of a new page whose keys are already known are merged into the existing page
        // and removed from this one.
        Iterator<HelpPage> iterator = updatedPage.getChildPages().iterator();
        while( iterator.hasNext() )
        {
            HelpPage child = iterator.next();
            boolean keep = mergeDuplicatePages( (InternalHelpPage)child, allPages );
            if( !keep )
            {
                iterator.remove();
            }
        }
        return true;
    }

    private void reorderChildPages( HelpPage updatedPage, final HelpPage currentPage )
    {
        /*
         * If the newly parsed order (in updatedPage) differs from the already established order (in currentPage) change the
         * order of the currentPage to be the same as the updatedPage.
         */
        List<HelpPage> currentChilds = currentPage.getChildPages();
        // Children are matched by key. Example: current [a,b,c] and updated [c,a] give [c,a,b].
        // Children absent from the updated page keep their relative order at the end.
        for( int i = 0; i < updatedPage.getChildPages().size(); i++ )
        {
            HelpPage newChild = updatedPage.getChildPages().get( i );
            Optional<HelpPage> existing =
                currentChilds.stream().filter( p -> p.getKey().equals( newChild.getKey() ) ).findFirst();
            if( existing.isPresent() && currentChilds.indexOf( existing.get() ) != i )
            {
                currentChilds.remove( existing.get() );
                /* Add child at the position, or at the end if the list is shorter than the index */
                currentChilds.add( Math.min( i, currentChilds.size() ), existing.get() );
            }
        }
    }

    private void logDuplicateLocation( InternalHelpPage currentPage, InternalHelpPage updatedPage )
    {
        String currentPagePath = pagePath( currentPage );
        String updatedPagePath = pagePath( updatedPage );
        // Duplicates at the same path, for example the same page from two providers, are merged
        // silently.
        if( !currentPagePath.equals( updatedPagePath ) )
        {
            StringBuilder message =
                new StringBuilder( "Page '" + updatedPage.getKey()
                                   + "' was added again in an other location. It already existed at " + currentPagePath
                                   + " (" + currentPage.getTitle() + ") and was added again at " + updatedPagePath
                                   + " (" + updatedPage.getTitle() + "). Childs of new page will be added to already existing page." );
            com.inet.help.HelpServerPlugin.LOGGER.info( message.toString() );
        }
    }

    /**
     * Path from the root down to the page, e.g. "/management/sqleditor". It relies on the parent
     * chain ending in null.
     */
    private String pagePath( HelpPage page )
    {
        final StringBuilder path = new StringBuilder();
        HelpPage current = page;
        while( current != null )
        {
            path.insert( 0, "/" + current.getKey() );
            current = current.getParentPage();
        }
        return path.toString();
    }

    @Override
    public URL getResource( String path )
    {
        // Only one leading slash is stripped. The first source that returns a URL wins.
        if( path.startsWith( "/" ) )
        {
            path = path.substring( 1 );
        }
        for( PageSource source : this.pageSources )
        {
            URL url = source.getResource( path );
            if( url != null )
            {
                return url;
            }
        }

        return null;
    }

    /**
     * Searches the help pages for the given terms.
     *
     * @param locale the current user locale
     * @param q search term(s) to filter the result on
     * @return search result
     */
    public HelpSearchResult search( Locale locale, String q )
    {
        if( locale == null )
        {
            throw new IllegalArgumentException( "Locale cannot be null. (Can be Locale.ROOT)" );
        }
        // A blank query returns an empty result without calling the search engine.
        if( q == null || q.trim().isEmpty() )
        {
            return new HelpSearchResult( new ArrayList<>(), new ArrayList<>() );
        }

        HelpSearchResult2 rawResult = searchEngine.search( q, locale );
        List<String> usedSearchTerms = buildSearchTerms( rawResult.getConditions() );
        return new HelpSearchResult( usedSearchTerms, toSearchRecords( rawResult.getResult() ) );
    }

    /**
     * @see HelpManager#search(Locale, String)
     * @param conditions the conditions of the search
     * @return a List of search terms
     */
    private List<String> buildSearchTerms( List<HelpSearchResult2.Condition> conditions )
    {
        List<String> searchTerms = new ArrayList<>();
        for( HelpSearchResult2.Condition condition : conditions )
        {
            String conditionTerm = condition.getTerm();

            // Prefix "*" for Contains, "=" for Equals, and none for any other operator; for
            // example, Contains "x" gives "*x".
            String searchMode = "";
            switch( condition.getOperator() )
            {
                case Contains:
                    searchMode = "*";
                    break;
                case Equals:
                    searchMode = "=";
                    break;
                default:
            }

            searchTerms.add( searchMode + conditionTerm );
            // add the HTML-encoded variants of the term as well
            String encodedTerm = HtmlEntities.encodeString( conditionTerm, true );
            // The encoded variants are added only when they differ from the raw term, and they are
            // not checked for duplicates, unlike the tokens.
            if( !encodedTerm.equals( conditionTerm ) )
            {
                searchTerms.add( searchMode + encodedTerm );
            }
            String encodedTerm2 = HtmlEntities.encodeString( conditionTerm, false );
            if( !encodedTerm2.equals( conditionTerm ) )
            {
                searchTerms.add( searchMode + encodedTerm2 );
            }

            // add the tokens of the term
            Set<String> tokens = TextSearchTokenizer.DEFAULT.tokens( conditionTerm, 3 );
            for( String token : tokens )
            {
                if( !searchTerms.contains( searchMode + token ) )
                {
                    searchTerms.add( searchMode + token );
                }
            }
        }
        return searchTerms;
    }

    /**
     * Creates a list of HelpSearchRecords matching the SearchResult.
     *
     * @param rawResult a raw result of a search
     * @return a list of search result records
     */
    private List<HelpSearchRecord> toSearchRecords( SearchResult<InternalHelpPage> rawResult )
    {
        List<HelpSearchRecord> records = new ArrayList<>();
        for( SearchResultEntry searchResultEntry : rawResult.getEntries() )
        {
            InternalHelpPage page = (InternalHelpPage)searchResultEntry.getId();
            // Keeps only the first entry per key. isSearchable is evaluated only for keys not yet
            // recorded.
            Stream<HelpSearchRecord> existing = records.stream().filter( p -> p.getKey().equals( page.getKey() ) );
            if( existing.noneMatch( p -> true ) && isSearchable( page ) )
            {
                String title = page.getTitle();
                if( title == null )
                {
                    // if the page has no title, we use the filename
                    title = page.getUrl();
                    if( title != null )
                    {
                        // Falls back to the file name without extension: "/docs/intro.html" gives
                        // "intro", and "/docs/v1.2/readme" gives "readme" because its last dot
                        // lies before the last slash.
                        int start = title.lastIndexOf( '/' ) + 1;
                        int end = title.lastIndexOf( '.' );
                        if( end < start )
                        {
                            end = title.length();
                        }
                        title = title.substring( start, end );
                    }
                }
                HelpSearchRecord record = new HelpSearchRecord( title, page.getKey() );
                records.add( record );
            }
        }
        return records;

    }

    private List<HelpPage> loadPages( Locale locale, String key )
    {
        List<HelpPage> pages = new ArrayList<>();
        com.inet.help.HelpServerPlugin.LOGGER.debug( "Loading HelpPages with the locale: " + locale + " for key " + key );
        // Unlike getInternalPage, this collects the page from every source, and the locale each
        // page was found in is ignored.
        for( PageSource source : this.pageSources )
        {
            LocalizedValue<InternalHelpPage> lPages = source.findPage( locale, key );
            if( lPages != null )
            {
                pages.add( lPages.getValue() );
            }
        }
        return pages;
    }

    /**
     * Searches the best matching language of a help file.
     * @param locale the requested locale
     * @param key the page key
     * @return the locale which has the best match for the specified key
     */
    private Locale findBestLocale( Locale locale, String key )
    {
        //search for different languages, which should be used instead
        int lowestPriorityValue = Integer.MAX_VALUE;
        Locale bestLocale = locale;
        for( PageSource source : this.pageSources )
        {
            LocalizedValue<InternalHelpPage> page = source.findPage( locale, key );
            // A lower priority value wins, and ties go to the later source. A source that resolves
            // the requested locale to ROOT overrides the choice regardless of priority. If no
            // source has a page with a URL in another locale, the requested locale is kept.
            if( page != null && page.getValue().getUrl() != null
                && !page.getLocale().equals( locale )
                && ( lowestPriorityValue >= source.getPriority()
                     || source.resolveLocale( locale ).equals( Locale.ROOT ) ) )
            {
                com.inet.help.HelpServerPlugin.LOGGER
                    .debug( "Found a different language than has been requested: " + page.getLocale() );
                lowestPriorityValue = source.getPriority();
                bestLocale = page.getLocale();
                if( source.resolveLocale( locale ).equals( Locale.ROOT ) )
                {
                    com.inet.help.HelpServerPlugin.LOGGER.debug( "This is the Locale.ROOT, will not check further." );
                }
                else
                {
                    com.inet.help.HelpServerPlugin.LOGGER
                        .debug( "It is prioritized, so will change. New Priority: " + lowestPriorityValue );
                }
            }
        }
        return bestLocale;
    }

    @Override
    public String getHelpPageContent( Locale locale, String key, boolean advanced )
    {
        // The resolved locale replaces the requested one for loading and for the processors.
        locale = findBestLocale( locale, key );
        List<HelpPage> pages = loadPages( locale, key );
        // null means that no source knows the key. "" means that pages exist but none has a URL to
        // render.
        if( pages.isEmpty() )
        {
            return null;
        }
        boolean exists = false;
        for( HelpPage loadedPage : pages )
        {
            if( loadedPage.getUrl() != null )
            {
                exists = true;
                break;
            }
        }
        if( !exists )
        {
            return "";
        }
        // execute the merger of all content processors
        try
        {
            String pageContent = HelpPageMerger.merge( pages, this );
            com.inet.help.HelpServerPlugin.LOGGER
                .debug( "Help Page content after putting different pages together: " + pageContent );
            Document doc = HtmlParsing.parseHtml( pageContent );
            if( com.inet.help.HelpServerPlugin.LOGGER.isDebug() )
            {
                String pageContent2 = HtmlParsing.toHtml( doc );
                com.inet.help.HelpServerPlugin.LOGGER.debug( "Help Page content after Merging: " + pageContent2 );
            }
            // Processors run on the merged document before sections are merged and the document is
            // serialized back to HTML.
            for( HelpPageContentProcessor processor : getContentProcessors() )
            {
                processor.process( key, doc, pages, locale );
            }
            SectionMerger.mergeSections( doc );
            pageContent = HtmlParsing.toHtml( doc );
            if( com.inet.help.HelpServerPlugin.LOGGER.isDebug() )
            {
                com.inet.help.HelpServerPlugin.LOGGER
                    .debug( "Help Page content after Content Processors: " + pageContent );
            }
            return pageContent;
        }
        catch( Exception e )
        {
            throw new IllegalStateException( "Cannot load content for page: " + key, e );
        }
    }

    private List<HelpPageContentProcessor> getContentProcessors()
    {
        // The list is fetched once and cached. Processors registered after the first page render
        // are not seen.
        if( this.contentProcessors == null )
        {
            this.contentProcessors = ServerPluginManager.getInstance().get( HelpPageContentProcessor.class );
        }
        return this.contentProcessors;
    }

    @Override
    public String getPageKeyForUrl( String url, Locale locale )
    {
        // Unlike getResource, this adds a leading slash, because sources match URLs with it.
        if( !url.startsWith( "/" ) )
        {
            url = "/" + url;
        }
        for( PageSource source : this.pageSources )
        {
            String key = source.getPageKeyForUrl( url, locale );
            if( key != null )
            {
                return key;
            }
        }
        return null;
    }

    /**
     * @param locale the requested locale
     * @param key the page key
     * @return the internal help page
     */
    public InternalHelpPage getInternalPage( @Nonnull Locale locale, @Nonnull String key )
    {
        for( PageSource source : this.pageSources )
        {
            LocalizedValue<InternalHelpPage> page = source.findPage( locale, key );
            if( page != null )
            {
                return page.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the resolved locale combined out of different locales of the help pages.
     *
     * @param threadLocale the requested locale
     * @return combined resolved locale
     */
    public Locale getCombinedLocale( Locale threadLocale )
    {
        Locale combinedLocale = Locale.ROOT;
        for( PageSource source : this.pageSources )
        {
            Locale resolvedLocale = source.resolveLocale( threadLocale );
            combinedLocale = chooseLocale( combinedLocale, resolvedLocale );
        }
        return combinedLocale;
    }

    /**
     * Prefers the more specific locale by language, then country, then variant, without comparing
     * values. ROOT vs "de" gives "de", "de" vs "de_DE" gives "de_DE", and "en_US" vs "de_DE" keeps
     * "en_US". Across sources, the first most specific one wins.
     */
    private Locale chooseLocale( Locale l1, Locale l2 )
    {
        if( !l1.getLanguage().isEmpty() && l2.getLanguage().isEmpty() )
        {
            return l1;
        }
        if( l1.getLanguage().isEmpty() && !l2.getLanguage().isEmpty() )
        {
            return l2;
        }
        if( !l1.getCountry().isEmpty() && l2.getCountry().isEmpty() )
        {
            return l1;
        }
        if( l1.getCountry().isEmpty() && !l2.getCountry().isEmpty() )
        {
            return l2;
        }
        if( !l1.getVariant().isEmpty() && l2.getVariant().isEmpty() )
        {
            return l1;
        }
        if( l1.getVariant().isEmpty() && !l2.getVariant().isEmpty() )
        {
            return l2;
        }
        return l1;
    }

    /**
     * Returns all root pages accessible under a locale.
     *
     * @param locale the requested locale
     * @return a list of all pages
     */
    public List<InternalHelpPage> getRootPagesForLocale( Locale locale )
    {
        // gather up all root help pages from all providers
        List<InternalHelpPage> pages = new ArrayList<>();
        // Unlike getRootHelpPages, this uses getPages, skips the TOC filter, and does no debug
        // logging.
        for( PageSource source : this.pageSources )
        {
            pages.addAll( source.getPages( locale ) );
        }

        // merge duplicate pages
        Map<String, InternalHelpPage> allPages = new HashMap<>();
        Iterator<InternalHelpPage> iterator = pages.iterator();
        while( iterator.hasNext() )
        {
            InternalHelpPage page = iterator.next();
            if( !mergeDuplicatePages( page, allPages ) )
            {
                iterator.remove();
            }
        }

        // set missing titles from the page key
        for( HelpPage page : pages )
        {
            ensureTitle( page );
        }

        return pages;
    }

    public String getHelpPageText( String key, Locale locale )
    {
        String helpPageContent = getHelpPageContent( locale, key, true );
        // Newlines are replaced with spaces so that the text forms a single line.
        return HtmlText.toPlainText( helpPageContent ).replace( "\n", " " );
    }

    /**
     * Only help pages can be searched, which are visible to the user.
     */
    public boolean isSearchable( InternalHelpPage help )
    {
        // Every page must name at least one originating source. A page is searchable if any of
        // those sources shows it.
        if( help.getOriginatingProviders().isEmpty() )
        {
            throw new IllegalArgumentException( "There cannot be a page without any originating provider!" );
        }
        for( PageSource provider : help.getOriginatingProviders() )
        {
            if( provider.isVisible( help ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Make this page available and link a url to it (so it can be visited)
     * @param key of the page
     * @param url of the virtual page
     */
    public void addPage( String key, URL url )
    {
        // Manual pages come after all provider caches in lookup order, so a provider page with the
        // same key takes precedence.
        staticPageSource.addPage( key, url );
    }

    @Override
    public HelpPage getHelpPageForKey( @Nonnull Locale locale, @Nonnull String key )
    {
        return getInternalPage( locale, key );
    }

}
