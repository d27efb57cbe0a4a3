package com.inet.help.content.merge;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.HelpPageManipulationMethods;
import com.inet.help.api.utils.NodeIterator;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Processes html help pages and removes sections that does not belong to the current edition.
 *
 */
public class ProductSectionProcessor implements HelpPageContentProcessor
{
    /**
     * Each find gives one product_ token of a class string, e.g.
     * "a product_x product_not_y" yields "x" and then "not_y".
     */
    private final Pattern PRODUCT_PATTERN = Pattern.compile( "(?i)product_(\\S+)" );

    /**
     * Separate for tests to set the value
     * 
     * @return id
     */
    protected String getCorePluginId()
    {
        return ServerPluginManager.getInstance().getCorePluginId();
    }

    @Override
    public void process( @Nonnull String helpKey, @Nonnull Document doc, @Nonnull List<HelpPage> links, @Nonnull Locale locale )
    {
        NodeIterator it = new NodeIterator( doc );
        // The iterator is passed on because the section is removed while this loop is still
        // running.
        for( Element e : it )
        {
            if( isProductSection( e ) )
            {
                HelpPageManipulationMethods.removeSectionNodes( e, it );
            }
        }
    }

    /**
     * If a node is a header section that is marked for products and does not belong to the current product.
     *
     * @param node node to check
     * @return true = remove section
     */
    private boolean isProductSection( Element node )
    {
        if( !HelpPageManipulationMethods.isHeaderNode( node ) )
        {
            return false;
        }
        Elements sections = node.select( "*[class*=product]" ); //$NON-NLS-1$
        if( sections.isEmpty() )
        {
            return false;
        }
        // Read once per header so tests can override getCorePluginId().
        String product = getCorePluginId().toLowerCase();
        boolean marked = false;
        for( Element section : sections )
        {
            Matcher m = PRODUCT_PATTERN.matcher( section.className() );
            while( m.find() )
            {
                String prod = m.group( 1 ).toLowerCase();
                marked = true;
                boolean negation = prod.startsWith( "not_" );
                if( negation )
                {
                    prod = prod.substring( 4 );
                }
                // The section stays as soon as one marker admits the current product, either
                // product_x for it or product_not_x for another. It is removed only if every
                // marker excludes it.
                if( prod.equals( product ) != negation )
                {
                    return false;
                }
            }
        }
        return marked;
    }
}
