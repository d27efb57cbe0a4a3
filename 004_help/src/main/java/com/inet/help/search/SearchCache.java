package com.inet.help.search;

import com.inet.help.HelpServerPlugin;
import com.inet.help.content.merge.HtmlDocuments;
import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class caches a {@link CacheEntry} for each non-alternative {@link InternalHelpPage} of a
 * {@link com.inet.help.HelpManager}.
 *
 */
public class SearchCache implements SearchDataCache<InternalHelpPage> {

    /**
     * Stays null until initialize runs, and checkInitialized and initialize test that null. The
     * keys are the page objects themselves, so lookups depend on InternalHelpPage equality.
     */
    private Map<InternalHelpPage, CacheEntry> entries;

    /**
     * Accepts a new HelpPageProvider and stores the given help pages in a local cache. Nested help pages are added as
     * separate search cache entries for each node in the tree.
     *
     * @param source the provider has to be initialized before calling this method and must not be {@code null}.
     * @throws IllegalStateException if the cache is already initialized.
     */
    public void initialize( HelpPageProvider source ) {
        if( this.entries != null ) {
            throw new IllegalStateException( "cache can be initialized only once" );
        }
        if( source == null ) {
            throw new IllegalArgumentException( "given help page provider must not be null" );
        }

        // Assigned before any page is added, so a second initialize call fails even if adding
        // pages threw.
        this.entries = new HashMap<>();
        addPages( source.getPages(), source );
    }

    /**
     * Recursive addition of the page tree in the cache.
     *
     * @param children the children to be cached.
     * @param source the source where the text content is read.
     * @param <T> the exact class extending or being HelpPage.
     */
    private <T extends HelpPage> void addPages( List<T> children, HelpPageProvider source ) {
        // A null entry is skipped, and it has no subtree to descend into.
        for( HelpPage child : children ) {
            if( child == null ) {
                continue;
            }
            cachePage( (InternalHelpPage)child, source );
            // Children are still visited when their parent gets no entry because it is
            // alternative, has no title or cannot be read.
            addPages( child.getChildPages(), source );
        }
    }

    /**
     * Extract the title and page contents, cache this information, and update the visibility in the provider and page.
     *
     * @param page the page to be processed.
     * @param source the source where the text content is read.
     */
    private void cachePage( InternalHelpPage page, HelpPageProvider source ) {
        // Alternative pages are never indexed, and their visibility flags are left untouched.
        if( page.isAlternative() ) {
            return;
        }
        String title = resolveTitle( page );
        // A page with no title and no url of the form .../name.ext gets no entry and keeps its
        // visibility flags.
        if( title.isEmpty() ) {
            return;
        }

        String content;
        // The content is read inside a privileged user account scope, which try-with-resources
        // closes before the content is evaluated.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            content = source.getPageContent( page.getKey() );
        } catch( IOException | IllegalStateException e ) {
            // Unreadable pages are marked invisible and get no cache entry, so the index never
            // holds them.
            updateVisibility( page, source, false );
            return;
        }

        boolean isVisibleForCurrentProduct = isPageVisible( page, content );
        updateVisibility( page, source, isVisibleForCurrentProduct );

