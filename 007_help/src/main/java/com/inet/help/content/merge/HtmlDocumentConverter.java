package com.inet.help.content.merge;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Static helpers converting between HTML text and jsoup Documents. Both methods declare Exception,
 * so callers must handle it.
 */
public class HtmlDocumentConverter {

    /**
     * Parses an HTML string and returns a {@link Document}.
     *
     * @param htmlString The HTML string to be parsed
     * @return The parsed {@link Document}
     */
    public static @Nonnull Document parseHtml(@Nonnull String htmlString) throws Exception {
        // Parse the HTML string into a Document using Jsoup
        Document doc = Jsoup.parse(htmlString);

        // Ensure that the document is not null
        Objects.requireNonNull(doc);

        return doc;
    }

    /**
     * Converts a {@link Document} to an HTML string.
     *
     * @param htmlDoc The {@link Document} to be converted
     * @return The HTML string
     */
    public static @Nonnull String toHtmlString(@Nonnull Document htmlDoc) throws Exception {
        // Convert the Document to a String

        String htmlString = htmlDoc.toString();
        // Ensure that the htmlString is not null
        Objects.requireNonNull(htmlString);

        // Document.toString() yields the outer HTML of the whole document.
        return htmlString;
    }


}
