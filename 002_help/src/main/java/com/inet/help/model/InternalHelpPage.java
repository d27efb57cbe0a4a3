package com.inet.help.model;

import com.inet.annotations.JsonData;
import com.inet.help.pagecache.PageSource;
import com.inet.plugin.help.HelpPage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class for internal data handling.
 *
 */
@JsonData
public class InternalHelpPage extends HelpPage
{
    /**
     * Provider sources that provide this page in their result.
     */
    private transient Set<PageSource> originatingProviders = new HashSet<>();

    /**
     * Create a help page entry.
     *
     * @param key Reference to the page.
     * @param url URL of the page.
     * @param title Title of the page.
     */
    public InternalHelpPage( String key, String url, String title )
    {
        // The three shorter constructors keep the field's initial empty set, so pages built by the
        // ToC and map parsers start with no providers.
        super( key, url, title );
    }

    /**
     * No arg constructor.
     */
    public InternalHelpPage()
    {
        super();
    }

    /**
     * Create a help page entry.
     *
     * @param key Reference to the page.
     * @param url URL of the page.
     */
    public InternalHelpPage( String key, String url )
    {
        super( key, url );
    }

    /**
     * Create a help page entry with all properties. Usually used for copying.
     *
     * @param key Reference to the page.
     * @param url URL of the page.
     * @param title Title of the page.
     * @param alternativeKeys Reference to the page.
     * @param showInToc Is the page shown in table of contents.
     * @param isAlternative Is the page an alternative.
     * @param originatingProviders Providers of the page.
     */
    public InternalHelpPage( String key, String url, String title, List<String> alternativeKeys, boolean showInToc, boolean isAlternative,
                             Set<PageSource> originatingProviders )
    {
        super( key, url, title, alternativeKeys, showInToc, isAlternative );
        // The set is stored as given, not copied. Callers that need their own set pass a new one,
        // as ProviderPageCache does.
        this.originatingProviders = originatingProviders;
    }

    /**
     * Providers of the page.
     *
     * @return the list of providers.
     */
    public Set<PageSource> getOriginatingProviders()
    {
        // Returns the live set. ProviderPageCache.markOriginatingProviders adds to it directly.
        return originatingProviders;
    }
}
