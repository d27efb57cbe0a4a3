/*
 * Parses an HTML string into a jsoup Document and serializes a Document back to markup with
 * toString, each result passed through Objects.requireNonNull.
 */
package com.inet.help.content.merge;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlDocuments
{

    public static @Nonnull Document parseHtml(@Nonnull String html) throws Exception
    {
        return Objects.requireNonNull( Jsoup.parse( html ) );
    }

    public static @Nonnull String serializeHtml(@Nonnull Document doc) throws Exception
    {
        return Objects.requireNonNull( doc.toString() );
    }

}
