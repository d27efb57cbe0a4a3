/*
 * Replaces each configproperty element in a parsed help page with a plain text node showing the
 * default value of the configuration key named in its key attribute. A localized message for that
 * default is used when one exists.
 */
package com.inet.help.util;

import com.inet.config.ConfigKey;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

/**
 * Replaces the tag &lt;configproperty key="X"&gt; with the display text of the default value of the corresponding property.
 *   
 */
public class ConfigPropertyProcessor implements HelpPageContentProcessor
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void process( String helpKey, Document helpPage, List<HelpPage> pages, Locale locale )
    {
        for( Element element : helpPage.getElementsByTag( "configproperty" ) )
        {
            String keyName = element.attr( "key" );
            ConfigKey config = ConfigKey.valueOf( keyName );
            // Elements whose key name yields no ConfigKey are left unchanged.
            if( config != null )
            {
                String msgKey = "configproperty." + config.getDefault();
                String msg = HelpServerPlugin.MSG.getMsg( msgKey );
                // Example: default "auto" looks up "configproperty.auto"; if the result equals
                // "$configproperty.auto$" ignoring case, the raw "auto" is shown instead.
                if( ("$" + msgKey + "$").equalsIgnoreCase( msg ) )
                {
                    msg = config.getDefault();
                }
                element.replaceWith( new TextNode( msg ) );
            }
        }
    }
}
