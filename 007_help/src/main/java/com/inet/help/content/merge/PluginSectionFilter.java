/*
 * Removes div blocks tagged with inetplugin_ classes, depending on which server plugins are
 * loaded, except in help center mode, where all such content stays. process selects the candidate
 * divs up front. For each one that shouldRemoveForPlugin approves, it moves the NodeIterator onto
 * the div and removes it together with its children.
 */
package com.inet.help.content.merge;

import com.inet.config.ConfigurationManager;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.utils.NodeIterator;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Filter all sections that depend on the loaded plugins.
 */
public class PluginSectionFilter implements HelpPageContentProcessor {

    @Override
    public void process( @Nonnull String pageKey, @Nonnull org.jsoup.nodes.Document doc, @Nonnull List<HelpPage> models,
                         @Nonnull Locale locale )
    {
        // This content is not removed in help center mode
        if( ConfigurationManager.isHelpCenterMode() )
        {
            return;
        }

        NodeIterator iterator = new NodeIterator( doc );
        // The selector matches the substring anywhere in the class attribute, so
        // shouldRemoveForPlugin still checks each class for the exact prefix.
        Elements selectedElementsDivs = doc.select( "div[class*=inetplugin_]" );
        if( !selectedElementsDivs.isEmpty() )
        {
            for( Element selectedElement : selectedElementsDivs )
            {
                if( shouldRemoveForPlugin( selectedElement ) )
                {
                    iterator.moveTo( selectedElement );
                    iterator.remove();
                }
            }
        }
    }

    private boolean shouldRemoveForPlugin( Element p )
    {
        // Match the names of the classes
        Set<String> classNames = p.classNames();
        for( String className : classNames )
        {
            // The not_ prefix is tested first because such names also start with inetplugin_. The
            // first tagged class decides the result: "inetplugin_not_x" removes the div when x is
            // loaded, and "inetplugin_x" removes it when x is not loaded.
            className = className.toLowerCase();
            // remove if the excluded plugin is loaded
            if( className.startsWith( "inetplugin_not_" ) )
            {
                return ServerPluginManager.getInstance()
                                          .isPluginLoaded( className.substring( "inetplugin_not_".length() ) );
            }

            // remove if the specified plugin is not loaded
            if( className.startsWith( "inetplugin_" ) )
            {
                return !ServerPluginManager.getInstance()
                                           .isPluginLoaded( className.substring( "inetplugin_".length() ) );
            }
        }
        // No class carries either prefix, so the div stays.
        return false;
    }
}