        CacheEntry cacheEntry = new CacheEntry( title, () -> content );
        // Invisible pages are cached and indexed too; only the page's flag records the filter
        // result.
        entries.put( page, cacheEntry );
    }

    /**
     * Update flags for current product in page and provider cache.
     * 
     * @param page the page to be updated.
     * @param source the provider where the page content is read.
     * @param isVisible indicate if the given page is visible.
     */
    private void updateVisibility( InternalHelpPage page, HelpPageProvider source, boolean isVisible ) {
        page.setIsVisibleForCurrentProduct( isVisible );
        // A failure in the provider cache is only logged, and the page object keeps the new flag
        // anyway.
        try {
            source.setVisibility( page.getKey(), isVisible );
        } catch( Exception e ) { // NOSONAR
            HelpServerPlugin.LOGGER.debug( "Could not update visibility flag in provider cache for page "
                + page.getKey(), e );
        }
    }

    /**
     * Check, if the given page is visible with the current product. The check include {@code product} keywords and a 
     * check if the text of a {@code <div>} with class "dokuwiki" is an empty page.
     * 
     * @param page the page to check.
     * @param content the content with all keywords and the empty text.
     * @return true if visible of false if not.
     */
    private boolean isPageVisible( InternalHelpPage page, String content ) {
        if( content == null || content.trim().isEmpty() ) {
            return false;
        }
        
        try {
            Document doc = HtmlDocuments.parseHtml( content );

            // product filter
            Element metaKeywords = doc.select( "meta[name=keywords]" ).first();
            if( metaKeywords != null ) {
                String contentAttr = metaKeywords.attr( "content" );
                if( contentAttr != null && !contentAttr.isEmpty() ) {
                    String currentProductId = ServerPluginManager.getInstance().getCorePluginId().toLowerCase();
                    // Example: "help, product:NOT_abc, product: xyz" gives excluded [abc] and
                    // included [xyz], and "help" is ignored. The "product:" prefix is
                    // case-sensitive, but the product ids are compared in lower case.
                    String[] keywords = contentAttr.split( "," );

                    List<String> includedProducts = new ArrayList<>();
                    List<String> excludedProducts = new ArrayList<>();

                    for( String keyword : keywords ) {
                        keyword = keyword.trim();
                        if( keyword.startsWith( "product:" ) ) {
                            String product = keyword.substring( 8 ).trim().toLowerCase();
                            if( product.startsWith( "not:" ) || product.startsWith( "not_" ) ) {
                                excludedProducts.add( product.substring( 4 ) );
                            } else {
                                includedProducts.add( product );
                            }
                        }
                    }

                    if( !includedProducts.isEmpty() || !excludedProducts.isEmpty() ) {
                        // Exclusion wins, so a product listed both as included and as excluded is
                        // filtered out.
                        if( excludedProducts.contains( currentProductId ) ) {
                            HelpServerPlugin.LOGGER.debug( "Filtering page " + page.getKey()
                                + " - excluded for product: " + currentProductId );
                            return false; // exclude not matching product
                        }
                        // With no include entries, every product that is not excluded passes.
                        if( !includedProducts.isEmpty() && !includedProducts.contains( currentProductId ) ) {
                            HelpServerPlugin.LOGGER.debug( "Filtering page " + page.getKey()
                                + " - marked for products: " + includedProducts
                                + " (current: " + currentProductId + ")" );
                            return false; // exclude not matching product
                        }
                    }
                }
            }

            // empty page content
            Elements dokuwikiDivs = doc.getElementsByClass( "dokuwiki" );
            // A page with no dokuwiki element counts as invisible even when it passed the product
            // filter.
            if( dokuwikiDivs.isEmpty() ) {
                return false;
            }
            String emptyMessage = HelpServerPlugin.MSG.getMsg( "helpPage.empty" );
            for( Element div : dokuwikiDivs ) {
                for( Element error : div.select( "p.error" ) ) {
                    String text = error.text();
                    // A div counts as empty only when its whole text equals a p.error text that
                    // contains the localized empty-page message. Any further text keeps the page
                    // visible.
                    if( text != null
                        && text.contains( emptyMessage )
                        && div.text().trim().equals( text.trim() ) ) {
                        return false;
                    }
                }
            }
        } catch( Exception ex ) {
            // Evaluation errors fail open, and the page stays visible.
            HelpServerPlugin.LOGGER
            .debug( "Error evaluating page visibility for " + page.getKey() + ": " + ex.getMessage() );
            return true;
        }
        return true;
    }

    /**
     * Resolve either the existing title or a default title based on the file name.
     *
     * @param page the page to resolve the title for.
     * @return the defined title or default.
     */
    private String resolveTitle( InternalHelpPage page ) {
        String title = page.getTitle();
        if( title == null || title.trim().isEmpty() ) {
            HelpServerPlugin.LOGGER.warn(
                String.format(
                    "[Search] The Page %s has no title - will generate one from the file name",
                    page.getKey() ) );
            title = extractNameFromUrl( page.getUrl() );
        }
        return title.trim();
    }

    private String extractNameFromUrl( String url ) {
        if( url != null ) {
            int beginIndex = url.lastIndexOf( '/' );
            int endIndex = url.lastIndexOf( '.' );
            // Example: "/docs/intro.html" gives "intro". "intro.html" has no slash and
            // "/v1.2/intro" has its dot before the slash, so both give an empty name.
            if( beginIndex != -1 && endIndex != -1 && beginIndex < endIndex ) {
                return url.substring( beginIndex + 1, endIndex );
            }
        }
        return "";
    }

    @Override
    public @Nonnull Iterator<InternalHelpPage> iterator() {
        checkInitialized();
        // Covers every page that got an entry, including those flagged invisible.
        return entries.keySet().iterator();
    }

    /**
     * The keys must equal the tag names that HelpSearchService registers on the engine. Plain text
     * and keywords are parsed on the first call, so this may throw IllegalStateException from
     * keyword parsing.
     */
    public Map<String, Object> getEntryData( @Nonnull InternalHelpPage id ) {
        checkInitialized();
        checkContainsEntry( id );

        CacheEntry entry = entries.get( id );
        Objects.requireNonNull( entry );

        Map<String, Object> data = new HashMap<>();
        data.put( "Title", entry.getTitle() );
        data.put( "PageContent", entry.getPlainText() );
        data.put( "Keywords", entry.getKeywords() );

        return data;
    }

    /**
     * No listener is kept because the entries never change after initialize.
     */
    @Override
    public void addChangeListener( SearchDataCacheChangeListener<InternalHelpPage> listener ) {
        // no change expected
    }

    @Override
    public void removeChangeListener( SearchDataCacheChangeListener<InternalHelpPage> listener ) {
        // no change expected
    }

    private void checkInitialized() {
        if( entries == null ) {
            throw new IllegalStateException( "cache is not initialized" );
        }
    }

    private void checkContainsEntry( InternalHelpPage id ) {
        if( !entries.containsKey( id ) ) {
            throw new IllegalStateException( "cache does not contain entry for given id: " + id.toString() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map getCacheEntry( @Nonnull Object object ) {
        return getEntryData( (InternalHelpPage)object );
    }

}
