package com.inet.help.api;

import com.inet.annotations.InternalApi;
import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;

/**
 * Processor for help page content based on the Jsoup Document model.
 * 
 * @see Document
 */
@InternalApi
public interface HelpPageContentProcessor
{

    /**
     * Registers a processor that is called for every help page this plugin delivers.
     *
     * @param processor the processor to register
     */
    public static void register( @Nonnull HelpPageContentProcessor processor )
    {
        HelpManager.register( processor );
    }

    /**
     * Processes a help page. By default delegates to the deprecated method without locale.
     * 
     * @param helpKey the key of the help page.
     * @param helpPage the processed html content.
     * @param pages tree with all pages available
     * @param locale the current users' locale
     */
    public default void process( @Nonnull String helpKey, @Nonnull Document helpPage,
                                 @Nonnull List<HelpPage> pages, @Nonnull Locale locale )
    {
        // Implementations must override this method or the deprecated one. Otherwise the fallback
        // below only logs an error and the page stays unchanged.
        process( helpKey, helpPage, pages );
    }

    /**
     * Logs an error because this method is deprecated.
     */
    @Deprecated
    public default void process( String helpKey, Document helpPage, List<HelpPage> pages )
    {
        HelpServerPlugin.LOGGER.error( "The HelpPageContentProcessor.process( helpKey, helpPage, pages ) method is deprecated." );
    }

}
