// Stand-in for the host's HTML engine: only the members the help plugin calls.
package com.inet.htmlengine.api.markdown;

import com.vladsch.flexmark.html2md.converter.FlexmarkHtmlConverter;

/** Converts HTML to Markdown; hands on to flexmark's HTML-to-Markdown converter. */
public class Html2MarkDown
{
    private static final FlexmarkHtmlConverter CONVERTER = FlexmarkHtmlConverter.builder().build();

    public String convert( String html )
    {
        return CONVERTER.convert( html );
    }
}
