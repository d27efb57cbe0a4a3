// Stand-in for the host's com.inet.plugin.help.HelpPage: only the members the help plugin calls.
package com.inet.plugin.help;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A page of the help: key, URL of its content, title, child pages, and whether it shows in the table of contents.
 * An alternative page is one that another key points to.
 */
public class HelpPage {

    private String key;

    private String url;

    private String title;

    private HelpPage parentPage;

    private final List<HelpPage> childPages = new ArrayList<>();

    private final List<String> alternativeKeys;

    private final Set<String> tags = new LinkedHashSet<>();

    private boolean showInToc = true;

    private boolean alternative;

    private boolean needShowInTocCheck = true;

    /** An empty page, filled with setters. */
    public HelpPage() {
        this( null, null, null );
    }

    /**
     * A page known only from the map (reached by links): not shown in the table of contents.
     * @param key the key
     * @param url the content URL
     */
    public HelpPage( String key, String url ) {
        this( key, url, null, new ArrayList<>(), false, false );
    }

    /**
     * @param key the key
     * @param url the content URL
     * @param title the title
     */
    public HelpPage( String key, String url, String title ) {
        this( key, url, title, new ArrayList<>(), true, false );
    }

    /**
     * @param key the key
     * @param url the content URL
     * @param title the title
     * @param alternativeKeys other keys of this page (kept as given)
     * @param showInToc whether it shows in the table of contents
     * @param isAlternative whether it is an alternative page
     */
    public HelpPage( String key, String url, String title, List<String> alternativeKeys, boolean showInToc, boolean isAlternative ) {
        this.key = key;
        this.url = url;
        this.title = title;
        this.alternativeKeys = alternativeKeys;
        this.showInToc = showInToc;
        this.alternative = isAlternative;
    }

    public String getKey() {
        return key;
    }

    public void setKey( String key ) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * @return the child pages, modifiable
     * @param <T> the page type the caller expects
     */
    @SuppressWarnings( "unchecked" )
    public <T extends HelpPage> List<T> getChildPages() {
        return (List<T>)childPages;
    }

    /**
     * Adds a child page and makes this page its parent.
     * @param page the child
     */
    public void addPage( HelpPage page ) {
        page.parentPage = this;
        childPages.add( page );
    }

    /** @return the parent page, null for a root page */
    public HelpPage getParentPage() {
        return parentPage;
    }

    /** @return whether the page shows in the table of contents */
    public boolean showInToc() {
        return showInToc;
    }

    public void setShowInToc( boolean showInToc ) {
        this.showInToc = showInToc;
    }

    public boolean isAlternative() {
        return alternative;
    }

    public void setAlternative( boolean alternative ) {
        this.alternative = alternative;
    }

    /** @return the other keys of this page, modifiable */
    public List<String> getAlternativeKeys() {
        return alternativeKeys;
    }

    /** @return the tags, modifiable */
    public Set<String> getTags() {
        return tags;
    }

    /** @return whether showInToc must still be checked against the page content */
    public boolean isNeedShowInTocCheck() {
        return needShowInTocCheck;
    }

    public void setNeedShowInTocCheck( boolean needShowInTocCheck ) {
        this.needShowInTocCheck = needShowInTocCheck;
    }

    @Override
    public String toString() {
        return "HelpPage[key=" + key + ", url=" + url + ", title=" + title + ", showInToc=" + showInToc + ", alternative=" + alternative
                        + ( alternativeKeys.isEmpty() ? "" : ", alternativeKeys=" + alternativeKeys ) + ( tags.isEmpty() ? "" : ", tags=" + tags )
                        + ", children=" + childPages.size() + "]";
    }
}
