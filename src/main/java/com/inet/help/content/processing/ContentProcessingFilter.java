package com.inet.help.content.processing;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;

/**
 * Removes the stylesheets that the exported help pages bring along (<code>&lt;link rel="stylesheet"&gt;</code> and
 * <code>&lt;style&gt;</code>). The help is styled by the theme resources of this plugin instead. It runs before the link
 * rewriting, so that the stylesheet links are not taken for links to help pages.
 */
public class ContentProcessingFilter implements HelpPageContentProcessor {

    @Override
    public void process( @Nonnull String helpKey, @Nonnull Document helpPage, @Nonnull List<HelpPage> pages, @Nonnull Locale locale ) {
        helpPage.select( "link[rel~=(?i)^stylesheet$], style" ).remove();
    }
}
