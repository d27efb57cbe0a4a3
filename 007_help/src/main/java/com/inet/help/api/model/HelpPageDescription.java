package com.inet.help.api.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A Description of the {@link HelpPage}.
 *
 */
@JsonData
public class HelpPageDescription implements Comparable<HelpPageDescription> {

    private String key;

    private String url;

    private String title;

    private List<HelpPageDescription> childPages = new ArrayList<>();

    private List<String> alternativeKeys = new ArrayList<>();

    /**
     * Private constructor for deserialisation
     */
    private HelpPageDescription()
    {
    }

    /**
     * Constructor to create the HelpPageDescription-Object
     * 
     * @param key the key of the page
     * @param url the url to the page
     * @param title the page title
     */
    public HelpPageDescription( String key, String url, String title )
    {
        // Fields are stored as given; null is not rejected here, but compareTo needs a non-null
        // title.
        this.key = key;
        this.url = url;
        this.title = title;
    }

    /**
     * Get the sub pages of this help page
     * 
     * @return the children
     */
    public List<HelpPageDescription> getChildPages()
    {
        return childPages;
    }

    /**
     * Set all the alternative keys of this help page
     * 
     * @param alternativeKeys the alternative keys
     */
    public void setAlternativeKeys( List<String> alternativeKeys )
    {
        // The HashSet drops duplicate keys, so the order of the resulting list is not the order
        // passed in. A null list throws a NullPointerException.
        this.alternativeKeys = new ArrayList<>( new HashSet<>( alternativeKeys ) );
    }

    /**
     * compare by title
     */
    @Override
    public int compareTo( @Nonnull HelpPageDescription other )
    {
        // Both titles must be non-null, because String.compareTo throws on null. The order is
        // case-sensitive: "Zeta" sorts before "alpha".
        return this.title.compareTo( other.title );
    }

}
