package com.inet.help.search;

import com.inet.editor.parser.ParserDelegator;
import com.inet.help.HelpServerPlugin;

import java.io.StringReader;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Stores extracted information from a single {@link InternalHelpPage} needed for the full text search. Instances of
 * this class are stored together with a page as entries in the {@code SearchDataCache}.
 *
 */
public class CacheEntry {

    /**
     * Page title.
     */
    private String title;

    /**
     * Cache of {@link HelpPage}'s html content for extracting plain text and keywords used by indexer.
     */
    private String htmlCache;

    /**
     * Contains the {@link CacheEntry#htmlCache} without html-tags.
     */
    private String plainText;

    /**
     * The value of the {@code <meta/>} tag with the name "keywords" in the {@link CacheEntry#htmlCache} - empty if
     * no such tag was found.
     */
    private String keywordsCache;

    /**
     * Content of the page referenced by this cache - accessed and returned by supplier.
     */
    private Supplier<String> contentSupplier;

    /**
     * @param title will have leading and trailing whitespaces removed.
     * @param contentSupplier supplies the html content of the page.
     */
    public CacheEntry( String title, Supplier<String> contentSupplier ) {
        if( title == null ) {
            throw new IllegalArgumentException( "given title must not be null" );
        }
        String helpTitle = title.trim();
        if( helpTitle.isEmpty() ) {
            throw new IllegalArgumentException( "given title must not be empty string after trim" );
        }
        this.title = helpTitle;

        // The supplier is called only while htmlCache is null.
        this.contentSupplier = Objects.requireNonNull( contentSupplier );
    }

    /**
     * @return the title of the page.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Reads and returns the html-content of the page represented by this cache entry. The content is cached in
     * {@link CacheEntry#htmlCache} and returned - subsequent calls get the cached version.
     *
     * @return {@link CacheEntry#htmlCache} or empty string if the supplier returns {@code null}.
     */
    private @Nonnull String getHtmlContent() {
        String content = htmlCache;
        if( content == null ) {
            content = contentSupplier.get();
            if( content == null ) {
                content = "";
            } else {
                content = content.trim();
            }
            // A null result is cached as an empty string, so the supplier is not asked again.
            htmlCache = content;
        }
        return content;
    }

    /**
     * @return the page content as text extracted and filtered from its html-markup counter part.
     */
    public String getPlainText() {
        String cache = plainText;
        if( cache == null ) {
            cache = PageTextExtractor.extractText( getHtmlContent() );
            // Newlines produced for block tags are flattened to spaces, so the indexed text is a
            // single line.
            cache = cache.replace( "\n", " " );
            cache = cache == null ? "" : cache.trim();
            plainText = cache;
        }
        return cache;
    }

    /**
     * Loop over HTML tags and find the {@code <meta/>} HTML tag with the attribute name "keywords".
     *
     * @return the String of the value of the 'content'-attribute of a HTML tag named {@code <meta/>} or empty string if
     *         none was found.
     */
    public String getKeywords() {
        String cache = keywordsCache;
        if( cache == null ) {
            // Starts empty, so a page without a keywords meta tag yields an empty string. When
            // several tags match, the last one wins.
            AtomicReference<String> contentValue = new AtomicReference<>( "" );

            try {
                StringReader sr = new StringReader( getHtmlContent() );
                // the callback collects the content of the keywords meta tag
                HTMLEditorKit.ParserCallback parseCallback = new HTMLEditorKit.ParserCallback()
                {
                    @Override
                    public void handleSimpleTag( HTML.Tag t, MutableAttributeSet a, int pos ) {
                        if( t == HTML.Tag.META ) {
                            Object nameAttr = a.getAttribute( HTML.Attribute.NAME );
                            // The name must equal "keywords" exactly, including case.
                            if( nameAttr != null && nameAttr.equals( "keywords" ) ) {
                                Object temp = a.getAttribute( HTML.Attribute.CONTENT );
                                if( temp != null ) {
                                    contentValue.set( temp.toString() );
                                }
                            }
                        }
                    }
                };
                new ParserDelegator().parse( sr, parseCallback, true );
            } catch( Exception e ) {
                HelpServerPlugin.LOGGER.debug( e );
                // Nothing is cached on failure, so the next call parses again and fails the same
                // way.
                throw new IllegalStateException( "Cannot load keywords for page: " + title, e );
            }

            cache = contentValue.get();
            cache = cache == null ? "" : cache.trim();
            keywordsCache = cache;
        }
        return cache;
    }

}
