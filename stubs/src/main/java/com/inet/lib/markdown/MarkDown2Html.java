// Stand-in for the host's Markdown converter: only the members the help plugin calls. Hands on to commonmark.
package com.inet.lib.markdown;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Converts Markdown to HTML. Raw HTML in the Markdown is escaped and unsafe link URLs are dropped, since the
 * text may come from an AI answer.
 */
public class MarkDown2Html {

    private static final Parser PARSER = Parser.builder().build();

    private static final HtmlRenderer RENDERER = HtmlRenderer.builder().escapeHtml( true ).sanitizeUrls( true ).build();

    /**
     * @param markdown the Markdown text
     * @return the HTML fragment
     */
    public String convert( String markdown ) {
        return RENDERER.render( PARSER.parse( markdown ) );
    }
}
