package com.inet.help.search;

/**
 * <p>
 * entry for cache for Help search
 * </p>
 */
public class SearchCacheEntry
{

    /**
     * the page title
     */
    private String title;

    /**
     * the page content
     */
    private String content;

    /**
     * <p>
     * constructor
     * </p>
     * <p>
     * title must not be <code>null</code> or blank/whitespaces only.
     * </p>
     * <p>
     * content may be <code>null</code>
     * </p>
     * 
     * @param title not blank title
     * @param content may be <code>null</code>
     */
    public SearchCacheEntry( final String title, final String content )
    {
        if( title == null )
        {
            throw new IllegalArgumentException( "given title must not be null" );
        }
        // The title is stored trimmed, e.g. " Intro " becomes "Intro". Whitespace alone is
        // rejected.
        String trimmedTitle = title.trim();
        if( trimmedTitle.isEmpty() )
        {
            throw new IllegalArgumentException( "given title must not be empty string after trim" );
        }
        this.title = trimmedTitle;
        // Null content becomes "", so getContent never returns null. Other content is trimmed.
        this.content = content == null ? "" : content.trim();
    }

    /**
     * <p>
     * provides the page title of the help page
     * </p>
     * 
     * @return the title string (not blank, not <code>null</code>)
     */
    public String title()
    {
        return this.title;
    }

    /**
     * <p>
     * provides the page content of the help page
     * </p>
     * 
     * @return the content string (may be blank, not <code>null</code>)
     */
    public String getContent()
    {
        return this.content;
    }

}
