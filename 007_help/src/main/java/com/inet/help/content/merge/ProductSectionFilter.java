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

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Filter all sections with "product_" tag.
 */
public class ProductSectionFilter implements HelpPageContentProcessor {

    /**
     * The group captures the name after each product_ token in the class attribute, so find()
     * succeeds once per token. Example: "product_a product_not_b" yields "a" and then "not_b".
     */
    private final Pattern productPattern = Pattern.compile( "(?i)product_(\\S+)" );

    /**
     * Returns the pluginId of the corePlugin.
     * 
     * @return the key of the plugin
     */
    protected String getCorePluginId()
    {
        return ServerPluginManager.getInstance().getCorePluginId();
    }

    @Override
    public void process( @Nonnull String pageKey, @Nonnull org.jsoup.nodes.Document doc, @Nonnull List<HelpPage> models,
                         @Nonnull Locale locale )
    {
        NodeIterator iterator = new NodeIterator( doc );
        // The same iterator is handed to removeSectionNodes, so the loop continues from wherever
        // that call leaves it.
        for( Element p : iterator )
        {
            if( matchesProductSection( p ) )
            {
                // Iterate over all neighbour nodes and remove if they belong to the current section
                HelpPageManipulationMethods.removeSectionNodes( p, iterator );
            }
        }
    }

    private boolean matchesProductSection( Element p )
    {
        if( !HelpPageManipulationMethods.isHeaderNode( p ) )
        {
            return false;
        }
        // jsoup's select includes p itself when its own class matches, as well as its descendants.
        Elements selectedElements = p.select( "*[class*=product]" );

        if( selectedElements.isEmpty() )
        {
            // no product was specified, section cannot be removed
            return false;
        }

        // Both sides are lowercased so the product comparison ignores case.
        String currentId = getCorePluginId().toLowerCase();

        boolean productSpecified = false;
        // Iterate over all selected Nodes
        for( Element selectedElement : selectedElements )
        {
            // Match the names of the classes
            Matcher matcher = productPattern.matcher( selectedElement.className() );
            while( matcher.find() )
            {
                String specifiedCoreName = matcher.group( 1 ).toLowerCase();
                productSpecified = true;
                boolean onlyExclude = specifiedCoreName.startsWith( "not_" );
                if( onlyExclude )
                {
                    // Strips the four characters of "not_".
                    specifiedCoreName = specifiedCoreName.substring( 4 );
                }

                // The section is kept when product_X names the current product, or when
                // product_not_X names another one. One keeping match on any element is enough.
                boolean includeSpecifiedCore = specifiedCoreName.equals( currentId );
                // the section stays if it names the current product or excludes another product
                if( includeSpecifiedCore != onlyExclude )
                {
                    return false;
                }
            }
        }
        // The header is removed when no element keeps it. Elements whose class contains
        // "product" without a product_ token, e.g. "products", specify no product.
        return productSpecified;
    }
}
